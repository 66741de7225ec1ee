package net.prirotra.app.nativevaultmanager

import android.app.Application
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import java.util.Base64
import java.util.UUID
import org.json.JSONObject
import stubs.keystore.AndroidKeyStoreProvider
import stubs.server.ApiServer
import uniffi.prirotra_core.srpDerivePrivateKey
import uniffi.prirotra_core.srpDeriveVerifier
import uniffi.prirotra_core.srpGenerateSalt

/**
 * The start's part for the bridge module, played as React Native and the JS side would: the module
 * is created through its package, logs in on the server stand-in, sets a vault up with one login
 * and unlocks it, then syncs. Each call's answer is printed.
 */
object BridgeStart {
    private const val USERNAME = "demo@example.com"
    private const val PASSWORD = "correct horse battery staple"

    /** Runs the steps against [server]; returns the module and the id of the login item it saved. */
    fun run(app: Application, server: ApiServer): Pair<NativeVaultManager, String> {
        AndroidKeyStoreProvider.install()
        val module = NativeVaultManagerPackage().createNativeModules(ReactApplicationContext(app)).single() as NativeVaultManager
        call("setApiUrl") { module.setApiUrl(server.apiUrl, it) }
        call("setUsername") { module.setUsername(USERNAME, it) }

        // The JS side derives the key from the master password; its hex is the SRP password hash.
        val kdfSalt = Base64.getEncoder().encodeToString(USERNAME.toByteArray())
        val key = Base64.getDecoder().decode(
            call("deriveKeyFromPassword") {
                module.deriveKeyFromPassword(PASSWORD, kdfSalt, "Argon2Id", """{"iterations":2,"memorySize":19456,"parallelism":1}""", it)
            } as String,
        )
        val passwordHash = key.joinToString("") { "%02x".format(it) }

        // The host's part: the account as the server knows it after registration.
        val srpSalt = srpGenerateSalt()
        server.logins.register(
            USERNAME, srpSalt, srpDeriveVerifier(srpDerivePrivateKey(srpSalt, USERNAME, passwordHash)),
            JSONObject().put("personalManifestId", UUID.randomUUID().toString()),
        )

        call("authenticateUser") { module.authenticateUser(passwordHash, null, null, null, 30.0, it) }
        val jwk = JSONObject().put("kty", "oct").put("k", Base64.getUrlEncoder().withoutPadding().encodeToString(key)).toString()
        val keyName = call("openSessionWithUnlockKey") { module.openSessionWithUnlockKey(jwk, false, it) } as String
        call("resolveVaultKey") { module.resolveVaultKey(keyName, it) }
        call("unlockVault") { module.unlockVault(it) }

        val manifestId = call("getPersonalManifestId") { module.getPersonalManifestId(it) } as String
        val itemId = UUID.randomUUID().toString()
        call("beginTransaction") { module.beginTransaction(it) }
        call("executeUpdate") {
            module.executeUpdate("INSERT INTO items (id, manifest_id, name) VALUES (?, ?, ?)", ReadableArray.of(itemId, manifestId, "Example"), it)
        }
        for ((field, value) in listOf("login.username" to "ada", "login.password" to "s3cret!", "login.url" to "https://example.com")) {
            call("executeUpdate") {
                module.executeUpdate(
                    "INSERT INTO fields (item_id, manifest_id, field_key, value) VALUES (?, ?, ?, ?)",
                    ReadableArray.of(itemId, manifestId, field, value), it,
                )
            }
        }
        call("commitTransaction") { module.commitTransaction("createItem", it) }
        call("syncVaultWithServer") { module.syncVaultWithServer(it) }
        call("checkSyncStatus") { module.checkSyncStatus(it) }
        return module to itemId
    }

    /** Calls a bridge method, prints its answer and returns the resolved value. */
    private fun call(name: String, block: (Promise) -> Unit): Any? {
        var answer: Any? = null
        block(object : Promise {
            override fun resolve(value: Any?) {
                answer = value
                println("$name -> $value")
            }

            override fun reject(code: String?, message: String?) = reject(code, message, null)

            override fun reject(code: String?, message: String?, throwable: Throwable?) {
                println("$name rejected: $code $message")
            }
        })
        return answer
    }
}
