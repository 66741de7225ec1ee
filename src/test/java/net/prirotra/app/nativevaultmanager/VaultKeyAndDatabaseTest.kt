package net.prirotra.app.nativevaultmanager

import android.hardware.biometrics.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.fragment.app.FragmentActivity
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import org.bouncycastle.crypto.generators.Argon2BytesGenerator
import org.bouncycastle.crypto.params.Argon2Parameters
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager

/** Jobs 8 and 9: the vault key, the lock and the vault database, through the module only. */
@RunWith(RobolectricTestRunner::class)
class VaultKeyAndDatabaseTest {
    private lateinit var module: NativeVaultManager
    private val itemId = UUID.randomUUID().toString()

    @Before
    fun setUp() {
        module = BridgeHost.freshModule()
    }

    private fun jwk(key: ByteArray = ByteArray(32).also(SecureRandom()::nextBytes)) =
        JSONObject().put("kty", "oct").put("k", Base64.getUrlEncoder().withoutPadding().encodeToString(key)).toString()

    private fun unlock(keyName: String) {
        resolved<Any?> { module.resolveVaultKey(keyName, it) }
        assertEquals(true, resolved { module.unlockVault(it) })
    }

    private fun names(): List<Any?> = resolved<WritableArray> {
        module.executeQuery("SELECT name FROM items WHERE manifest_id = ? ORDER BY name", ReadableArray.of("m1"), it)
    }.toArrayList().map { (it as WritableMap).toHashMap()["name"] }

    @Test
    fun sessionUnlockCommitRollbackAndRelock() {
        val cardKey = jwk()
        assertEquals(VaultKeyStorage.SESSION, resolved { module.openSessionWithUnlockKey(cardKey, false, it) })
        unlock(VaultKeyStorage.SESSION)
        assertEquals(true, resolved { module.isVaultUnlocked(it) })

        resolved<Any?> { module.beginTransaction(it) }
        val changed = resolved<Double> {
            module.executeUpdate("INSERT INTO items (id, manifest_id, name) VALUES (?, ?, ?)", ReadableArray.of(itemId, "m1", "Mail"), it)
        }
        assertEquals(1.0, changed, 0.0)
        resolved<Any?> { module.commitTransaction("createItem", it) }
        assertEquals(true, resolved { module.hasEncryptedDatabase(it) })

        resolved<Any?> { module.beginTransaction(it) }
        resolved<Any?> { module.executeUpdate("INSERT INTO items (id, manifest_id, name) VALUES ('x', 'm1', 'Gone')", ReadableArray.of(), it) }
        resolved<Any?> { module.rollbackTransaction(it) }
        assertEquals(listOf("Mail"), names())

        // A copy is recorded through the core and stored; an unknown item is refused.
        assertEquals(true, resolved { module.recordItemCopy(itemId, "login.password", it) })
        assertEquals("ITEM_NOT_FOUND", rejected { module.recordItemCopy(UUID.randomUUID().toString(), "login.password", it) })
        val uses = resolved<WritableArray> { module.executeQuery("SELECT action, device_id FROM item_usage", ReadableArray.of(), it) }
        assertEquals("Copy", (uses.toArrayList().single() as WritableMap).toHashMap()["action"])

        resolved<Any?> { module.clearVault(it) }
        assertEquals(false, resolved { module.isVaultUnlocked(it) })
        assertEquals("VAULT_LOCKED", rejected { module.executeQuery("SELECT 1", ReadableArray.of(), it) })

        // A new module (as after a restart of the JS side) opens the stored vault again.
        module = BridgeHost.module()
        unlock(VaultKeyStorage.SESSION)
        assertEquals(listOf("Mail"), names())
        assertEquals(1, resolved<WritableArray> { module.executeQuery("SELECT * FROM item_usage", ReadableArray.of(), it) }.size())

        // The key chain is open; another unlock key is refused by the core.
        val chain = resolved<WritableMap> { module.getAccountKeyChain(it) }.toHashMap()
        assertTrue(JSONObject(chain["accountPrivateKey"] as String).has("d"))
        assertEquals("UNLOCK_KEY_REJECTED", rejected { module.openSessionWithUnlockKey(jwk(), false, it) })

        resolved<Any?> { module.clearSession(it) }
        assertEquals("KEY_CHAIN_LOCKED", rejected { module.getAccountKeyChain(it) })
        assertEquals("VAULT_KEY_NOT_FOUND", rejected { module.resolveVaultKey(VaultKeyStorage.SESSION, it) })
        assertEquals("VAULT_KEY_NOT_LOADED", rejected { module.unlockVault(it) })
    }

    @Test
    fun biometricKeyNeedsThePrompt() {
        Shadow.extract<ShadowBiometricManager>(RuntimeEnvironment.getApplication().getSystemService(BiometricManager::class.java))
            .setCanAuthenticate(true)
        assertEquals(true, resolved { module.isKeystoreAvailable(it) })
        assertEquals(true, resolved { module.isBiometricsAvailableOnDevice(it) })
        assertEquals(false, resolved { module.isBiometricUnlockAvailable(it) })

        val cardKey = jwk()
        assertEquals(VaultKeyStorage.BIOMETRIC, resolved { module.openSessionWithUnlockKey(cardKey, true, it) })
        assertEquals(true, resolved { module.isBiometricUnlockAvailable(it) })
        resolved<Any?> { module.clearEncryptionKeyFromMemory(it) }
        assertEquals("VAULT_KEY_NOT_FOUND", rejected { module.resolveVaultKey(VaultKeyStorage.SESSION, it) })
        // No activity to show the prompt on.
        assertEquals("BIOMETRIC_UNAVAILABLE", rejected { module.resolveVaultKey(VaultKeyStorage.BIOMETRIC, it) })

        module.reactApplicationContext.currentActivity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        try {
            BiometricPrompt.userAnswer = BiometricPrompt.ANSWER_CANCEL
            assertEquals("USER_CANCELED", rejected { module.resolveVaultKey(VaultKeyStorage.BIOMETRIC, it) })
            assertFalse(module.vaultStore.vaultKey != null)
        } finally {
            BiometricPrompt.userAnswer = BiometricPrompt.ANSWER_SUCCESS
        }
        unlock(VaultKeyStorage.BIOMETRIC)
        assertEquals(true, resolved { module.isVaultUnlocked(it) })
    }

    @Test
    fun deriveKeyFromPasswordIsArgon2() {
        val salt = "0123456789abcdef".toByteArray()
        val derived = resolved<String> {
            module.deriveKeyFromPassword("correct horse", Base64.getEncoder().encodeToString(salt), "Argon2Id",
                """{"iterations":2,"memorySize":1024,"parallelism":2}""", it)
        }
        val expected = ByteArray(32)
        Argon2BytesGenerator().apply {
            init(Argon2Parameters.Builder(Argon2Parameters.ARGON2_id).withVersion(Argon2Parameters.ARGON2_VERSION_13)
                .withIterations(2).withMemoryAsKB(1024).withParallelism(2).withSalt(salt).build())
        }.generateBytes("correct horse".toByteArray(), expected)
        assertArrayEquals(expected, Base64.getDecoder().decode(derived))

        assertEquals("INVALID_KDF_PARAMETERS", rejected {
            module.deriveKeyFromPassword("pw", Base64.getEncoder().encodeToString(salt), "scrypt", """{"iterations":2,"memorySize":1024,"parallelism":1}""", it)
        })
        assertEquals("INVALID_KDF_PARAMETERS", rejected {
            module.deriveKeyFromPassword("pw", Base64.getEncoder().encodeToString("short".toByteArray()), "Argon2Id", """{"iterations":2,"memorySize":1024,"parallelism":1}""", it)
        })
    }
}
