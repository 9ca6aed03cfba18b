/*
 * Validates invite URLs and extracts their token. Every overload ends in the single-host string
 * parser, which returns null on any mismatch.
 */
package app.obdador.vcardr

import android.net.Uri
import java.net.URI
import java.util.Base64
import java.util.Locale

data class EventInviteLink(
    val token: String
) {
    companion object {
        const val CANONICAL_HOST = "invites.example"
        private val tokenPattern = Regex("[A-Za-z0-9_-]+")

        fun parse(uri: Uri, allowedHost: String = CANONICAL_HOST): EventInviteLink? =
            parse(uri.toString(), allowedHost)

        fun parse(uri: Uri, allowedHosts: Set<String>): EventInviteLink? =
            parse(uri.toString(), allowedHosts)

        fun parse(value: String, allowedHost: String = CANONICAL_HOST): EventInviteLink? {
            val uri = runCatching { URI(value) }.getOrNull() ?: return null
            if (uri.scheme?.lowercase(Locale.ROOT) != "https") return null
            if (uri.host?.lowercase(Locale.ROOT) != allowedHost.lowercase(Locale.ROOT)) return null
            // Any explicit port, even 443, is rejected, as are credentials, a query or a fragment.
            if (uri.port != -1 || uri.userInfo != null || uri.query != null || uri.fragment != null) return null
            // Empty segments are dropped, so a path such as //invite/x/ still yields two parts.
            val parts = uri.path.split('/').filter { it.isNotEmpty() }
            if (parts.size != 2 || parts[0] != "invite") return null
            val token = parts[1]
            // A valid token is 32 bytes encoded as unpadded URL-safe Base64 (43 characters).
            val bytes = runCatching {
                // Appending one = pads a 43-character token to 44 characters, which decodes to 32
                // bytes; decode errors become null.
                Base64.getUrlDecoder().decode(token + "=")
            }.getOrNull()
            if (token.length != 43 || !tokenPattern.matches(token) || bytes?.size != 32) return null
            return EventInviteLink(token)
        }

        /**
         * Returns the result for the first host that parses; an empty set yields null.
         */
        fun parse(value: String, allowedHosts: Set<String>): EventInviteLink? =
            allowedHosts.firstNotNullOfOrNull { parse(value, it) }
    }
}
