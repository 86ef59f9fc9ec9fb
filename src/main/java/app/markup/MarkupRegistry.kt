/*
 * Converts a string with inline markup into a SpannableString. toSpannable checks a shared LRU
 * cache keyed by the input, and when any handler reports markup it runs parseNested. parseNested
 * scans for the first matching handler, appends any text before the match, and recurses into the
 * match's content with the span chain extended by that handler. Each appended chunk gets every
 * span in its chain applied from its start offset. Only parsed results are cached.
 */
package app.markup

import android.text.SpannableString
import android.text.SpannableStringBuilder
import app.actiondata.LruDataCache
import app.crypto.ColorValue
import com.quaridor.ccmd.ui.UiComponent

abstract class MarkupRegistry {

    companion object Parser {
        /**
         * Order matters: findHandler returns the first handler whose matches accepts the text, so
         * earlier entries win when several match at one position.
         */
        private val handlers = mutableListOf<MarkupSpan>().apply {
            add(LinkHandler())
            add(PlainHandler())
            add(BoldHandler())
            add(ItalicHandler())
            add(UnderlineHandler())
            add(BoldTag())
            add(SizeHandler())
            add(ImageHandler())
            add(StrikeHandler())
            add(SubscriptHandler())
            add(LinkTag())
            add(TagHandler())
            add(FontTag())
        }

        /**
         * Set by toSpannable before each parse and handed to every FontTag match.
         */
        private var uiHost: UiComponent? = null

        private fun findHandler(content: String): MarkupSpan? {
            for (handler in handlers) {
                if (handler.matches(content)) {
                    // Returns a copy rather than the registered instance, so the setHost and
                    // setLinkColor calls in parseNested act on the returned object.
                    return handler.copy()
                }
            }
            return null
        }

        fun hasMarkup(input: String): Boolean = handlers.any { it.containsMarkup(input) }

        // In "nested" mode the text itself is appended later by the recursive pass; only the spans are attached here.
        private fun appendText(chain: MutableList<MarkupSpan>, chunk: String, sb: SpannableStringBuilder, nested: String) {
            val start = sb.length
            if (nested != "nested") {
                sb.append(chunk)
            }
            for (span in chain) {
                span.apply(start, sb)
            }
        }

        private fun parseNested(input: String, sb: SpannableStringBuilder, chain: MutableList<MarkupSpan>, parentColor: ColorValue) {
            // Input with no markup ends the recursion and is appended whole under the current
            // chain.
            if (!hasMarkup(input)) {
                appendText(chain, input, sb, "")
                return
            }

            val length = input.length
            var last = 0
            var i = 0

            while (i < length) {
                // Handlers are tested against the remaining suffix, so any match starts exactly at
                // i.
                val sub = input.substring(i)
                val matched = findHandler(sub)

                if (matched != null) {
                    if (matched is FontTag) {
                        matched.setHost(uiHost)
                    }
                    if (matched is LinkTag) {
                        matched.setLinkColor(parentColor)
                    }
                    val content = matched.parse(sub)

                    if (content.isNotEmpty()) {
                        if (last < i) {
                            appendText(chain, input.substring(last, i), sb, "")
                        }

                        val newChain = mutableListOf<MarkupSpan>()
                        // When the chain holds only the initial RootSpan, the new chain starts
                        // empty, so RootSpan is never applied to matched content.
                        if (chain.size != 1 || chain[0] !is RootSpan) {
                            newChain.addAll(chain)
                        }
                        newChain.add(matched)

                        if (hasMarkup(content)) {
                            appendText(newChain, content, sb, "nested")
                            // A TagHandler passes its own colour to the nested pass, and LinkTag
                            // matches inside it receive that colour; other handlers pass the
                            // parent colour on unchanged.
                            if (matched is TagHandler) {
                                parseNested(content, sb, newChain, matched.getColorValue())
                            } else {
                                parseNested(content, sb, newChain, parentColor)
                            }
                        } else {
                            appendText(newChain, content, sb, "")
                        }

                        // For example, a match at i = 3 with length() 7 resumes at 10. The rest is
                        // parsed recursively with the original chain, and the return ends this
                        // loop.
                        last = i + matched.length()
                        if (last < length) {
                            parseNested(input.substring(last), sb, chain, parentColor)
                        }
                        return
                    } else {
                        // Nothing inside the token: emit the pending text including the token and skip past it
                        appendText(chain, input.substring(last, i + matched.token().length), sb, "")
                        last = i + matched.token().length
                        // Subtracting 1 offsets the i++ at the loop end, so the next scan starts
                        // right after the token.
                        i += matched.token().length - 1
                    }
                } else if (!hasMarkup(sub)) {
                    appendText(chain, sub, sb, "")
                    i = length
                }
                i++
            }
        }

        fun toSpannable(input: String, ctx: UiComponent?): SpannableString {
            // The cache is keyed by the raw input under "session", and a hit returns the stored
            // instance directly.
            val cache = LruDataCache.instance().get("session", input) as SpannableString?
            if (cache != null) return cache

            val result = if (hasMarkup(input)) {
                val sb = SpannableStringBuilder()
                val chain = mutableListOf<MarkupSpan>(RootSpan())
                uiHost = ctx
                parseNested(input, sb, chain, ColorValue(0))
                val spannable = SpannableString(sb)
                // Only parsed markup is cached
                LruDataCache.instance().put("session", input, spannable)
                spannable
            } else {
                SpannableString(input)
            }

            return result
        }
    }
}
