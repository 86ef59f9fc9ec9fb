package app.markup;

import android.text.SpannableStringBuilder;

import app.crypto.ColorValue;
import com.quaridor.ccmd.ui.UiComponent;

import kotlin.Pair;

/**
 * A markup tag: the text from openTag to closeTag gets this tag's span. An openTag ending in a
 * space takes a parameter, ended by ")": "(#S 14)text(#S)".
 */
public abstract class MarkupSpan {
    private final String openTag;
    private final String closeTag;
    private String content = "";
    private String param = "";
    private int prefixLength;
    private UiComponent host;
    private ColorValue linkColor;

    public MarkupSpan(String openTag, String closeTag) {
        this.openTag = openTag;
        this.closeTag = closeTag;
    }

    public String openTag() {
        return openTag;
    }

    public String closeTag() {
        return closeTag;
    }

    public String token() {
        return openTag;
    }

    public String content() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    protected String param() {
        return param;
    }

    public UiComponent getData() {
        return host;
    }

    public void setHost(UiComponent host) {
        this.host = host;
    }

    public ColorValue component() {
        return linkColor;
    }

    public void setLinkColor(ColorValue color) {
        this.linkColor = color;
    }

    /** How many open tags and close tags the text holds. */
    public Pair<Integer, Integer> findRange(String text) {
        return new Pair<>(count(text, openTag), count(text, closeTag));
    }

    private static int count(String text, String tag) {
        int n = 0;
        for (int i = text.indexOf(tag); i != -1; i = text.indexOf(tag, i + tag.length())) {
            n++;
        }
        return n;
    }

    public boolean containsMarkup(String input) {
        int start = input.indexOf(openTag);
        return start != -1 && input.indexOf(closeTag, start + openTag.length()) != -1;
    }

    public boolean matches(String input) {
        return input.startsWith(openTag);
    }

    public String parse(String input) {
        int start = openTag.length();
        if (openTag.endsWith(" ")) {
            int end = input.indexOf(')', start);
            param = end == -1 ? "" : input.substring(start, end).trim();
            start = end + 1;
        }
        prefixLength = start;
        int end = start == 0 ? -1 : input.indexOf(closeTag, start);
        content = end == -1 ? "" : input.substring(start, end);
        return content;
    }

    public int length() {
        return prefixLength + content.length() + closeTag.length();
    }

    public abstract void apply(int start, SpannableStringBuilder builder);

    public abstract MarkupSpan copy();
}
