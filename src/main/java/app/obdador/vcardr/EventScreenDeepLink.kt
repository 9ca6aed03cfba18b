/*
 * Checks an incoming string as an https deep link on an allowed host, returning it wrapped
 * unchanged or null. Past the shared URI checks, it accepts either a string EventInviteLink.parse
 * accepts or a devices/link/<token>/approval path whose token decodes to 32 bytes.
 */
package app.obdador.vcardr

import java.net.URI
import java.util.Base64
import java.util.Locale

data class EventScreenDeepLink(
    val href: String,
) {
    companion object {
        private val tokenPattern = Regex("[A-Za-z0-9_-]{43}")

        fun parse(
            value: String,
            allowedHosts: Set<String>,
        ): EventScreenDeepLink? {
            // A malformed string makes URI throw, and that becomes null.
            val uri = runCatching { URI(value) }.getOrNull() ?: return null
            // An explicit port (even 443), user info, query or fragment rejects the link, and a
            // missing host never matches.
            if (uri.scheme?.lowercase(Locale.ROOT) != "https" ||
                allowedHosts.none { it.equals(uri.host, ignoreCase = true) } ||
                uri.port != -1 ||
                uri.userInfo != null ||
                uri.query != null ||
                uri.fragment != null
            ) {
                return null
            }
            if (EventInviteLink.parse(value, allowedHosts) != null) {
                return EventScreenDeepLink(href = value)
            }
            // Empty segments are dropped, so doubled or trailing slashes still give four segments.
            val segments = uri.path.split('/').filter { it.isNotEmpty() }
            if (segments.size != 4 || segments[0] != "devices" || segments[1] != "link" || segments[3] != "approval") {
                return null
            }
            if (!tokenPattern.matches(segments[2])) {
                return null
            }
            // 43 unpadded base64url characters must decode to a 32-byte token
            val decoded = runCatching {
                // One '=' pads the 43 characters to 44, and any decoding exception yields null.
                Base64.getUrlDecoder().decode(segments[2] + "=")
            }.getOrNull() ?: return null
            if (decoded.size != 32) {
                return null
            }
            return EventScreenDeepLink(href = value)
        }
    }
}
