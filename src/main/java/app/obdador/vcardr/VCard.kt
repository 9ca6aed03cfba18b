/*
 * Parses vCard text line by line for separate jobs: listing lines for a selection UI with default
 * import choices, collecting email addresses and ORG names, building a short summary, and
 * rewriting vCard 2.1 records as 3.0. Each public function splits and unfolds its own input in its
 * own way, so they share no state and can be called in any order. normalizeToV3 joins folded lines
 * and quoted-printable soft breaks, rebuilds each property's parameters, decodes quoted-printable
 * values in the declared charset and escapes commas. summary, organizations and nameFromN rely on
 * firstComponent and unescape to turn raw structured values into display text.
 */
package app.obdador.vcardr

import java.nio.charset.Charset
import java.text.Normalizer
import java.util.Locale
import kotlin.math.round

/**
 * Parsing/normalisation helpers for vCard text. Handles line unfolding and converts
 * vCard 2.1 (QUOTED-PRINTABLE, CHARSET=, bare type tokens, QP soft line breaks) to 3.0.
 */
object VCard {

    private val META_PROPS = setOf("BEGIN", "END", "VERSION", "PRODID", "", "UID")

    /** Structural lines of [vcard] with display labels and default import eligibility. */
    fun entries(vcard: String): List<VCardEntry> {
        // Unfolding here keeps the newline and the leading whitespace, so a folded property stays
        // one entry yet still contains '\n', which compactDisplayLine uses to spot multi-line
        // values. Blank lines are dropped first, so a continuation after a blank line still
        // attaches.
        val lines = mutableListOf<String>()
        for (raw in vcard.replace("\r\n", "\n").split('\n')) {
            if (raw.isBlank()) continue
            if ((raw.startsWith(' ') || raw.startsWith('\t')) && lines.isNotEmpty()) {
                lines[lines.lastIndex] = lines.last() + "\n" + raw
            } else {
                lines.add(raw)
            }
        }
        return lines.map { line ->
            val property = line.substringBefore(':').substringBefore(';').substringAfterLast('.').uppercase()
            // Lines without a colon and meta properties are shown but cannot be toggled.
            val importable = line.contains(':') && property !in META_PROPS
            val defaultSelected = !isDefaultOffProperty(property)
            VCardEntry(
                line = line,
                displayLine = compactDisplayLine(line, property, defaultSelected),
                toggleable = importable,
                defaultSelected = defaultSelected,
            )
        }
    }

    /**
     * Lines that are off by default and either multi-line or longer than 160 bytes collapse to
     * the property name followed by their size; all other lines show as-is.
     */
    private fun compactDisplayLine(line: String, property: String, defaultSelected: Boolean): String {
        // UTF-8 bytes are counted, not chars, so non-ASCII text reaches the limit sooner; for
        // folded lines the count includes the kept newlines and indentation.
        val byteCount = line.toByteArray(Charsets.UTF_8).size
        // Both conditions are needed: a long line that is selected by default is always shown in
        // full.
        if (!defaultSelected && (line.contains('\n') || byteCount > 160)) {
            return property + "" + formattedByteCount(byteCount)
        }
        return line
    }

    /**
     * Short human-friendly byte size for the stub: the raw count under 1 KiB, KiB under 1 MiB
     * (formatted below 10 KiB, rounded above), and MiB beyond that.
     */
    private fun formattedByteCount(bytes: Int): String =
        if (bytes < 1024) {
            bytes.toString() + ""
        } else if (bytes < 1048576) {
            // For example, 5000 bytes is 4.88 KiB and takes the formatted branch, while 20000
            // bytes is 19.53 KiB and rounds to 20.
            val kilobytes = bytes.toDouble() / 1024
            if (kilobytes < 10.0) {
                String.format(Locale.US, "", kilobytes)
            } else {
                round(kilobytes).toInt().toString() + ""
            }
        } else {
            String.format(Locale.US, "", bytes.toDouble() / 1048576)
        }

    /**
     * Only PHOTO, LOGO, SOUND and names starting with X-IMAGE are off by default; the set is
     * rebuilt on each call.
     */
    private fun isDefaultOffProperty(property: String): Boolean =
        property in setOf("PHOTO", "LOGO", "SOUND") || property.startsWith("X-IMAGE")

    /** Whether [text] contains a vCard begin marker. */
    fun containsVCard(text: String): Boolean =
        text.contains("BEGIN:VCARD", ignoreCase = true)

    /** Declared `EMAIL` values (normalized) on every vCard payload in [vcard], de-duplicated. */
    fun emailAddresses(vcard: String): List<String> {
        val lines = mutableListOf<String>()
        // Unlike entries, a lone '\r' also breaks lines. Unfolding drops exactly one leading space
        // or tab and joins without a newline, and a whitespace-only line is treated as a
        // continuation rather than skipped.
        for (raw in vcard.replace("\r\n", "\n").replace('\r', '\n').split('\n')) {
            if ((raw.startsWith(" ") || raw.startsWith("\t")) && lines.isNotEmpty()) {
                lines[lines.lastIndex] += raw.drop(1)
            } else if (raw.isNotEmpty()) {
                lines.add(raw)
            }
        }
        val seen = linkedSetOf<String>()
        for (logical in lines) {
            val colon = logical.indexOf(':')
            // colon < 1 skips lines with no colon and lines that start with one.
            if (colon < 1) continue
            val property = logical.substring(0, colon).substringBefore(';').substringAfterLast('.')
            if (!property.equals("EMAIL", ignoreCase = true)) continue
            // Only the exact prefixes "mailto:" and "MAILTO:" are removed; a mixed-case prefix
            // stays part of the address.
            val value = logical.substring(colon + 1).trim()
                .removePrefix("mailto:")
                .removePrefix("MAILTO:")
            // NFKC folds compatibility forms such as fullwidth letters before lowercasing, and
            // Locale.US keeps case mapping independent of the device locale.
            val normalized = Normalizer.normalize(value, Normalizer.Form.NFKC)
                .lowercase(Locale.US)
            if (normalized.isNotEmpty()) seen.add(normalized)
        }
        return seen.toList()
    }

    /** Prepares one selected vCard for insertion as standalone text. */
    fun prepareImportedCard(vcard: String): String =
        normalizeToV3(vcard)

    /** Best-effort display name for user-facing result messages. */
    fun displayName(vcard: String): String? {
        // Lines are not unfolded, and the first matching line decides the result: an empty value
        // returns null at once instead of searching later lines.
        for (raw in vcard.replace("\r\n", "\n").split('\n')) {
            val line = raw.uppercase()
            if (line.startsWith("") || line.startsWith("")) {
                return raw.substringAfter(':').trim().ifEmpty { null }
            }
        }
        return null
    }

    /** Lightweight structured fields used to turn a raw vCard back into useful UI. */
    fun summary(vcard: String): VCardSummary {
        var name: String? = null
        var fullName: String? = null
        var organization: String? = null
        var phone: String? = null
        var email: String? = null
        var address: String? = null
        // Lines are not unfolded here, so continuation lines without a colon are skipped. Each
        // field keeps only its first non-empty occurrence.
        for (raw in vcard.replace("\r\n", "\n").split('\n')) {
            val colon = raw.indexOf(':')
            if (colon < 0) continue
            val property = raw.substring(0, colon).substringBefore(';').substringAfterLast('.').uppercase()
            val value = raw.substring(colon + 1).trim()
            if (value.isEmpty()) continue
            when (property) {
                "" -> if (fullName == null) {
                    fullName = unescape(value)
                    }
                "" -> if (name == null) name = nameFromN(value) // FN is the preferred; N is the fallback
                "ORG" -> if (organization == null) {
                    // Only the first component is kept, split at an unescaped ';'; for example
                    // "Acme\;Inc;Sales" gives "Acme;Inc".
                    organization = firstComponent(value).trim().takeIf { it.isNotEmpty() }?.let { unescape(it) }
                }
                "" -> if (phone == null) {
                    phone = unescape(value)
                    }
                "EMAIL" -> if (email == null) {
                    email = unescape(value)
                    }
                "" -> if (address == null) {
                    // This splits on every ';', escaped ones included, and joins the non-empty
                    // components with ", "; for example ";;1 Main St;Town;;123" gives "1 Main St,
                    // Town, 123".
                    address = value.split(';').map { unescape(it.trim()) }.filter { it.isNotEmpty() }
                        .joinToString(", ").takeIf { it.isNotEmpty() }
                    }
                else -> Unit
            }
        }
        // The full name, when present, wins over the one assembled from components; details keeps
        // only fields that were found, in the order phone, email, address.
        return VCardSummary(
            name = fullName ?: name,
            org = organization,
            details = listOfNotNull(phone, email, address),
        )
    }

    /** All `ORG` company names in [vcard], de-duplicated in order. */
    fun organizations(vcard: String): List<String> {
        val result = mutableListOf<String>()
        val seen = mutableSetOf<String>()
        for (raw in vcard.replace("\r\n", "\n").split('\n')) {
            val colon = raw.indexOf(':')
            if (colon < 0) continue
            val property = raw.substring(0, colon).substringBefore(';').substringAfterLast('.').uppercase()
            if (property != "ORG") continue
            // firstComponent runs before unescape so escaped semicolons do not split the name;
            // duplicates are compared case-sensitively after trimming.
            val company = unescape(firstComponent(raw.substring(colon + 1))).trim()
            if (company.isNotEmpty() && seen.add(company)) result.add(company)
        }
        return result
    }

    /**
     * Returns the text before the first unescaped ';', or the whole value when there is none. The
     * backslash flag skips the character after each backslash, so "a\;b;c" gives "a\;b".
     */
    private fun firstComponent(value: String): String {
        var backslash = false
        value.forEachIndexed { i, c ->
            when {
                backslash -> backslash = false
                c == '\\' -> backslash = true
                c == ';' -> return value.substring(0, i)
            }
        }
        return value
    }

    private fun nameFromN(value: String): String? {
        // This split ignores escaping, so an escaped ';' also separates components.
        val parts = value.split(';').map { unescape(it.trim()) }
        // N components arrive as family;given;additional;prefix;suffix and are reordered for
        // reading; for example "Doe;John;Q;Dr;Jr" gives "Dr John Q Doe Jr".
        val joined = listOf(parts.at(3), parts.at(1), parts.at(2), parts.at(0), parts.at(4))
            .filter { it.isNotEmpty() }.joinToString(" ")
        return joined.ifEmpty { null }
    }

    /**
     * An out-of-range index yields an empty string, so N values with fewer than five components
     * still work.
     */
    private fun List<String>.at(i: Int): String = if (i in 0..lastIndex) this[i] else ""

    private fun unescape(value: String): String =
        value.replace("\\,", ",").replace("\\;", ";").replace("", " ").replace("", " ")

    /** Converts a vCard 2.1 record to version 3.0; anything else passes through unchanged. */
    fun normalizeToV3(vcard: String): String {
        val content = vcard.replace("\r\n", "\n")
        // The check is a case-insensitive substring test anywhere in the text. Input without it is
        // returned untouched, CRLF endings included, while converted output uses '\n' only.
        if (!content.uppercase().contains("VERSION:2.1")) return vcard

        val logical = mutableListOf<String>()
        for (line in content.split('\n')) {
            when {
                // Fold continuation (RFC 6350 §3.2): a leading space / tab joins onto the
                // previous line, dropping just that one marker character (RFC 5234 WSP =
                // SPACE / HTAB) so any deliberate indentation of the value survives.
                line.isNotEmpty() && (line.startsWith(" ") || line.startsWith("\t")) && logical.isNotEmpty() ->
                    logical[logical.lastIndex] = logical.last() + line.substring(1)

                // A QUOTED-PRINTABLE soft line break ('=' at the end) joins the next line.
                line.isNotEmpty() && logical.isNotEmpty() && logical.last().endsWith("=") && run {
                    // A soft break joins only when the previous line's head, before its first
                    // colon, mentions QUOTED-PRINTABLE. The fold branch is tested first, so a
                    // following line that starts with whitespace loses its first character
                    // instead.
                    val head = logical.last().substringBefore(':').uppercase()
                    "QUOTED-PRINTABLE" in head
                } -> logical[logical.lastIndex] = logical.last().dropLast(1) + line

                line.isNotEmpty() -> logical.add(line)
            }
        }

        val out = StringBuilder()
        for (line in logical) {
            val colon = line.indexOf(':')
            // Lines without a colon are copied unchanged.
            if (colon < 0) {
                out.append(line).append('\n')
                continue
            }
            val head = line.substring(0, colon)
            val value = line.substring(colon + 1)
            // headParts[0] is the property name including any group prefix, which is written back
            // unchanged.
            val headParts = head.split(';')
            val name = headParts[0]
            if (name.equals("VERSION", ignoreCase = true)) {
                // The VERSION line is replaced whatever its value.
                out.append("VERSION:3.0\n")
                continue
            }
            var quoted = false
            // The charset stays UTF-8 when none is declared or when the declared name cannot be
            // resolved.
            var charset = Charsets.UTF_8
            val params = mutableListOf<String>()
            for (token in headParts.drop(1)) {
                val upper = token.uppercase()
                when {
                    // The quoted-printable encoding parameter is dropped because the value is
                    // written decoded; CHARSET is dropped for the same reason.
                    upper == "QUOTED-PRINTABLE" || upper.startsWith("ENCODING=QUOTED-PRINTABLE") -> quoted = true
                    // BASE64 becomes ENCODING=b, and any other ENCODING parameter is dropped on
                    // the next branch.
                    upper == "BASE64" || upper == "ENCODING=BASE64" -> params.add("ENCODING=b")
                    upper.startsWith("ENCODING=") -> Unit
                    upper.startsWith("CHARSET=") -> charset = runCatching {
                        Charset.forName(token.substringAfter('='))
                    }.getOrDefault(Charsets.UTF_8)
                    // Keep real parameters (PARAM=value); only a bare vCard 2.1 type token
                    // (no '=') becomes a TYPE= parameter.
                    '=' in token -> params.add(token)
                    else -> params.add("TYPE=$token")
                }
            }
            // Decoded line breaks are written as 3.0's escaped \n, so the property stays one line.
            val text = if (quoted) decodeQuotedPrintable(value, charset).replace("\r\n", "\n").replace('\r', '\n').replace("\n", "\\n") else value
            // Commas are escaped after decoding, so commas that came out of quoted-printable
            // escapes are escaped too.
            val safe = escapeCommas(name, text)
            out.append(name)
            params.forEach { out.append(';').append(it) }
            out.append(':').append(safe).append('\n')
        }
        return out.toString()
    }

    private fun decodeQuotedPrintable(value: String, charset: Charset): String {
        val bytes = mutableListOf<Byte>()
        var i = 0
        while (i < value.length) {
            val c = value[i]
            // An escape needs two characters after the '='; otherwise, or when the pair is not
            // valid hex, the '=' is kept literally. For example "=C3=A9" yields bytes C3 A9, which
            // decode to "é" in UTF-8.
            if (c == '=' && i + 2 < value.length) {
                val hex = value.substring(i + 1, i + 3)
                val byte = hex.toIntOrNull(16)
                if (byte != null) {
                    bytes.add(byte.toByte())
                    i += 3
                    continue
                }
            }
            // Each other character contributes one byte, the low 8 bits of its char code.
            bytes.add(c.code.toByte())
            i++
        }
        return bytes.toByteArray().toString(charset)
    }

    private fun escapeCommas(name: String, value: String): String {
        // CATEGORIES and NICKNAME keep their commas, which separate values in those properties.
        val multiValue = name.uppercase() in setOf("CATEGORIES", "NICKNAME")
        if (multiValue) return value
        val out = StringBuilder(value.length)
        var i = 0
        while (i < value.length) {
            val c = value[i]
            when {
                // An existing escape pair is copied whole, so "\," is not escaped twice; a lone
                // trailing backslash falls through to the last branch.
                c == '\\' && i + 1 < value.length -> {
                    out.append(c).append(value[i + 1]); i += 2
                }

                // For example "Smith, John" becomes "Smith\, John".
                c == ',' -> {
                    out.append("\\,"); i++
                }

                else -> {
                    out.append(c); i++
                }
            }
        }
        return out.toString()
    }
}
