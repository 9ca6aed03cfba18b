/*
 * Shows an event's banner or icon from a branding href, fetching the image only when the href
 * passes checks against the app's root URL. resolveEventMarkUrl decides whether a URL is produced
 * at all. EventBrandImage resolves it again on every composition, keys its remembered bitmap and
 * its loading effect on that URL, and has EventMarkLoader read and decode the image on the IO
 * dispatcher. EventBrandMark and EventBrandIcon only choose the href and the sizing, and a
 * placeholder stays in place until a bitmap exists.
 */
package app.obdador.vcardr

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import java.net.URI
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The path must be exactly /events/assets/, then 64 lowercase hex characters, then icon.webp or
 * banner.webp, so uppercase hex or any extra segment fails.
 */
private val eventMarkPath = Regex(
    """^/events/assets/[0-9a-f]{64}/(icon|banner)\.webp$"""
)

/**
 * Accepts only absolute asset URLs on the same scheme, host and port as [rootUrl],
 * without user info, query or fragment; plain http only when [allowInsecureLocal] is set.
 */
fun resolveEventMarkUrl(
    markHref: String,
    rootUrl: String,
    allowInsecureLocal: Boolean
): URL? = runCatching {
    // A malformed rootUrl or markHref makes URI throw, and runCatching with getOrNull turns that
    // into null, as it does if toURL fails.
    val root = URI(rootUrl)
    val target = URI(markHref)
    if (!target.isAbsolute ||
        target.host == null || target.userInfo != null ||
        target.rawQuery != null || target.rawFragment != null) return null

    val asset = target.path ?: return null
    if (!eventMarkPath.matches(asset)) return null

    val sameRoot = target.scheme.equals(root.scheme, ignoreCase = true) &&
        target.host.equals(root.host, ignoreCase = true) &&
        target.port == root.port
    // Unlike sameRoot, this check is case-sensitive: a target scheme of HTTPS against a root of
    // https passes sameRoot but fails here, so the result is null.
    val transportAllowed = target.scheme == "https" ||
        (allowInsecureLocal && target.scheme == "http")
    if (!sameRoot || !transportAllowed) return null

    target.toURL()
}.getOrNull()

@Composable
fun EventBrandMark(
    branding: EventBranding,
    rootUrl: String,
    modifier: Modifier = Modifier
) {
    EventBrandImage(branding.bannerHref, rootUrl, icon = false, modifier)
}

@Composable
fun EventBrandIcon(
    branding: EventBranding,
    rootUrl: String,
    modifier: Modifier = Modifier
) {
    EventBrandImage(branding.iconHref, rootUrl, icon = true, modifier)
}

/** Fetches an event asset image and decodes it off the main thread; null on any failure. */
internal object EventMarkLoader {
    /**
     * Failures from openStream or reading are caught and give null, and decodeStream itself yields
     * null for data it cannot decode.
     */
    suspend fun load(url: URL): Bitmap? = withContext(Dispatchers.IO) {
        runCatching { url.openStream().use { BitmapFactory.decodeStream(it) } }.getOrNull()
    }
}

@Composable
private fun EventBrandImage(
    href: String,
    rootUrl: String,
    icon: Boolean,
    modifier: Modifier
) {
    val target = resolveEventMarkUrl(href, rootUrl, rootUrl.startsWith("http://"))
    var bitmap by remember(target) { mutableStateOf<Bitmap?>(null) }

    LaunchedEffect(target) {
        // A null target or a failed load leaves bitmap null, so the placeholder stays.
        bitmap = target?.let { EventMarkLoader.load(it) }
    }

    val semanticsModifier = if (icon) {
        modifier
            .size(56.dp)
            .testTag("eventBrandIcon")
            .semantics { contentDescription = "Event icon" }
    } else {
        modifier
            .fillMaxWidth()
            .height(180.dp)
            .testTag("eventBrandMark")
            .semantics { contentDescription = "Event banner" }
    }

    Box(semanticsModifier, contentAlignment = Alignment.Center) {
        // Copying the delegated state to a local lets the null check smart-cast it.
        val current = bitmap
        if (current != null) {
            Image(
                current.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit
            )
        } else {
            // Placeholder shown until the image has loaded or when it can't be resolved
            Box(
                Modifier
                    .size(64.dp)
                    .background(
                        MaterialTheme.colorScheme.primaryContainer,
                        RoundedCornerShape(14.dp)
                    ),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    "v",
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                    style = MaterialTheme.typography.headlineMedium
                )
            }
        }
    }
}
