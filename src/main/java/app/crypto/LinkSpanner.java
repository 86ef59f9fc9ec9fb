package app.crypto;

import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;

import java.util.regex.Pattern;

import app.actiondata.JsonData;

/**
 * Turns the text that matches a pattern into links, coloured by the "link" entry of the app
 * settings' "styles" ({"link": {"color": "#0000FF"}}).
 */
public final class LinkSpanner {
    private static JsonData styles = new JsonData();

    private LinkSpanner() {
    }

    public static void apply(JsonData newStyles) {
        styles = newStyles;
    }

    public static SpannableString addLinks(SpannableString text, String pattern) {
        Linkify.addLinks(text, Pattern.compile(pattern), null);
        JsonData link = styles.getObject("link");
        if (link != null && link.has("color")) {
            int color = new ColorValue(link.getString("color"), "Blue").getColor();
            for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
                text.setSpan(new ForegroundColorSpan(color), text.getSpanStart(span), text.getSpanEnd(span), 0);
            }
        }
        return text;
    }
}
