package app.obdador.vcardr

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract
import android.util.Base64
import androidx.core.content.IntentCompat
import java.io.ByteArrayOutputStream
import java.io.InputStream

/**
 * Reads contact cards from the system contacts (own card, any contact, or the
 * Me profile) and parses shared vCard data.
 *
 * The loaders are best-effort and defensive: read failures yield null rather
 * than an exception.
 */
class ContactRepository(private val context: Context) {

    /**
     * Loads the photo of the contact identified by [lookupKey], or the device Me
     * profile when [lookupKey] is null. Returns null when unset, unreadable, or
     * above 512 KiB. Never throws.
     */
    fun loadMyPhoto(
        lookupKey: String? = null,
    ): ByteArray? = try {
        val uri = if (lookupKey != null) {
            // Encoding keeps a key containing '/' or other reserved characters within one path
            // segment.
            Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, Uri.encode(lookupKey))
                ?: ContactsContract.Profile.CONTENT_URI
        } else ContactsContract.Profile.CONTENT_URI
        // true asks for the high-resolution photo when one exists.
        ContactsContract.Contacts.openContactPhotoInputStream(context.contentResolver, uri, true)
            ?.use { input ->
                val out = ByteArrayOutputStream()
                val chunk = ByteArray(8 * 1024)
                while (true) {
                    val n = input.read(chunk)
                    if (n < 0) break
                    // Check before writing so the buffer never exceeds 512 KiB: 64 full 8 KiB
                    // chunks total exactly 524288 bytes and pass; one more byte returns null.
                    if (out.size() + n > EventPhoto.MAX_INPUT_BYTES) return@use null
                    out.write(chunk, 0, n)
                }
                out.toByteArray()
            }
    } catch (_: Throwable) {
        null
    }

    /** Loads the device "Me"/owner profile card. Null if unset/denied/unreadable. */
    fun loadProfile(): ContactCard? = try {
        readVCard(ContactsContract.Profile.CONTENT_VCARD_URI)?.toCard(null)
    } catch (_: Throwable) {
        null
    }

    /** Loads a contact by Android lookup key, preserving the key in the card. */
    fun loadByLookupKey(lookupKey: String): ContactCard? = try {
        val uri = Uri.withAppendedPath(
            ContactsContract.Contacts.CONTENT_VCARD_URI, Uri.encode(lookupKey),
        )
        readVCard(uri)?.toCard(lookupKey)
    } catch (_: Throwable) {
        null
    }

    /** Loads a contact selected via the contact picker (content://contacts/...), if accessible. */
    fun loadFromContactUri(contactUri: Uri): ContactCard? = try {
        // Resolve the lookup key from the picker URI, then read its vCard.
        val lookup = context.contentResolver.query(contactUri, arrayOf(ContactsContract.Contacts.LOOKUP_KEY), null, null, null)
            ?.use { c ->
                if (c.moveToFirst()) c.getString(0) else null
            }
        // No matching row or no key yields null without reading.
        lookup?.let { loadByLookupKey(it) }
    } catch (_: Throwable) {
        null
    }

    /** Parses a vCard delivered via an intent (VIEW data, SEND stream, or shared text). */
    fun loadFromIntent(intent: Intent): ContactCard? {
        val stream: Uri? = if (intent.action == Intent.ACTION_VIEW) intent.data
        else IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)

        val text: String? = when {
            // Deep links carry the card Base64-encoded in the query instead of as a readable
            // stream.
            stream != null && stream.scheme == "vcardr" -> decodeDeepLink(stream)
            stream != null -> {
                try {
                    context.contentResolver.openInputStream(stream)?.use { readBounded(it) }
                } catch (_: Throwable) { null }
            }
            else -> intent.getStringExtra(Intent.EXTRA_TEXT)?.let { SizeGuard.acceptUtf8(it, EXTERNAL_VCARD_MAX_BYTES) }
        }
        if (text == null) return null
        // Text without a vCard is rejected before any parsing.
        if (!VCard.containsVCard(text)) return null
        return text.toCard(null)
    }

    // ---- internals ----

    private fun readBounded(input: InputStream): String? =
        SizeGuard.readBounded(input, EXTERNAL_VCARD_MAX_BYTES)

    internal fun decodeDeepLink(uri: Uri): String? {
        val data = uri.getQueryParameter("data") ?: return null
        // Limit applies to the encoded text before decoding; decoded bytes are about three
        // quarters of it.
        if (data.length > EXTERNAL_VCARD_MAX_BYTES) return null
        // Standard Base64 uses '+', which query decoding can turn into spaces; restore them, and map
        // the URL-safe alphabet ('-' and '_') onto the standard one, so that both decode.
        val normalized = data.replace(' ', '+').replace('-', '+').replace('_', '/')
        val bytes = try {
            Base64.decode(normalized, Base64.DEFAULT)
        } catch (_: Throwable) {
            return null
        }
        return runCatching { bytes.toString(Charsets.UTF_8) }.getOrNull()
    }

    /** Opens the vCard stream for a contacts URI via an AssetFileDescriptor; tolerates absence. */
    private fun readVCard(uri: Uri): String? {
        val afd = context.contentResolver.openAssetFileDescriptor(uri, "r") ?: return null
        return afd.use { d ->
            d.createInputStream().use { SizeGuard.readContactVCard(it) }
        }?.takeIf { VCard.containsVCard(it) }
    }

    private fun String.toCard(lookupKey: String?): ContactCard {
        val prepared = VCard.prepareImportedCard(this)
        // Cards without a usable display name are labelled with the app name.
        val name = VCard.displayName(prepared) ?: context.getString(R.string.app_name)
        return ContactCard(name = name, vcard = prepared, lookupKey = lookupKey)
    }
}
