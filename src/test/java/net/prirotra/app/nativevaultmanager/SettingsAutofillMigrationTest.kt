/*
 * Robolectric tests of module behaviour that has no server in the loop. The first reads settings
 * back, including through a new module instance, and checks their defaults. The second checks that
 * trusted autofill apps are bound to their signer list, and that trusted app entries are parsed
 * forgivingly from shared preferences. The third migrates legacy vault rows with an empty manifest
 * into a personal manifest. The field module is reassigned in the first test so that the reads
 * after that point come from a separate instance.
 */
package net.prirotra.app.nativevaultmanager

import android.content.Context
import android.provider.Settings
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import java.util.UUID
import net.prirotra.app.utils.AppSigners
import net.prirotra.app.utils.TrustedAppStore
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.ApiServer

@RunWith(RobolectricTestRunner::class)
class SettingsAutofillMigrationTest {
    private var module = BridgeHost.freshModule()

    @Test
    fun settingsReadBackAlsoFromANewModuleAndDefaultWhenUnset() {
        // These are the values returned before anything is set: no username, a 300000 auto-lock
        // timeout, only "password" as auth method, copying the TOTP on fill on, the search text
        // off, screenshots not blocked and no metadata.
        assertNull(resolved { module.getUsername(it) })
        assertEquals(300_000.0, resolved<Any?> { module.getAutoLockTimeout(it) })
        assertEquals(listOf("password"), resolved<WritableArray> { module.getAuthMethods(it) }.toArrayList())
        assertEquals(true, resolved { module.getAutofillCopyTotpOnFill(it) })
        assertEquals(false, resolved { module.getAutofillShowSearchText(it) })
        assertEquals(false, resolved { module.getBlockScreenshots(it) })
        assertNull(resolved { module.getVaultMetadata(it) })

        ok { module.setUsername("ada@example.com", it) }
        ok { module.setAutoLockTimeout(60_000.0, it) }
        ok { module.setScreenCaptureProtection(true, it) }
        ok { module.setBlockScreenshots(true, it) }
        // The metadata and the derivation params are stored as raw JSON strings, and later lines
        // expect them back verbatim, with no re-serialisation.
        ok { module.storeMetadata("""{"vaultRevision":3}""", it) }
        ok { module.storeUnlockKeyDerivationParams("""{"iterations":3}""", it) }
        ok { module.setAuthMethods(ReadableArray.of("password", "faceid"), it) }
        ok { module.setAutofillCopyTotpOnFill(false, it) }
        ok { module.setAutofillShowSearchText(true, it) }

        // The module is replaced here, so every read below must come from persisted storage and
        // not from state held in memory.
        module = BridgeHost.module()
        assertEquals("ada@example.com", resolved { module.getUsername(it) })
        assertEquals(60_000.0, resolved<Any?> { module.getAutoLockTimeout(it) })
        assertEquals(true, resolved { module.getScreenCaptureProtection(it) })
        assertEquals(true, resolved { module.getBlockScreenshots(it) })
        assertEquals("""{"vaultRevision":3}""", resolved { module.getVaultMetadata(it) })
        assertEquals("""{"iterations":3}""", resolved { module.getUnlockKeyDerivationParams(it) })
        assertEquals(listOf("password", "faceid"), resolved<WritableArray> { module.getAuthMethods(it) }.toArrayList())
        assertEquals(false, resolved { module.getAutofillCopyTotpOnFill(it) })
        assertEquals(true, resolved { module.getAutofillShowSearchText(it) })

        // Clearing the username brings back its unset default of null.
        ok { module.clearUsername(it) }
        assertNull(resolved { module.getUsername(it) })
    }

    @Test
    fun trustedAppsAreBoundToTheCurrentSignerListedAndRemoved() {
        val context = RuntimeEnvironment.getApplication()
        // The two signer lists share "AA" and differ in the second fingerprint. The assertions
        // show that trust matches the whole list, not any single fingerprint.
        val signers = AppSigners(listOf("AA", "BB"), hasMultipleSigners = false)
        val rotated = AppSigners(listOf("AA", "CC"), hasMultipleSigners = false)
        fun trusted(s: AppSigners) = TrustedAppStore.isTrusted(context, "com.example.browser", s)
        fun listed() = JSONArray(resolved<String> { module.getAutofillTrustedApps(it) }).let { a ->
            List(a.length()) { a.getJSONObject(it).run { getString("packageName") to getString("label") } }
        }
        TrustedAppStore.trust(context, "com.example.browser", signers, "Old")
        assertEquals(true to false, trusted(signers) to trusted(rotated))
        // Trusting the same package again with the rotated signers replaces the entry. The old
        // signers lose trust, and the label becomes "Browser".
        TrustedAppStore.trust(context, "com.example.browser", rotated, "Browser")
        assertEquals(false to true, trusted(signers) to trusted(rotated))
        TrustedAppStore.trust(context, "com.example.other", signers, "Other")
        // Each package is listed once with its latest label.
        assertEquals(listOf("com.example.browser" to "Browser", "com.example.other" to "Other"), listed())
        ok { module.removeAutofillTrustedApp("com.example.browser", it) }
        assertEquals(listOf("com.example.other" to "Other"), listed())

        // Malformed data is written straight into the trusted_apps preference under the module's
        // preferences file, bypassing TrustedAppStore.
        val prefs = context.getSharedPreferences(NativeVaultManager.PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putString(
            "trusted_apps",
            """[{"packageName":"ok","certFingerprints":["BB"]},{"packageName":"","certFingerprints":["BB"]},""" +
                """{"packageName":"empty","certFingerprints":["BB",""]},{"packageName":"none"},7]""",
        ).commit()
        // Only "ok" survives. The others are dropped: an empty package name, an empty fingerprint
        // in the list, missing fingerprints, and the bare number 7. With no label stored, the
        // label shown falls back to the package name.
        assertEquals(listOf("ok" to "ok"), listed())
        prefs.edit().putString("trusted_apps", "not json").commit()
        // A value that is not JSON gives an empty list, not a rejection.
        assertEquals(emptyList<Any>(), listed())

        ok { module.openAutofillSettingsPage(it) }
        // The settings page is opened as the system request-autofill-service activity, with a
        // package: URI for this app.
        shadowOf(context).nextStartedActivity.let {
            assertEquals(Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE, it.action)
            assertEquals("package:${context.packageName}", it.dataString)
        }
    }

    @Test
    fun manifestMigrationMovesLegacyRowsIntoThePersonalManifest() {
        // Migration status can only be read from an open vault.
        assertEquals("VAULT_LOCKED", rejected { module.getVaultMigrationStatus(it) })
        // The temporary server is closed after sign-in. Migration itself needs only the local
        // vault and the stored login data.
        ApiServer().use { module.logIn(it) }
        module.openVault()
        val legacy = UUID.randomUUID().toString()
        // An empty manifest_id marks a row as legacy. The field row below is also legacy and
        // belongs to the same item.
        ok { module.executeUpdate("INSERT INTO items (id, manifest_id, name) VALUES (?, '', 'Old')", ReadableArray.of(legacy), it) }
        ok { module.executeUpdate("INSERT INTO fields (item_id, manifest_id, field_key, value) VALUES (?, '', 'login.username', 'ada')", ReadableArray.of(legacy), it) }

        assertEquals("manifest", resolved { module.getVaultMigrationStatus(it) })
        val result = resolved<WritableMap> { module.migrateVaultManifest(it) }.toHashMap()
        // Only items are counted: one item was migrated, and its field is not included in the
        // count.
        assertEquals(1, result["migratedItemCount"])
        val manifestId = result["personalManifestId"] as String
        assertEquals("none", resolved { module.getVaultMigrationStatus(it) })
        // Running the migration again changes nothing. It reports migrated false and returns the
        // same personal manifest id.
        val again = resolved<WritableMap> { module.migrateVaultManifest(it) }.toHashMap()
        assertEquals(false, again["migrated"])
        assertEquals(manifestId, again["personalManifestId"])

        ok { module.clearEncryptionKeyFromMemory(it) }
        // Locking and reopening the vault proves that the migration was persisted, not just
        // applied in memory.
        module.openVault()
        val item = module.vaultStore.getAllItems().single()
        // The field moved with its item, so the username is still found under the new manifest.
        assertEquals(manifestId to "ada", item.manifestId to item.username)
        // Migration marks the vault dirty so that the moved rows are synced.
        assertEquals(true, module.vaultStore.getSyncState().isDirty)
    }
}
