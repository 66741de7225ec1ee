package net.prirotra.app.nativevaultmanager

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

    fun module(): NativeVaultManager = NativeVaultManagerPackage().createNativeModules(context).single() as NativeVaultManager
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

/** The host's part: [user]'s account as the server knows it after registration, with the SRP verifier of [passwordHash]. */
fun ApiServer.registerAccount(user: String, passwordHash: String, personalManifestId: String) = srpGenerateSalt().let { salt ->
    logins.register(user, salt, srpDeriveVerifier(srpDerivePrivateKey(salt, user, passwordHash)), JSONObject().put("personalManifestId", personalManifestId))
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
