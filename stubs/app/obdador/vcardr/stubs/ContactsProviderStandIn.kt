// Stands for the system contacts provider (content://com.android.contacts), read-only, serving a folder of
// files: <lookup key>.vcf is a contact's vCard and <lookup key>.jpg its display photo; the key "profile" is
// the device's own profile. A contact's id is its place among the other keys in name order, from 1.
package app.obdador.vcardr.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.ContactsContract.Contacts
import java.io.File
import java.io.FileNotFoundException

class ContactsProviderStandIn(private val dir: File) : ContentProvider() {

    private val keys: List<String>
        get() = dir.list().orEmpty().filter { it.endsWith(".vcf") }.map { it.removeSuffix(".vcf") }
            .filter { it != PROFILE }.sorted()

    /** profile/..., contacts/as_vcard/<key>, contacts/lookup/<key>[/<id>][/...] or contacts/<id>[/...]. */
    private fun keyOf(uri: Uri): String? {
        val s = uri.pathSegments
        return when {
            s.firstOrNull() == "profile" -> PROFILE.takeIf { File(dir, "$it.vcf").isFile }
            s.size >= 3 && s[0] == "contacts" && (s[1] == "lookup" || s[1] == "as_vcard") -> s[2].takeIf { it in keys }
            s.size >= 2 && s[0] == "contacts" -> s[1].toIntOrNull()?.let { keys.getOrNull(it - 1) }
            else -> null
        }
    }

    override fun onCreate() = true

    /** A contact's vCard (.../as_vcard) or its display photo (.../display_photo). */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val key = keyOf(uri)
        val file = when {
            key == null -> null
            "as_vcard" in uri.pathSegments -> File(dir, "$key.vcf")
            uri.lastPathSegment == "display_photo" -> File(dir, "$key.jpg")
            else -> null
        }
        if (file == null || !file.isFile) throw FileNotFoundException("No file for $uri")
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    /** One row for a known contact: its lookup key; other columns are empty. */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val columns = projection ?: arrayOf(Contacts.LOOKUP_KEY)
        val cursor = MatrixCursor(columns)
        keyOf(uri)?.let { key -> cursor.addRow(columns.map { if (it == Contacts.LOOKUP_KEY) key else null }) }
        return cursor
    }

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri = throw UnsupportedOperationException("read-only")

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException("read-only")

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException("read-only")

    companion object {
        const val PROFILE = "profile"
    }
}
