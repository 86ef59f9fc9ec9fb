package app.markup

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.ImageSpan
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import android.text.style.SubscriptSpan
import android.text.style.URLSpan
import android.text.style.UnderlineSpan
import app.crypto.ColorValue
import app.crypto.DimenProvider
import com.quaridor.ccmd.application.CcmdApplication

// The markup tags of MarkupRegistry besides BoldTag, FontTag and LinkTag.

private fun SpannableStringBuilder.span(what: Any, start: Int) = setSpan(what, start, length, 33)

/** The root of a span chain: styles nothing. */
class RootSpan : MarkupSpan("", "") {
    override fun matches(input: String) = false
    override fun apply(start: Int, builder: SpannableStringBuilder) {}
    override fun copy(): MarkupSpan = RootSpan()
}

/** "(=)text(=)": plain text. */
class PlainHandler : MarkupSpan("(=)", "(=)") {
    override fun apply(start: Int, builder: SpannableStringBuilder) {}
    override fun copy(): MarkupSpan = PlainHandler()
}

/** "(b)text(b)" */
class BoldHandler : MarkupSpan("(b)", "(b)") {
    override fun apply(start: Int, builder: SpannableStringBuilder) = builder.span(StyleSpan(Typeface.BOLD), start)
    override fun copy(): MarkupSpan = BoldHandler()
}

/** "(/)text(/)" */
class ItalicHandler : MarkupSpan("(/)", "(/)") {
    override fun apply(start: Int, builder: SpannableStringBuilder) = builder.span(StyleSpan(Typeface.ITALIC), start)
    override fun copy(): MarkupSpan = ItalicHandler()
}

/** "(_)text(_)" */
class UnderlineHandler : MarkupSpan("(_)", "(_)") {
    override fun apply(start: Int, builder: SpannableStringBuilder) = builder.span(UnderlineSpan(), start)
    override fun copy(): MarkupSpan = UnderlineHandler()
}

/** "(-)text(-)" */
class StrikeHandler : MarkupSpan("(-)", "(-)") {
    override fun apply(start: Int, builder: SpannableStringBuilder) = builder.span(StrikethroughSpan(), start)
    override fun copy(): MarkupSpan = StrikeHandler()
}

/** "(,)text(,)" */
class SubscriptHandler : MarkupSpan("(,)", "(,)") {
    override fun apply(start: Int, builder: SpannableStringBuilder) = builder.span(SubscriptSpan(), start)
    override fun copy(): MarkupSpan = SubscriptHandler()
}

/** "(#S size)text(#S)" */
class SizeHandler : MarkupSpan("(#S ", "(#S)") {
    override fun apply(start: Int, builder: SpannableStringBuilder) {
        if (param().isNotEmpty()) builder.span(AbsoluteSizeSpan(DimenProvider(param()).scale(100)), start)
    }
    override fun copy(): MarkupSpan = SizeHandler()
}

/** "(#L url)text(#L)" */
class LinkHandler : MarkupSpan("(#L ", "(#L)") {
    override fun apply(start: Int, builder: SpannableStringBuilder) {
        val color = component()?.color
        builder.span(if (color != null && color != 0) LinkSpan(param(), color) else URLSpan(param()), start)
    }
    override fun copy(): MarkupSpan = LinkHandler()
}

/** "(#C colour)text(#C)": coloured text; links inside take the colour. */
class TagHandler : MarkupSpan("(#C ", "(#C)") {
    fun getColorValue(): ColorValue = ColorValue(param(), "#000000")
    override fun apply(start: Int, builder: SpannableStringBuilder) = builder.span(ForegroundColorSpan(getColorValue().color), start)
    override fun copy(): MarkupSpan = TagHandler()
}

/** "(#I drawable)text(#I)": the text shows as the named drawable. */
class ImageHandler : MarkupSpan("(#I ", "(#I)") {
    override fun apply(start: Int, builder: SpannableStringBuilder) {
        val context = CcmdApplication.instance ?: return
        val id = context.resources.getIdentifier(param(), "drawable", context.packageName)
        if (id != 0) builder.span(ImageSpan(context, id), start)
    }
    override fun copy(): MarkupSpan = ImageHandler()
}
