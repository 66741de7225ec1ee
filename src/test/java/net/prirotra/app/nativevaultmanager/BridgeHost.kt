package net.prirotra.app.nativevaultmanager

import android.os.Looper
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import net.prirotra.app.vaultstore.VaultStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.keystore.AndroidKeyStoreProvider

/** The JS side's promise: what the module answered. */
class TestPromise : Promise {
    var done = false
    var value: Any? = null
    var code: String? = null

    override fun resolve(value: Any?) = finish { this.value = value }

    override fun reject(code: String?, message: String?) = reject(code, message, null)

    override fun reject(code: String?, message: String?, throwable: Throwable?) = finish { this.code = code }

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
        VaultStore::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        VaultKeyStorage(context).clearMemory()
        return module()
    }

    fun module(): NativeVaultManager = NativeVaultManagerPackage().createNativeModules(context).single() as NativeVaultManager
}

/** Calls a bridge method as JS would and waits for the answer. */
fun call(block: (Promise) -> Unit): TestPromise = TestPromise().also {
    block(it)
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue("promise not settled", it.done)
}

/** The resolved value; fails on a reject. */
@Suppress("UNCHECKED_CAST")
fun <T> resolved(block: (Promise) -> Unit): T = call(block).let {
    assertEquals("rejected", null, it.code)
    it.value as T
}

fun rejected(block: (Promise) -> Unit): String? = call(block).code
