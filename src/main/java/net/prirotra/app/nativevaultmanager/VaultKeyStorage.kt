package net.prirotra.app.nativevaultmanager

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import uniffi.prirotra_core.KeyChainKeys

/**
 * The vault keys the app keeps by name, for resolveVaultKey to load into the vault store.
 *
 * A key stored with persist = false stays in memory for this run of the app. A persisted one
 * (persist = true, for biometric unlock) is encrypted under an AES key of the Android keystore and
 * kept in SharedPreferences; resolveVaultKey reads it back with the cipher of [persistedCipher]
 * only after the biometric prompt succeeded.
 */
class VaultKeyStorage(context: Context) {
    companion object {
        /** The key of the open session (unlock key, PIN or password); memory only. */
        const val SESSION = "session"

        /** The key kept under the Android keystore for biometric unlock. */
        const val BIOMETRIC = "biometric"

        private const val PREFS_NAME = "PriroTraVaultKeys"
        private const val KEYSTORE = "AndroidKeyStore"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"

        private val memory = ConcurrentHashMap<String, ByteArray>()

        /** The key chain that openSessionWithUnlockKey opened, while the session lasts. */
        @Volatile
        var keyChain: KeyChainKeys? = null
    }

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** Keeps [key] under [name]; with [persist], encrypted under the Android keystore. */
    fun store(name: String, key: ByteArray, persist: Boolean = false) {
        if (!persist) {
            memory[name] = key.copyOf()
            return
        }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, keystoreKey(name, create = true))
        prefs.edit()
            .putString(name, Base64.encodeToString(cipher.iv + cipher.doFinal(key), Base64.NO_WRAP))
            .apply()
    }

    /** The in-memory key stored under [name], or null. */
    fun load(name: String): ByteArray? = memory[name]?.copyOf()

    /** True if a key is persisted under [name] (it needs the biometric prompt to be read). */
    fun isPersisted(name: String): Boolean = prefs.contains(name)

    /** A cipher ready to decrypt the key persisted under [name], for the biometric prompt; null if none. */
    fun persistedCipher(name: String): Cipher? {
        val blob = prefs.getString(name, null)?.let { Base64.decode(it, Base64.NO_WRAP) } ?: return null
        val keystoreKey = keystoreKey(name, create = false) ?: return null
        return Cipher.getInstance(TRANSFORMATION).apply {
            init(Cipher.DECRYPT_MODE, keystoreKey, GCMParameterSpec(128, blob, 0, 12))
        }
    }

    /** The key persisted under [name], decrypted with the [cipher] the biometric prompt unlocked. */
    fun loadPersisted(name: String, cipher: Cipher): ByteArray {
        val blob = Base64.decode(prefs.getString(name, null), Base64.NO_WRAP)
        return cipher.doFinal(blob, 12, blob.size - 12)
    }

    /** Drops the keys kept in memory and the open key chain. */
    fun clearMemory() {
        memory.clear()
        keyChain = null
    }

    /** Drops every key: the ones in memory, the persisted ones and their keystore keys. */
    fun clear() {
        clearMemory()
        val keyStore = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        prefs.all.keys.forEach { keyStore.deleteEntry(alias(it)) }
        prefs.edit().clear().apply()
    }

    private fun alias(name: String) = "prirotra_vault_key_$name"

    private fun keystoreKey(name: String, create: Boolean): SecretKey? {
        val keyStore = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        (keyStore.getKey(alias(name), null) as SecretKey?)?.let { return it }
        if (!create) return null
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE)
        generator.init(
            KeyGenParameterSpec.Builder(alias(name), KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build(),
        )
        return generator.generateKey()
    }
}
