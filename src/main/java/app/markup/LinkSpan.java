package app.markup;

import android.text.TextPaint;
import android.text.style.URLSpan;

/** A link drawn in its own colour. */
public class LinkSpan extends URLSpan {
    private final int color;

    public LinkSpan(String url, int color) {
        super(url);
        this.color = color;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        super.updateDrawState(paint);
        paint.setColor(color);
    }
}
