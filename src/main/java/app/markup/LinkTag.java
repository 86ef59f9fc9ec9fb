/*
 * Turns "[text](url)" into a clickable span. parse cuts out the link text between "[" and "](",
 * stores the address between "](" and the following ")", and returns the text. length then covers
 * the whole markup, and apply lays a span from the start offset to the builder's end.
 */
package app.markup;

import android.text.SpannableStringBuilder;
import android.text.style.URLSpan;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import org.jetbrains.annotations.NotNull;

public final class LinkTag  extends MarkupSpan {
    @NotNull
    private String url;

    public LinkTag() {
        super("[", "](");
        this.url = "";
    }

    @Override
    public void apply(int start, @NotNull SpannableStringBuilder builder) {
        Intrinsics.checkNotNullParameter(builder, "builder"); 
        // A component with a non-zero colour gets a LinkSpan carrying that colour; otherwise, or
        // with no component, a plain URLSpan is used.
        if (component() != null) {
            Integer linkValue = component().getColor();
            if (linkValue != null && linkValue.intValue() != 0) {
                String url = this.url;
                Integer component=component().getColor();
                Intrinsics.checkNotNullExpressionValue(component,"getColor(...)");
                builder.setSpan(new LinkSpan(url,component.intValue()), start, builder.length(), 33);
                return;
            }
        }
        String url = this.url;
        builder.setSpan(new URLSpan(url), start, builder.length(), 33);
    }

    @Override
    @NotNull
    public String parse(@NotNull String input) {
        Intrinsics.checkNotNullParameter(input, "input");
        int openTagIndex =StringsKt.indexOf(                        input,openTag(),0,false);
        String rest = input.substring(openTag().length() + openTagIndex);
        Intrinsics.checkNotNullExpressionValue(rest, "this as java.lang.String).substring(startIndex)");
        int closeTagIndex=StringsKt.lastIndexOf(                        rest,closeTag(),StringsKt.getLastIndex(rest),false);
        int endUrlIndex  =StringsKt.lastIndexOf(                        rest, ")", StringsKt.getLastIndex(rest), false);


        int contentStart = openTagIndex + openTag().length();
        String content;
        if (closeTagIndex == -1) {
            content = "";
        } else {
            // With "[" at 0, indices in rest plus the tag length index the input, so the example
            // gives input.substring(1, 5), which is "site".
            content = input.substring(contentStart, closeTagIndex + openTag().length());
            Intrinsics.checkNotNullExpressionValue(content, "this as java.lang.String…ing(startIndex, endIndex)");
        }
        this.setContent(content);





        kotlin.Pair irange = this.findRange(this.content());
        // When findRange reports two equal positive values, the first "](" and the first ")" after
        // "[" are used instead of the last ones, so the link ends at the earliest closing.
        if ( ((Number)irange.getFirst()).intValue() == ((Number)irange.getSecond()).intValue() && ((Number)irange.getFirst()).intValue() > 0) {

                closeTagIndex = StringsKt.indexOf(
                        rest,
                        this.closeTag(),
                        0,
                        false
                );
                endUrlIndex = StringsKt.indexOf(rest, ")", 0, false);
                if (closeTagIndex != -1) {
                        content = input.substring(contentStart, this.openTag().length() + closeTagIndex);
                        
                        Intrinsics.checkNotNullExpressionValue(content, "this as java.lang.String…ing(startIndex, endIndex)");
                } else {
                    content = "";
                }

                this.setContent(content);
        }




        int startIndex = closeTagIndex + 2;
        int endIndex = endUrlIndex;
        if (closeTagIndex == -1 || endIndex < startIndex) {
            // Without "](" and a later ")" this is no link: no content, so the "[" stays text.
            this.setContent("");
            return this.content();
        }
        String urlText = rest.substring(startIndex, endIndex);
        
        Intrinsics.checkNotNullExpressionValue(urlText, "this as java.lang.String…ing(startIndex, endIndex)");
        this.url = urlText;
        return this.content();
    }

    @Override
    @NotNull
    public MarkupSpan copy() {
        return (MarkupSpan)(new LinkTag());
    }

    @Override
    public int length() {
        int sizeTotal = this.openTag().length() 
                        + this.content().length() 
                        + closeTag().length()
                        + url.length();
        // The trailing 1 counts the final ")"; for the example, 1 + 4 + 2 + 8 + 1 gives 16, the
        // full input length.
        return sizeTotal + 1;
    }
}
