package net.prirotra.app.nativevaultmanager

import android.content.Context
import android.os.Looper
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.keystore.AndroidKeyStoreProvider
import stubs.server.ApiServer
import uniffi.prirotra_core.createAccountKeyHierarchyJson
import uniffi.prirotra_core.srpDerivePrivateKey
import uniffi.prirotra_core.srpDeriveVerifier
import uniffi.prirotra_core.srpGenerateSalt

/** The JS side's promise: what the module answered. */
class TestPromise : Promise {
    var done = false
    var value: Any? = null
    var code: String? = null
    var message: String? = null

    override fun resolve(value: Any?) = finish { this.value = value }

    override fun reject(code: String?, message: String?) = reject(code, message, null)

    override fun reject(code: String?, message: String?, throwable: Throwable?) = finish {
        this.code = code
        this.message = message
    }

    private fun finish(block: () -> Unit) {
        check(!done) { "promise settled twice" }
        block()
        done = true
    }
}

/** React Native's part: the host installs the device stand-ins and creates the module through its package. */
object BridgeHost {
    val context: ReactApplicationContext get() = ReactApplicationContext(RuntimeEnvironment.getApplication())

    /** A module for a fresh app: no vault store or keys of an earlier test. */
    fun freshModule(): NativeVaultManager {
        AndroidKeyStoreProvider.install()
        VaultKeyStorage(context).clearMemory()
        return module()
    }

    /** The module of the app on [device] (another device: its own files and settings). */
    fun module(device: Context = RuntimeEnvironment.getApplication()): NativeVaultManager =
        NativeVaultManagerPackage().createNativeModules(ReactApplicationContext(device)).single() as NativeVaultManager
}

/** Runs the main looper until [until] holds. */
fun settle(until: () -> Boolean) {
    repeat(2000) {
        shadowOf(Looper.getMainLooper()).idle()
        if (until()) return
        Thread.sleep(5)
    }
    fail("no answer")
}

/** Calls a bridge method as JS would and waits for the answer. */
fun call(block: (Promise) -> Unit): TestPromise = TestPromise().also {
    block(it)
    settle { it.done }
}

/** The resolved value; fails on a reject. */
@Suppress("UNCHECKED_CAST")
fun <T> resolved(block: (Promise) -> Unit): T = call(block).let {
    assertEquals("rejected", null, it.code)
    it.value as T
}

fun ok(block: (Promise) -> Unit) {
    resolved<Any?>(block)
}

fun rejected(block: (Promise) -> Unit): String? = call(block).code

/** The host's part: [user]'s account as the server knows it after registration, with the SRP verifier of [passwordHash] and the key hierarchy of [unlockKey]. */
fun ApiServer.registerAccount(user: String, passwordHash: String, personalManifestId: String, unlockKey: ByteArray) = srpGenerateSalt().let { salt ->
    val data = JSONObject().put("personalManifestId", personalManifestId).put("keyHierarchy", JSONObject(createAccountKeyHierarchyJson(unlockKey)))
    logins.register(user, salt, srpDeriveVerifier(srpDerivePrivateKey(salt, user, passwordHash)), data)
}

/** The JS side's login on [server] with the hex of [key] as password hash; unless [registered], the host registers the account first. */
fun NativeVaultManager.logIn(server: ApiServer, key: ByteArray = ByteArray(32) { 3 }, user: String = "alice", registered: Boolean = false) {
    val hash = key.joinToString("") { "%02x".format(it) }
    if (!registered) server.registerAccount(user, hash, "personal", key)
    ok { setApiUrl(server.apiUrl, it) }
    ok { setUsername(user, it) }
    ok { authenticateUser(hash, null, null, null, 30.0, it) }
}

fun jwk(key: ByteArray): String = JSONObject().put("kty", "oct").put("k", Base64.getUrlEncoder().withoutPadding().encodeToString(key)).toString()

/** Opens a session with the unlock key [key] and unlocks the vault with it, as the JS side does after login. */
fun NativeVaultManager.openVault(key: ByteArray = ByteArray(32) { 3 }) {
    ok { openSessionWithUnlockKey(jwk(key), false, it) }
    unlock()
}

fun NativeVaultManager.unlock(keyName: String = VaultKeyStorage.SESSION) {
    ok { resolveVaultKey(keyName, it) }
    assertEquals(true, resolved { unlockVault(it) })
}
