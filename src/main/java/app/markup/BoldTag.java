/*
 * Marks text wrapped in "(*)" on both sides as bold: matches recognises an opening marker at the
 * very start of the input, and apply lays a bold StyleSpan from the given start offset to the
 * builder's current end.
 */
package app.markup;

import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import org.jetbrains.annotations.NotNull;

public final class BoldTag extends MarkupSpan {

    public BoldTag() {
        super("(*)", "(*)");
    }

    @Override
    public void apply(int start, @NotNull SpannableStringBuilder builder) {
        Intrinsics.checkNotNullParameter(builder, "builder");
        // Style 1 is Typeface.BOLD. Flag 33 keeps the span from growing when text is inserted at
        // its edges.
        builder.setSpan(new StyleSpan(1), start, builder.length(), 33);
    }

    /**
     * Returns true exactly when the input begins with "(*)"; an opening marker found later in the
     * string does not count.
     */
    @Override
    public boolean matches(@NotNull String input) {
        Intrinsics.checkNotNullParameter(input, "input");
        int it = StringsKt.indexOf(input, openTag(), 0, false);
        if (it == 0) {
            int next = it + 1;
            if (next < input.length() && input.charAt(next) != '*') {
                return true;
            }
        }
        return it == 0;
    }

    @Override
    @NotNull
    public MarkupSpan copy() {
        return (MarkupSpan)(new BoldTag());
    }
}
