// Installs the stand-ins for the host's parts in the running Robolectric sandbox: the contacts provider
// (serving stubs/contacts/), the AndroidKeyStore provider and, unless told not to, the READ_CONTACTS grant.
// Tests and StartApp call it before they launch MainActivity.
package app.obdador.vcardr.stubs

import android.Manifest
import android.app.Application
import android.provider.ContactsContract
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ContentProviderController
import java.io.File
import java.security.Security

object StandIns {
    fun install(app: Application, readContacts: Boolean = true) {
        ContentProviderController.of(ContactsProviderStandIn(File("stubs/contacts"))).create(ContactsContract.AUTHORITY)
        // A provider put in by an earlier sandbox holds that sandbox's classes: replace it.
        Security.removeProvider(AndroidKeyStoreStandIn.NAME)
        Security.addProvider(AndroidKeyStoreStandIn())
        if (readContacts) shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
    }
}
