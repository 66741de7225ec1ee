package net.prirotra.app.nativevaultmanager

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import net.prirotra.app.vaultstore.AppError
import org.json.JSONObject
import uniffi.prirotra_core.KeyChainKeys
import uniffi.prirotra_core.argon2DeriveKey
import uniffi.prirotra_core.openKeyChainWithUnlockKey

/** The vault keys by name: in memory, or persisted under a keystore key that needs the biometric prompt. */
class VaultKeyStorage(context: Context) {
    companion object {
        /** The key of the open session (unlock key, PIN or password). */
        const val SESSION = "session"

        const val BIOMETRIC = "biometric"

        private const val KEYSTORE = "AndroidKeyStore"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"

        private val memory = ConcurrentHashMap<String, ByteArray>()

        /** The key chain that the session opened, while the session lasts. */
        @Volatile
        var keyChain: KeyChainKeys? = null

        /** The core's Argon2 of [password], as deriveKeyFromPassword and the password screen use it. */
        fun deriveKey(password: String, saltBase64: String, algorithm: String, settingsJson: String): ByteArray {
            val settings = JSONObject(settingsJson).put("type", algorithm).toString()
            return argon2DeriveKey(password, Base64.getDecoder().decode(saltBase64), settings)
        }
    }

    private val prefs = context.getSharedPreferences("PriroTraVaultKeys", Context.MODE_PRIVATE)

    private val settings = context.getSharedPreferences(NativeVaultManager.PREFS_NAME, Context.MODE_PRIVATE)

    /** The account's key hierarchy that login stored on this device, opened with [unlockKey]. */
    fun openKeyChain(unlockKey: ByteArray): KeyChainKeys {
        val hierarchy = JSONObject(
            settings.getString(NativeVaultManager.KEY_HIERARCHY, null) ?: throw AppError("NO_KEY_CHAIN", "No key chain is stored on this device"),
        )
        return openKeyChainWithUnlockKey(
            unlockKey, hierarchy.getString("encryptedAccountKey"), hierarchy.getString("encryptedVek"),
            hierarchy.optString("encryptedAccountPrivateKey").ifEmpty { null },
        )
    }

    /** Opens the session: [vaultKey] as its key and, when opened, the key chain [keys] (a PIN opens none). */
    fun openSession(vaultKey: ByteArray, keys: KeyChainKeys? = null) {
        if (keys != null) keyChain = keys
        memory[SESSION] = vaultKey.copyOf()
    }

    fun persistCipher(name: String): Cipher = Cipher.getInstance(TRANSFORMATION).apply { init(Cipher.ENCRYPT_MODE, keystoreKey(name, create = true)) }

    fun storePersisted(name: String, key: ByteArray, cipher: Cipher) {
        prefs.edit().putString(name, b64(cipher.iv + cipher.doFinal(key))).apply()
    }

    fun load(name: String): ByteArray? = memory[name]?.copyOf()

    fun isPersisted(name: String): Boolean = prefs.contains(name)

    /** The decrypting cipher for the key persisted under [name]; null if none. */
    fun persistedCipher(name: String): Cipher? {
        val blob = persisted(name) ?: return null
        val key = keystoreKey(name, create = false) ?: return null
        return Cipher.getInstance(TRANSFORMATION).apply { init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, blob, 0, 12)) }
    }

    fun loadPersisted(name: String, cipher: Cipher): ByteArray {
        val blob = persisted(name)!!
        return cipher.doFinal(blob, 12, blob.size - 12)
    }

    fun clearMemory() {
        memory.clear()
        keyChain = null
    }

    /** Drops every key, persisted ones and their keystore keys too. */
    fun clear() {
        clearMemory()
        val keyStore = keyStore()
        prefs.all.keys.forEach { keyStore.deleteEntry(alias(it)) }
        prefs.edit().clear().apply()
    }

    private fun persisted(name: String) = prefs.getString(name, null)?.let { Base64.getDecoder().decode(it) }

    private fun keyStore() = KeyStore.getInstance(KEYSTORE).apply { load(null) }

    private fun alias(name: String) = "prirotra_vault_key_$name"

    private fun keystoreKey(name: String, create: Boolean): SecretKey? {
        (keyStore().getKey(alias(name), null) as SecretKey?)?.let { return it }
        if (!create) return null
        val spec = KeyGenParameterSpec.Builder(alias(name), KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256).setUserAuthenticationRequired(true).build()
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE).apply { init(spec) }.generateKey()
    }
}
