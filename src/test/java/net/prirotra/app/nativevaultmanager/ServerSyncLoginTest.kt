/*
 * Robolectric tests of the native vault module against a local ApiServer, in two scenarios. The
 * first signs in, reads server details, uploads a vault, receives a second device's change, pauses
 * sync and finally goes offline, all on one module whose settings and tokens carry from step to
 * step. The second checks that custom proxy headers reach the server, that requests follow the API
 * URL, and that client URL and offline mode persist into a new module instance. The steps depend
 * on running in order.
 */
package net.prirotra.app.nativevaultmanager

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import java.util.UUID
import net.prirotra.app.vaultstore.OtherDevice
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.server.ApiServer

@RunWith(RobolectricTestRunner::class)
class ServerSyncLoginTest {
    private val module = BridgeHost.freshModule()
    private val server = ApiServer()
    /**
     * Both sides of the account come from this one key: 32 bytes of 3. The password hash is its
     * lowercase hex, "03" repeated 32 times, 64 characters in all.
     */
    private val key = ByteArray(32) { 3 }
    private val passwordHash = key.joinToString("") { "%02x".format(it) }

    @After
    fun tearDown() = server.close()

    private fun login(hash: String) = call { module.authenticateUser(hash, null, null, null, 30.0, it) }

    private fun status() = resolved<WritableMap> { module.checkSyncStatus(it) }.toHashMap()

    @Test
    fun loginSyncAndStatus() {
        server.registerAccount("ada", passwordHash, "pm-1", key)
        ok { module.setApiUrl(server.apiUrl, it) }
        ok { module.setUsername("ada", it) }
        // Prefixing "00" makes a different hash, so sign-in must fail. The next assertion checks
        // that a failed attempt stores no access token.
        assertEquals("AUTHENTICATION_FAILED", login("00$passwordHash").code)
        assertNull(resolved { module.getAccessToken(it) })
        // A null code means the call resolved, so the sign-in succeeded.
        assertEquals(null, login(passwordHash).code)
        assertNotNull(resolved { module.getAccessToken(it) })
        assertEquals("pm-1", resolved { module.getPersonalManifestId(it) })
        assertEquals("0.31.0", resolved { module.getServerVersion(it) })
        // getServerVersion returns whatever the server reports at that moment, not a value cached
        // from sign-in.
        server.serverVersion = "0.30.0"
        assertEquals("0.30.0", resolved { module.getServerVersion(it) })
        // Version 0.30.0 is reported as unsupported. The next line restores 0.31.0 so that the
        // syncs below are not refused.
        resolved<WritableMap> { module.getCapabilities(it) }.toHashMap().let { assertEquals("0.30.0" to false, it["serverVersion"] to it["serverSupported"]) }
        server.serverVersion = "0.31.0"

        module.openVault()
        ok { module.executeUpdate("INSERT INTO items (id, manifest_id, name) VALUES (?, 'pm-1', 'Mail')", ReadableArray.of(UUID.randomUUID().toString()), it) }
        // After this call the sync state must be dirty, and the sync that follows must upload
        // rather than download.
        ok { module.persistAndMarkDirty("createItem", it) }
        assertEquals(true, resolved<WritableMap> { module.getSyncState(it) }.toHashMap()["isDirty"])
        assertEquals(true, resolved<WritableMap> { module.syncVaultWithServer(it) }.toHashMap()["uploaded"])
        assertEquals(false, status()["hasNewerVault"])

        // OtherDevice gives this second module its own files directory and prefixed shared
        // preferences, so it shares nothing with the first module but the server account.
        val device = BridgeHost.module(OtherDevice(RuntimeEnvironment.getApplication()))
        device.logIn(server, key, "ada", registered = true)
        device.openVault(key)
        ok { device.syncVaultWithServer(it) }
        assertEquals(listOf("Mail"), device.vaultStore.getAllItems().map { it.name })
        ok { device.executeUpdate("INSERT INTO items (id, manifest_id, name) VALUES (?, 'pm-1', 'Bank')", ReadableArray.of(UUID.randomUUID().toString()), it) }
        ok { device.persistAndMarkDirty("createItem", it) }
        ok { device.syncVaultWithServer(it) }
        // Once the other device has uploaded, the first module's status sees a newer server vault,
        // and its next sync downloads that vault.
        assertEquals(true, status()["hasNewerVault"])
        assertEquals(true, resolved<WritableMap> { module.syncVaultWithServer(it) }.toHashMap()["downloaded"])
        // The names are sorted because the order in which items come back is not asserted, and
        // mapNotNull drops items that have no name.
        assertEquals(listOf("Bank", "Mail"), module.vaultStore.getAllItems().mapNotNull { it.name }.sorted())

        ok { module.setVaultSyncHold("import", it) }
        // While a hold is set, sync is rejected with SYNC_ON_HOLD.
        assertEquals("SYNC_ON_HOLD", rejected { module.syncVaultWithServer(it) })
        ok { module.setVaultSyncHold(null, it) }
        val events = resolved<WritableArray> { module.getVaultSyncLogs(it) }.toArrayList().map { (it as WritableMap).toHashMap()["event"] }
        // The expected log is: the upload, two status checks, the download, then setting and
        // clearing the hold. The rejected sync during the hold adds no entry.
        assertEquals(listOf("sync", "status", "status", "sync", "hold", "hold"), events)

        ok { module.revokeTokens(it) }
        // With the tokens revoked, the status check fails and asks for a logout instead of
        // reporting sync state.
        status().let { assertEquals(true to false, it["requiresLogout"] to it["success"]) }

        ok { module.persistAndMarkDirty("edit", it) }
        server.close()
        // Once the server is closed, status reports offline, and the local edit made just before
        // is still counted as unsynced.
        status().let { assertEquals(true to true, it["isOffline"] to it["hasDirtyChanges"]) }
    }

    @Test
    fun requestsCarryProxyHeadersAndFollowTheApiUrl() {
        // The route echoes the X-Proxy-Auth request header back in the body, so the assertion
        // below can see what the module sent.
        server.routes["GET v1/Echo"] = { ApiServer.Reply(200, JSONObject().put("proxy", it.headers.getFirst("X-Proxy-Auth"))) }
        ok { module.setApiUrl(server.apiUrl, it) }
        assertEquals("{}", resolved { module.getCustomProxyHeaders(it) })
        ok { module.setCustomProxyHeaders("""{"X-Proxy-Auth":"s3cret"}""", it) }
        // An invalid value is rejected without clearing the headers stored on the line before,
        // which the echo still returns.
        assertEquals("INVALID_HEADERS", rejected { module.setCustomProxyHeaders("not json", it) })
        val answer = resolved<WritableMap> { module.executeWebApiRequest("GET", "v1/Echo", null, "application/json", false, it) }.toHashMap()
        assertEquals(200, answer["statusCode"])
        assertEquals("s3cret", JSONObject(answer["body"] as String).getString("proxy"))

        ApiServer().use { second ->
            second.routes["GET v1/Echo"] = { ApiServer.Reply(418, "second") }
            // Switching to a second server is checked by its 418 reply: requests go to the current
            // API URL, not the one set first.
            ok { module.setApiUrl(second.apiUrl, it) }
            assertEquals(second.apiUrl, resolved { module.getApiUrl(it) })
            assertEquals(418, resolved<WritableMap> { module.executeWebApiRequest("GET", "v1/Echo", null, "application/json", true, it) }.toHashMap()["statusCode"])
        }

        assertEquals("https://app.prirotra.com", resolved { module.getClientUrl(it) })
        ok { module.setClientUrl("https://vault.example", it) }
        ok { module.setOfflineMode(true, it) }
        // A new module instance has to read the client URL and offline mode back from persisted
        // settings.
        val again = BridgeHost.module()
        assertEquals("https://vault.example", resolved { again.getClientUrl(it) })
        assertEquals(true, resolved { again.getOfflineMode(it) })
        assertEquals(false, resolved<WritableMap> { again.getCapabilities(it) }.toHashMap()["serverSupported"])
    }
}
