package net.prirotra.app.nativevaultmanager

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableArray
import java.util.Base64
import java.util.UUID
import stubs.keystore.AndroidKeyStoreProvider
import stubs.server.ApiServer

/**
 * The start's part for the bridge module, played as React Native and the JS side would: the module
 * is created through its package, logs in on the server stand-in, sets a vault up with one login
 * and unlocks it, then syncs. Each call's answer is printed.
 */
object BridgeStart {
    private const val USERNAME = "demo@example.com"
    private const val PASSWORD = "correct horse battery staple"

    /** Runs the steps against [server]; returns the id of the login item it saved and its manifest id. */
    fun run(server: ApiServer): Pair<String, String> {
        AndroidKeyStoreProvider.install()
        val module = BridgeHost.module()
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

        server.registerAccount(USERNAME, passwordHash, UUID.randomUUID().toString(), key)

        call("authenticateUser") { module.authenticateUser(passwordHash, null, null, null, 30.0, it) }
        val keyName = call("openSessionWithUnlockKey") { module.openSessionWithUnlockKey(jwk(key), false, it) } as String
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
        return itemId to manifestId
    }

    /** Calls a bridge method as JS would, prints its answer and returns the resolved value. */
    private fun call(name: String, block: (Promise) -> Unit): Any? = call(block).run {
        println(if (code == null) "$name -> $value" else "$name rejected: $code $message")
        value
    }
}
