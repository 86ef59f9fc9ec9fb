/*
 * Text style that underlines spans in a chosen colour.
 */
package app.crypto;

import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;

public class UnderlineSpan extends CharacterStyle implements UpdateAppearance {
    private final int color;

    public UnderlineSpan(int color) {
        this.color = color;
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        try {
            // Coloured underline looked up by reflection; falls back to a plain underline.
            TextPaint.class.getMethod("setUnderlineText", int.class, float.class).invoke(tp, this.color, 4.0F);
        } catch (Exception e) {
            // The fallback underline uses the paint's own colour.
            tp.setUnderlineText(true);
        }
    }
}
