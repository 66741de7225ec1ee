package net.prirotra.app.nativevaultmanager

import android.content.Intent
import android.provider.Settings
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import java.util.Base64
import java.util.UUID
import net.prirotra.app.utils.AppSigners
import net.prirotra.app.utils.TrustedAppStore
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Jobs 11, 12 and 13: migration, settings and autofill through the module. */
@RunWith(RobolectricTestRunner::class)
class SettingsAutofillMigrationTest {
    private var module = BridgeHost.freshModule()

    @Test
    fun settingsReadBackAlsoFromANewModuleAndDefaultWhenUnset() {
        assertNull(resolved { module.getUsername(it) })
        assertEquals(300_000.0, resolved<Any?> { module.getAutoLockTimeout(it) })
        assertEquals(listOf("password"), resolved<WritableArray> { module.getAuthMethods(it) }.toArrayList())
        assertEquals(true, resolved { module.getAutofillCopyTotpOnFill(it) })
        assertEquals(false, resolved { module.getAutofillShowSearchText(it) })
        assertEquals(false, resolved { module.getBlockScreenshots(it) })
        assertNull(resolved { module.getVaultMetadata(it) })

        resolved<Any?> { module.setUsername("ada@example.com", it) }
        resolved<Any?> { module.setAutoLockTimeout(60_000.0, it) }
        resolved<Any?> { module.setScreenCaptureProtection(true, it) }
        resolved<Any?> { module.setBlockScreenshots(true, it) }
        resolved<Any?> { module.storeMetadata("""{"vaultRevision":3}""", it) }
        resolved<Any?> { module.storeUnlockKeyDerivationParams("""{"iterations":3}""", it) }
        resolved<Any?> { module.setAuthMethods(ReadableArray.of("password", "faceid"), it) }
        resolved<Any?> { module.setAutofillCopyTotpOnFill(false, it) }
        resolved<Any?> { module.setAutofillShowSearchText(true, it) }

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

        resolved<Any?> { module.clearUsername(it) }
        assertNull(resolved { module.getUsername(it) })
    }

    @Test
    fun trustedAppsAndAutofillSettingsPage() {
        val context = RuntimeEnvironment.getApplication()
        TrustedAppStore.trust(context, "com.example.browser", AppSigners(listOf("AA"), hasMultipleSigners = false), "Browser")
        val listed = JSONArray(resolved<String> { module.getAutofillTrustedApps(it) })
        assertEquals("com.example.browser", listed.getJSONObject(0).getString("packageName"))
        resolved<Any?> { module.removeAutofillTrustedApp("com.example.browser", it) }
        assertEquals(0, JSONArray(resolved<String> { module.getAutofillTrustedApps(it) }).length())

        resolved<Any?> { module.openAutofillSettingsPage(it) }
        val started: Intent = shadowOf(context).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE, started.action)
        assertEquals("package:${context.packageName}", started.dataString)
    }

    @Test
    fun manifestMigrationMovesLegacyRowsIntoThePersonalManifest() {
        assertEquals("VAULT_LOCKED", rejected { module.getVaultMigrationStatus(it) })
        val key = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32) { it.toByte() })
        resolved<Any?> { module.openSessionWithUnlockKey(JSONObject().put("kty", "oct").put("k", key).toString(), false, it) }
        resolved<Any?> { module.resolveVaultKey(VaultKeyStorage.SESSION, it) }
        resolved<Any?> { module.unlockVault(it) }
        val legacy = UUID.randomUUID().toString()
        resolved<Any?> { module.executeUpdate("INSERT INTO items (id, manifest_id, name) VALUES (?, '', 'Old')", ReadableArray.of(legacy), it) }
        resolved<Any?> {
            module.executeUpdate("INSERT INTO fields (item_id, manifest_id, field_key, value) VALUES (?, '', 'login.username', 'ada')", ReadableArray.of(legacy), it)
        }

        assertEquals("manifest", resolved { module.getVaultMigrationStatus(it) })
        val result = resolved<WritableMap> { module.migrateVaultManifest(it) }.toHashMap()
        assertEquals(1, result["migratedItemCount"])
        val manifestId = result["personalManifestId"] as String
        assertEquals("none", resolved { module.getVaultMigrationStatus(it) })
        val again = resolved<WritableMap> { module.migrateVaultManifest(it) }.toHashMap()
        assertEquals(false, again["migrated"])
        assertEquals(manifestId, again["personalManifestId"])

        // The migrated vault was stored: after a relock its item and field sit in the personal manifest.
        resolved<Any?> { module.clearVault(it) }
        resolved<Any?> { module.resolveVaultKey(VaultKeyStorage.SESSION, it) }
        resolved<Any?> { module.unlockVault(it) }
        val item = module.vaultStore.getAllItems().single()
        assertEquals(manifestId to "ada", item.manifestId to item.username)
        assertEquals(true, module.vaultStore.getSyncState().isDirty)
    }
}
