/*
 * Turns Markdown text into blocks: blank lines end a paragraph, a line with a list prefix becomes
 * its own item block, and any other line joins the current paragraph. Each block's text goes
 * through parseInline, which walks it one character at a time and emits runs that carry a style
 * set and an optional link. It recurses into link labels, image alt text, strong and emphasis
 * spans, so inner styles add to outer ones. Link destinations pass through safeLink, and images
 * keep only their alt text.
 */
package app.obdador.vcardr

import java.net.URI

/**
 * Parses a small Markdown subset.
 *
 * HTML is always parsed as literal text.
 */
internal data class SirenMarkdownDocument(
    val blocks: List<SirenMarkdownBlock>,
) {
    companion object {
        fun parse(source: String): SirenMarkdownDocument {
            val blocks = mutableListOf<SirenMarkdownBlock>()
            // Raw, untrimmed lines of the paragraph being built, emptied by appendParagraph.
            val paragraph = mutableListOf<String>()

            // Joins lines with "\n" so a span can cross a line break, as in "**a\nb**". It must
            // run before an item block is added so blocks keep source order.
            fun appendParagraph() {
                if (paragraph.isEmpty()) return
                blocks += SirenMarkdownBlock(
                    SirenMarkdownBlockKind.Paragraph,
                    parseInline(paragraph.joinToString("\n")),
                )
                paragraph.clear()
            }

            // "\r\n" is replaced first so it becomes one newline, not two that would leave an
            // empty line and split the paragraph.
            for (line in source.replace("\r\n", "\n").replace('\r', '\n').split('\n')) {
                val trimmed = line.trim()
                // Matching on the trimmed line makes an indented "  - x" an item too; indentation
                // is not kept.
                val item = listItem(trimmed)

                when {
                    trimmed.isEmpty() -> appendParagraph()
                    item != null -> {
                        appendParagraph()
                        blocks += SirenMarkdownBlock(item.first, parseInline(item.second))
                    }
                    else -> paragraph += line
                }
            }
            // Flushes text that is not followed by a blank line.
            appendParagraph()

            return SirenMarkdownDocument(blocks)
        }

        /**
         * A bullet needs its trailing space, so "-x" or "**bold**" stays paragraph text. Because
         * lines arrive trimmed, a bare "- " has become "-" and is not an item.
         */
        private fun listItem(line: String): Pair<SirenMarkdownBlockKind, String>? {
            val unorderedPrefix = listOf("- ", "* ", "+ ").firstOrNull(line::startsWith)
            if (unorderedPrefix != null) {
                return SirenMarkdownBlockKind.UnorderedItem to line.drop(unorderedPrefix.length)
            }

            val dot = line.indexOf('.')
            // Only the first dot counts. "3. x" gives OrderedItem(3) with "x", but ".5 x", "3."
            // and "1.5 x" return null.
            if (dot <= 0 || dot + 1 >= line.length || line[dot + 1] != ' ') return null
            // A number too large for Int, or a non-number such as "v1" in "v1. x", makes the line
            // plain text.
            val number = line.take(dot).toIntOrNull() ?: return null
            return SirenMarkdownBlockKind.OrderedItem(number) to line.drop(dot + 2)
        }

        private fun parseInline(
            source: String,
            inheritedStyles: Set<SirenMarkdownStyle> = emptySet(),
            inheritedLink: String? = null,
        ): List<SirenMarkdownRun> {
            val runs = mutableListOf<SirenMarkdownRun>()
            var cursor = 0

            // Adds text to the last run when styles and link match, so characters added one by one
            // merge into a single run. Empty text is dropped.
            fun appendRun(
                text: String,
                styles: Set<SirenMarkdownStyle>,
                link: String?,
            ) {
                if (text.isEmpty()) return
                val last = runs.lastOrNull()
                if (last != null && last.styles == styles && last.link == link) {
                    runs[runs.lastIndex] = last.copy(text = last.text + text)
                } else {
                    runs += SirenMarkdownRun(text = text, styles = styles, link = link)
                }
            }

            // A null link falls back to the inherited one. A rejected destination inside an outer
            // link therefore keeps the outer link. Nested runs go through appendRun so they merge
            // with their neighbours.
            fun appendNested(
                text: String,
                style: SirenMarkdownStyle?,
                link: String?,
            ) {
                val nestedStyles = style?.let { inheritedStyles + it } ?: inheritedStyles
                parseInline(text, nestedStyles, link ?: inheritedLink).forEach { nested ->
                    appendRun(nested.text, nested.styles, nested.link)
                }
            }

            while (cursor < source.length) {
                // Any escaped character is literal with the current styles. A trailing lone
                // backslash falls through to the literal case.
                if (source[cursor] == '\\' && cursor + 1 < source.length) {
                    appendRun(source[cursor + 1].toString(), inheritedStyles, inheritedLink)
                    cursor += 2
                    continue
                }

                // Checked before '[' so "![a](u)" drops its destination and does not become a
                // link. The label ends at the first "](", so brackets inside it are not balanced.
                if (source.startsWith("![", cursor)) {
                    val labelEnd = source.indexOf("](", cursor + 2)
                    val destinationEnd = if (labelEnd >= 0) balancedClosingParenthesis(source, labelEnd + 2) else null
                    if (labelEnd >= 0 && destinationEnd != null) {
                        appendNested(source.substring(cursor + 2, labelEnd), style = null, link = null)
                        cursor = destinationEnd + 1
                        continue
                    }
                }

                if (source[cursor] == '[') {
                    val labelEnd = source.indexOf("](", cursor + 1)
                    val destinationEnd = if (labelEnd >= 0) balancedClosingParenthesis(source, labelEnd + 2) else null
                    if (labelEnd >= 0 && destinationEnd != null) {
                        val destination = source.substring(labelEnd + 2, destinationEnd)
                        // The destination is passed untrimmed; safeLink trims it.
                        appendNested(source.substring(cursor + 1, labelEnd), style = null, link = safeLink(destination))
                        cursor = destinationEnd + 1
                        continue
                    }
                }

                // Pairs are tried before single markers so "**" is not read as two emphasis
                // markers. The closing marker is the next identical pair, with no nesting of the
                // same marker.
                val strongMarker = when {
                    source.startsWith("**", cursor) -> "**"
                    source.startsWith("__", cursor) -> "__"
                    else -> null
                }
                if (strongMarker != null) {
                    val contentStart = cursor + strongMarker.length
                    val closing = source.indexOf(strongMarker, contentStart)
                    if (closing >= 0) {
                        appendNested(source.substring(contentStart, closing), SirenMarkdownStyle.Strong, null)
                        cursor = closing + strongMarker.length
                        continue
                    }
                }

                // Code content is taken verbatim, without recursion, so markers and backslashes
                // inside stay literal.
                if (source[cursor] == '`') {
                    val closing = source.indexOf('`', cursor + 1)
                    if (closing >= 0) {
                        val code = source.substring(cursor + 1, closing)
                        appendRun(code, inheritedStyles + SirenMarkdownStyle.Code, inheritedLink)
                        cursor = closing + 1
                        continue
                    }
                }

                // The span closes at the next identical character, so "a_b_c" yields "a",
                // emphasised "b", then "c".
                if (source[cursor] == '*' || source[cursor] == '_') {
                    val marker = source[cursor]
                    val closing = source.indexOf(marker, cursor + 1)
                    if (closing >= 0) {
                        appendNested(source.substring(cursor + 1, closing), SirenMarkdownStyle.Emphasis, null)
                        cursor = closing + 1
                        continue
                    }
                }

                // Unmatched markers and all other characters land here as literal text.
                appendRun(source[cursor].toString(), inheritedStyles, inheritedLink)
                cursor++
            }

            return runs
        }

        /**
         * Starts at depth 1 just after the opening '(' and returns the index where depth reaches
         * zero.
         */
        private fun balancedClosingParenthesis(source: String, contentStart: Int): Int? {
            var depth = 1
            for (index in contentStart until source.length) {
                when (source[index]) {
                    '(' -> depth++
                    ')' -> {
                        depth--
                        if (depth == 0) return index
                    }
                }
            }
            return null
        }

        /**
         * Only https with a host, mailto and tel pass, and the scheme match ignores case. An
         * unparseable destination, a relative one, http, or an opaque "https:foo" (which has no
         * host) gives null. The trimmed text is returned as written.
         */
        private fun safeLink(destination: String): String? {
            val candidate = destination.trim()
            val uri = try {
                URI(candidate)
            } catch (e: Throwable) {
                return null
            }

            val scheme = uri.scheme?.lowercase() ?: return null
            if (scheme !in setOf("https", "mailto", "tel")) return null
            if (scheme == "https" && uri.host.isNullOrBlank()) return null
            return candidate
        }
    }
}
