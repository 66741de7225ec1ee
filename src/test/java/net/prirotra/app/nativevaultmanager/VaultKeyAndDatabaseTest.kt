/*
 * Robolectric tests of vault key handling and database access through the native module. The first
 * test follows a session unlock key through login, unlock, transactions, usage logging, relocking,
 * reopening in a new instance, clearing the vault and clearing the session. Each step depends on
 * the state left by the step before it. The second test covers unlock keys stored behind the
 * biometric prompt, driven by a scripted prompt answer and a current activity. The third checks
 * password derivation against an Argon2id reference from BouncyCastle.
 */
package net.prirotra.app.nativevaultmanager

import android.hardware.biometrics.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.fragment.app.FragmentActivity
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import java.util.Base64
import java.util.UUID
import org.bouncycastle.crypto.generators.Argon2BytesGenerator
import org.bouncycastle.crypto.params.Argon2Parameters
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import stubs.server.ApiServer

@RunWith(RobolectricTestRunner::class)
class VaultKeyAndDatabaseTest {
    private var module = BridgeHost.freshModule()
    private val itemId = UUID.randomUUID().toString()

    /**
     * Returns the names of manifest "m1" items, sorted by name, so the assertions do not depend on
     * insertion order.
     */
    private fun names(): List<Any?> = resolved<WritableArray> {
        module.executeQuery("SELECT name FROM items WHERE manifest_id = ? ORDER BY name", ReadableArray.of("m1"), it)
    }.toArrayList().map { (it as WritableMap).toHashMap()["name"] }

    @Test
    fun sessionUnlockCommitRollbackAndRelock() {
        val cardKey = jwk(ByteArray(32) { 3 })
        // Opening a session needs the key chain that sign-in provides, so it fails before logIn.
        assertEquals("NO_KEY_CHAIN", rejected { module.openSessionWithUnlockKey(cardKey, false, it) })
        ApiServer().use { module.logIn(it) }
        // When biometrics are not requested, the unlock key is stored for the session, and the
        // call resolves with that storage kind.
        assertEquals(VaultKeyStorage.SESSION, resolved { module.openSessionWithUnlockKey(cardKey, false, it) })
        module.unlock()
        assertEquals(true, resolved { module.isVaultUnlocked(it) })

        ok { module.beginTransaction(it) }
        // executeUpdate resolves with the number of affected rows as a Double, here 1.0 for one
        // insert.
        assertEquals(1.0, resolved<Double> { module.executeUpdate("INSERT INTO items (id, manifest_id, name) VALUES (?, ?, ?)", ReadableArray.of(itemId, "m1", "Mail"), it) }, 0.0)
        ok { module.commitTransaction("createItem", it) }
        assertEquals(true, resolved { module.hasEncryptedDatabase(it) })

        ok { module.beginTransaction(it) }
        ok { module.executeUpdate("INSERT INTO items (id, manifest_id, name) VALUES ('x', 'm1', 'Gone')", ReadableArray.of(), it) }
        // The rollback discards the "Gone" row, so only "Mail" remains in m1.
        ok { module.rollbackTransaction(it) }
        assertEquals(listOf("Mail"), names())

        // The id is passed in uppercase and still matches, so item ids are compared without regard
        // to case.
        assertEquals(true, resolved { module.recordItemCopy(itemId.uppercase(), "login.password", it) })
        assertEquals("ITEM_NOT_FOUND", rejected { module.recordItemCopy(UUID.randomUUID().toString(), "login.password", it) })
        val uses = resolved<WritableArray> { module.executeQuery("SELECT action, device_id FROM item_usage", ReadableArray.of(), it) }
        // Exactly one usage row exists, with action "Copy". The rejected call for an unknown item
        // wrote none.
        assertEquals("Copy", (uses.toArrayList().single() as WritableMap).toHashMap()["action"])

        ok { module.clearEncryptionKeyFromMemory(it) }
        assertEquals(false, resolved { module.isVaultUnlocked(it) })
        // With the key cleared from memory, queries are refused with VAULT_LOCKED rather than run.
        assertEquals("VAULT_LOCKED", rejected { module.executeQuery("SELECT 1", ReadableArray.of(), it) })

        // A new instance reopens the vault, showing that the committed item and its usage row were
        // written to the encrypted database.
        module = BridgeHost.module()
        module.openVault()
        assertEquals(listOf("Mail"), names())
        assertEquals(1, resolved<WritableArray> { module.executeQuery("SELECT * FROM item_usage", ReadableArray.of(), it) }.size())

        val chain = resolved<WritableMap> { module.getAccountKeyChain(it) }.toHashMap()
        // The key chain's private key is a JWK that carries the private "d" member.
        assertTrue(JSONObject(chain["accountPrivateKey"] as String).has("d"))
        // A different unlock key, 32 bytes of 2, is refused.
        assertEquals("UNLOCK_KEY_REJECTED", rejected { module.openSessionWithUnlockKey(jwk(ByteArray(32) { 2 }), false, it) })

        // After clearVault there is no encrypted database. A new unlock starts an empty vault
        // whose sync state is not dirty.
        ok { module.clearVault(it) }
        module = BridgeHost.module()
        assertEquals(false, resolved { module.hasEncryptedDatabase(it) })
        module.unlock()
        assertEquals(listOf<Any?>(), names())
        assertEquals(false, resolved<WritableMap> { module.getSyncState(it) }.toHashMap()["isDirty"])

        // After clearSession nothing is left to unlock with: the key chain is locked, no session
        // key is found, and unlockVault has no key loaded.
        ok { module.clearSession(it) }
        assertEquals("KEY_CHAIN_LOCKED", rejected { module.getAccountKeyChain(it) })
        assertEquals("VAULT_KEY_NOT_FOUND", rejected { module.resolveVaultKey(VaultKeyStorage.SESSION, it) })
        assertEquals("VAULT_KEY_NOT_LOADED", rejected { module.unlockVault(it) })
    }

    @Test
    fun biometricKeyNeedsThePrompt() {
        // The shadow makes the device report that it can authenticate, so biometrics count as
        // available before any key is stored.
        Shadow.extract<ShadowBiometricManager>(RuntimeEnvironment.getApplication().getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        assertEquals(true, resolved { module.isKeystoreAvailable(it) })
        assertEquals(true, resolved { module.isBiometricsAvailableOnDevice(it) })
        // Biometric unlock stays unavailable until an unlock key has been stored behind the
        // prompt.
        assertEquals(false, resolved { module.isBiometricUnlockAvailable(it) })

        val cardKey = jwk(ByteArray(32) { 3 })
        ApiServer().use { module.logIn(it) }
        // No current activity is set yet, so the prompt cannot be shown, and the request fails
        // with BIOMETRIC_UNAVAILABLE.
        assertEquals("BIOMETRIC_UNAVAILABLE", rejected { module.openSessionWithUnlockKey(cardKey, true, it) })
        val context = module.reactApplicationContext
        context.currentActivity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        try {
            BiometricPrompt.userAnswer = BiometricPrompt.ANSWER_CANCEL
            assertEquals("USER_CANCELED", rejected { module.openSessionWithUnlockKey(cardKey, true, it) })
            // A canceled prompt stores the key nowhere, not even for the session.
            assertEquals("VAULT_KEY_NOT_FOUND", rejected { module.resolveVaultKey(VaultKeyStorage.SESSION, it) })
            assertEquals(false, resolved { module.isBiometricUnlockAvailable(it) })
            BiometricPrompt.userAnswer = BiometricPrompt.ANSWER_SUCCESS
            assertEquals(VaultKeyStorage.BIOMETRIC, resolved { module.openSessionWithUnlockKey(cardKey, true, it) })
            assertEquals(true, resolved { module.isBiometricUnlockAvailable(it) })

            ok { module.clearEncryptionKeyFromMemory(it) }
            // Clearing memory also drops the session copy, so the key can only be resolved through
            // the biometric prompt now.
            assertEquals("VAULT_KEY_NOT_FOUND", rejected { module.resolveVaultKey(VaultKeyStorage.SESSION, it) })
            BiometricPrompt.userAnswer = BiometricPrompt.ANSWER_CANCEL
            assertEquals("USER_CANCELED", rejected { module.resolveVaultKey(VaultKeyStorage.BIOMETRIC, it) })
            // Canceling the prompt at this point leaves the store with no vault key.
            assertNull(module.vaultStore.vaultKey)
        } finally {
            // The answer is reset to success even when an assertion fails, so later code sees a
            // successful prompt.
            BiometricPrompt.userAnswer = BiometricPrompt.ANSWER_SUCCESS
        }
        module.unlock(VaultKeyStorage.BIOMETRIC)
        // Without a current activity, a stored biometric key still cannot be resolved, because the
        // prompt cannot be shown.
        context.currentActivity = null
        ok { module.clearEncryptionKeyFromMemory(it) }
        assertEquals("BIOMETRIC_UNAVAILABLE", rejected { module.resolveVaultKey(VaultKeyStorage.BIOMETRIC, it) })
    }

    @Test
    fun deriveKeyFromPasswordIsArgon2() {
        // The salt is passed as Base64 of the given text. The parameters are 2 iterations, 1024
        // KiB of memory and a parallelism of 2, matching the reference computed below.
        fun derive(salt: String, type: String) = call {
            module.deriveKeyFromPassword("correct horse", Base64.getEncoder().encodeToString(salt.toByteArray()), type, """{"iterations":2,"memorySize":1024,"parallelism":2}""", it)
        }
        val expected = ByteArray(32)
        // The reference is BouncyCastle Argon2id, version 1.3, with the same password, salt and
        // parameters, producing a 32-byte output.
        Argon2BytesGenerator().apply {
            init(Argon2Parameters.Builder(Argon2Parameters.ARGON2_id).withVersion(Argon2Parameters.ARGON2_VERSION_13)
                .withIterations(2).withMemoryAsKB(1024).withParallelism(2).withSalt("0123456789abcdef".toByteArray()).build())
        }.generateBytes("correct horse".toByteArray(), expected)
        assertArrayEquals(expected, Base64.getDecoder().decode(derive("0123456789abcdef", "Argon2Id").value as String))
        // Only Argon2Id is accepted, so "scrypt" is rejected.
        assertEquals("INVALID_KDF_PARAMETERS", derive("0123456789abcdef", "scrypt").code)
        // A 5-byte salt is rejected, while the 16-byte salt above is accepted.
        assertEquals("INVALID_KDF_PARAMETERS", derive("short", "Argon2Id").code)
    }
}
