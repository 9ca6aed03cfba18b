/*
 * Picks the events API root; non-debug builds always get the fixed production root.
 */
package app.obdador.vcardr

import java.net.URI

fun eventApiRoot(
    isDebug: Boolean,
    configuredRoot: String,
    override: String?,
): String {
    val production = "https://api.example/events"
    if (!isDebug) {
        return production
    }
    // The override wins over the configured root, but is used only if it parses as an http(s) URI
    // with a host, no user info, query or fragment, and path exactly /events; otherwise production
    // is returned.
    val candidate = override ?: configuredRoot
    return runCatching { URI(candidate) }
        .getOrNull()
        ?.takeIf {
            (it.scheme == "http" || it.scheme == "https") &&
                it.host != null &&
                it.userInfo == null &&
                it.path == "/events" &&
                it.query == null &&
                it.fragment == null
        }
        ?.toString()
        ?: production
}
