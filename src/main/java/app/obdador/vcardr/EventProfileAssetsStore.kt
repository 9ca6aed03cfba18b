/*
 * Keeps one OpenPGP public key as JSON in the app's no-backup directory. save writes the armored
 * text and fingerprint through a temporary file renamed into place. load parses the armored text
 * again, rebuilds every SavedKey field from it, and yields null on any failure. SavedKey.matches
 * checks a vCard's addresses against the key's.
 */
@file:JvmName("EventProfileAssetsStoreKt")

package app.obdador.vcardr

import android.content.Context
import java.io.File
import org.json.JSONObject

class EventProfileAssetsStore(context: Context) {
    data class SavedKey(
        val armored: String,
        val fingerprint: String,
        val userIds: List<String>,
        val emailAddresses: List<String>,
    ) {
        /**
         * True when any saved address also appears in the card. An empty address list never
         * matches.
         */
        fun matches(vcard: String): Boolean {
            val cardAddresses = VCard.emailAddresses(vcard).toSet()
            return emailAddresses.any { it in cardAddresses }
        }
    }

    private val file = File(context.noBackupFilesDir, FILE_NAME)

    fun load(): SavedKey? = runCatching {
        // A file larger than 130 KiB is treated as absent and is not read.
        if (!file.exists() || file.length() > MAX_FILE_BYTES) return null
        val root = JSONObject(file.readText())
        val key = OpenPgpPublicKey.parse(root.getString("armored").toByteArray())
        SavedKey(key.armored, key.fingerprint, key.userIds, key.emailAddresses)
    }.getOrNull()

    fun save(key: OpenPgpPublicKey) {
        write(JSONObject().put("armored", key.armored).put("fingerprint", key.fingerprint).toString())
    }

    fun clear() { if (file.exists()) file.delete() }

    private fun write(text: String) {
        file.parentFile?.mkdirs()
        val temporary = File(file.parentFile, "${file.name}.tmp")
        temporary.writeText(text)
        if (!temporary.renameTo(file)) { temporary.delete(); throw IllegalStateException("Cannot save event key") }
    }

    private companion object {
        const val FILE_NAME = "event-profile-assets-v1.json"
        const val MAX_FILE_BYTES = 130L * 1024L
    }
}

/**
 * For example, "ABCD1234EF" becomes "ABCD 1234 EF".
 */
fun formatFingerprint(value: String): String =
    value.chunked(4).joinToString(" ")
