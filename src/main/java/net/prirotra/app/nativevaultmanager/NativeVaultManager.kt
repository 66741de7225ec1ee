/*
 * Connects the JavaScript side to the native vault, its keys, the server and the stored settings.
 * Each bridge method does one of four kinds of work: it reads or writes a value in one
 * SharedPreferences file, drives the VaultStore database, runs a key or biometric flow through
 * VaultKeyStorage, or calls the server through a WebApiService that is built on first use. Most
 * methods go through attempt, guard or ok, so an AppError rejects with its own code and any other
 * exception rejects with that method's fallback code. The biometric prompt, activity results, the
 * review flow and the credential registry keep the promise and settle it later from a callback.
 * The methods share the settings file, the VaultStore singleton's vault key and personal manifest
 * id, and the VaultKeyStorage key chain.
 */
package net.prirotra.app.nativevaultmanager

import android.app.Activity
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PersistableBundle
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.view.WindowManager
import android.view.autofill.AutofillManager
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.credentials.registry.provider.ClearCredentialRegistryRequest
import androidx.credentials.registry.provider.RegisterCredentialsRequest
import androidx.credentials.registry.provider.RegistryManager
import androidx.fragment.app.FragmentActivity
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableMap
import com.google.android.play.core.review.ReviewManagerFactory
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import java.security.KeyStore
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.Cipher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.prirotra.app.R
import net.prirotra.app.passwordunlock.PasswordUnlockActivity
import net.prirotra.app.pinunlock.PinUnlockActivity
import net.prirotra.app.utils.AppInfo
import net.prirotra.app.utils.AppSigners
import net.prirotra.app.utils.TrustedAppStore
import net.prirotra.app.vaultstore.AppError
import net.prirotra.app.vaultstore.VaultStore
import net.prirotra.app.webapi.WebApiService
import org.json.JSONArray
import org.json.JSONObject
import uniffi.prirotra_core.Argon2Exception
import uniffi.prirotra_core.ItemUsageAction
import uniffi.prirotra_core.KeyChainException
import uniffi.prirotra_core.SqlValue
import uniffi.prirotra_core.VaultException
import uniffi.prirotra_core.VaultSyncSession
import uniffi.prirotra_core.srpDerivePrivateKey
import uniffi.prirotra_core.srpDeriveSession
import uniffi.prirotra_core.srpGenerateEphemeral
import uniffi.prirotra_core.srpVerifySession

/** A map for JS: Boolean, Int, Double and null as such, anything else as its string. */
internal fun jsMap(vararg entries: Pair<String, Any?>): WritableMap = Arguments.createMap().apply {
    // The when checks the value's runtime type, so only Boolean, Int and Double keep a JS type. A
    // Long or Float falls to the else branch and becomes text: jsMap("n" to 3L) puts the string
    // "3". For this reason callers turn Long revisions into Double before passing them.
    for ((k, v) in entries) {
        when (v) {
            null -> putNull(k)
            is Boolean -> putBoolean(k, v)
            is Int -> putInt(k, v)
            is Double -> putDouble(k, v)
            else -> putString(k, v.toString())
        }
    }
}

/**
 * Standard alphabet with padding: 3 bytes become 4 characters and a single byte becomes two
 * characters plus "==".
 */
internal fun b64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

/** Base64url, padded or not, as JWK members and CXF carry it. */
internal fun b64url(value: String): ByteArray = Base64.getUrlDecoder().decode(value.trimEnd('='))

/** The React Native bridge module: the vault store, its keys, the server and the settings. Every path settles the promise. */
class NativeVaultManager(reactContext: ReactApplicationContext) : NativeVaultManagerSpec(reactContext) {
    // The internal constants are setting keys and names that other code in this module can reuse.
    // TAG labels every Log call in this class.
    companion object {
        internal const val TAG = "NativeVaultManager"
        internal const val PREFS_NAME = "PriroTraPrefs"
        internal const val KEY_HIERARCHY = "accountKeyHierarchy"
        internal const val KEY_DERIVATION_PARAMS = "unlockKeyDerivationParams"
        /**
         * 300,000 ms is five minutes. getAutoLockTimeout returns it only when no timeout has been
         * stored.
         */
        private const val DEFAULT_AUTO_LOCK_TIMEOUT_MS = 300_000.0
    }

    // The singleton from VaultStore.getInstance. It holds the vault key, the personal manifest id
    // and the database that almost every method here uses.
    val vaultStore: VaultStore = VaultStore.getInstance(reactContext)

    // A getter, so each read returns the current reactApplicationContext.
    private val context: Context get() = reactApplicationContext

    // Each read calls getSharedPreferences again and always opens the same private file named
    // PREFS_NAME.
    private val settings get() = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    // This module's own VaultKeyStorage. The key chain, however, is read through the companion
    // VaultKeyStorage.keyChain and not through this instance.
    private val keyStorage = VaultKeyStorage(reactContext)

    // Lazy, so WebApiService is only built when the first server, token or URL method runs.
    private val webApi by lazy { WebApiService(context) }

    // Null when the key has never been written or has been removed.
    private fun setting(key: String): String? = settings.getString(key, null)

    // Missing keys read as false unless a default is given; getAutofillCopyTotpOnFill passes true.
    private fun flag(key: String, default: Boolean = false) = settings.getBoolean(key, default)

    /** Runs [block], rejecting an AppError with its code and anything else with [code]. */
    private inline fun attempt(promise: Promise, code: String, block: () -> Unit) {
        // The catch order matters. An AppError is caught first and keeps its own code. A
        // VaultException gets the fallback code and is not logged. Any other exception is logged
        // and then rejected with the fallback code.
        try {
            block()
        } catch (e: AppError) {
            promise.reject(e.code, e.message, e)
        } catch (e: VaultException) {
            promise.reject(code, e.message, e)
        } catch (e: Exception) {
            Log.e(TAG, "$code: ${e.message}", e)
            // Some exceptions have no message, so toString supplies one and the reject always
            // carries text.
            promise.reject(code, e.message ?: e.toString(), e)
        }
    }

    /** [attempt] that resolves with [block]'s value. */
    private inline fun guard(promise: Promise, code: String, block: () -> Any?) = attempt(promise, code) { promise.resolve(block()) }

    // Resolves true once the block returns normally; any failure rejects as OPERATION_ERROR unless
    // it is an AppError.
    private inline fun ok(promise: Promise, block: () -> Unit) = guard(promise, "OPERATION_ERROR") { block(); true }

    // The editor's apply() updates the in-memory settings at once and writes to disk in the
    // background, so the promise resolves true before the disk write ends.
    private inline fun putSetting(promise: Promise, edit: SharedPreferences.Editor.() -> Unit) = ok(promise) { settings.edit().apply(edit).apply() }

    // The error thrown when VaultKeyStorage.keyChain is null, shared by the methods that need the
    // account keys.
    private fun noKeyChain() = AppError("KEY_CHAIN_LOCKED", "No key chain with a private key is open")

    @ReactMethod
    override fun unlockVault(promise: Promise) = guard(promise, "VAULT_UNLOCK_ERROR") {
        // vaultKey is only set by resolveVaultKey or by VaultKeyStorage's session handling. Until
        // then this rejects with VAULT_KEY_NOT_LOADED.
        vaultStore.unlockVault(vaultStore.vaultKey ?: throw AppError("VAULT_KEY_NOT_LOADED", "No vault key is loaded"))
        true
    }

    @ReactMethod
    override fun resolveVaultKey(keyName: String, promise: Promise) {
        // There are two paths. First, a key that keyStorage can load without the user; otherwise,
        // a persisted key whose cipher must be unlocked by a biometric prompt.
        try {
            // The early return resolves through resolveVaultKeyResult and skips the prompt
            // completely.
            keyStorage.load(keyName)?.let {
                vaultStore.vaultKey = it
                return resolveVaultKeyResult(promise)
            }
            // A null cipher means no key is stored under keyName, which gives VAULT_KEY_NOT_FOUND.
            val cipher = keyStorage.persistedCipher(keyName)
                ?: throw AppError("VAULT_KEY_NOT_FOUND", "No vault key named $keyName is stored")
            // The success lambda runs later on the main executor, outside this outer try, so it
            // needs its own try to settle the promise on failure.
            showBiometricPrompt(R.string.biometric_unlock_vault_title, R.string.biometric_unlock_vault_subtitle, { cipher }, { rejectResolveVaultKey(promise, it) }) {
                try {
                    // loadPersisted gets the cipher that the prompt authenticated. Without that
                    // cipher the persisted key can't be read.
                    vaultStore.vaultKey = keyStorage.loadPersisted(keyName, it)
                    resolveVaultKeyResult(promise)
                } catch (e: Exception) {
                    rejectResolveVaultKeyError(promise, e)
                }
            }
        } catch (e: AppError) {
            // This branch also receives showBiometricPrompt's synchronous AppError, thrown when
            // there is no FragmentActivity.
            rejectResolveVaultKey(promise, e)
        } catch (e: Exception) {
            rejectResolveVaultKeyError(promise, e)
        }
    }

    /** The biometric prompt on the current activity; [onSuccess] gets the unlocked cipher. */
    private fun showBiometricPrompt(titleId: Int, subtitleId: Int, cipherOf: () -> Cipher, onError: (AppError) -> Unit, onSuccess: (Cipher) -> Unit) {
        // BiometricPrompt needs a FragmentActivity. This check throws before any UI appears, so
        // the error reaches the caller's own catch.
        val activity = currentActivity as? FragmentActivity ?: throw AppError("BIOMETRIC_UNAVAILABLE", "No activity to show the biometric prompt on")
        // cipherOf runs here, on the calling thread, before the prompt is shown. An exception from
        // it goes to the caller and not to onError.
        val cipher = cipherOf()
        val callback = object : BiometricPrompt.AuthenticationCallback() {
            // The cipher from the result's CryptoObject is used when present; otherwise the one
            // created above is passed on.
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = onSuccess(result.cryptoObject?.cipher ?: cipher)

            // Cancel and the negative button both map to USER_CANCELED with a localized message.
            // Every other error code passes the system's text on as BIOMETRIC_ERROR.
            // onAuthenticationFailed is not overridden, so those events settle nothing.
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) = onError(
                if (errorCode == BiometricPrompt.ERROR_USER_CANCELED || errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                    AppError("USER_CANCELED", context.getString(R.string.error_biometric_cancelled), isAuthenticationError = true)
                } else {
                    AppError("BIOMETRIC_ERROR", errString.toString(), isAuthenticationError = true)
                },
            )
        }
        // The negative button text is needed because the prompt allows no device-credential
        // fallback.
        val info = BiometricPrompt.PromptInfo.Builder().setTitle(context.getString(titleId)).setSubtitle(context.getString(subtitleId))
            .setNegativeButtonText(context.getString(R.string.common_cancel)).build()
        // The prompt is built and shown on the UI thread, while bridge calls arrive on another
        // thread.
        activity.runOnUiThread {
            try {
                // Exceptions here happen after showBiometricPrompt has already returned, so they
                // are reported through onError instead of being thrown.
                BiometricPrompt(activity, activity.mainExecutor, callback).authenticate(info, BiometricPrompt.CryptoObject(cipher))
            } catch (e: Exception) {
                onError(AppError("BIOMETRIC_ERROR", e.message ?: e.toString(), isAuthenticationError = true))
            }
        }
    }

    @ReactMethod
    override fun isVaultUnlocked(promise: Promise) = promise.resolve(vaultStore.isVaultUnlocked())

    @ReactMethod
    override fun clearVault(promise: Promise) = guard(promise, "CLEAR_VAULT_ERROR") { vaultStore.clearVault(); true }

    // Both clearing methods lock the vault first. clearSession then calls keyStorage.clear, while
    // clearEncryptionKeyFromMemory calls only clearMemory.
    @ReactMethod
    override fun clearSession(promise: Promise) = guard(promise, "CLEAR_SESSION_ERROR") {
        vaultStore.lockVault()
        keyStorage.clear()
        true
    }

    @ReactMethod
    override fun clearEncryptionKeyFromMemory(promise: Promise) = guard(promise, "CLEAR_KEY_ERROR") {
        vaultStore.lockVault()
        keyStorage.clearMemory()
        true
    }

    @ReactMethod
    override fun hasEncryptedDatabase(promise: Promise) = promise.resolve(vaultStore.hasEncryptedDatabase())

    /** Opens the account's key chain that login brought; keeps the vault key for the session and, with [preferBiometric], the keystore. A reject keeps nothing. */
    @ReactMethod
    override fun openSessionWithUnlockKey(cardKeyJwk: String, preferBiometric: Boolean, promise: Promise) {
        // The flow: parse the JWK, open the key chain with its "k" bytes, then either open a
        // session only or first store the vault key behind a biometric-bound cipher.
        try {
            // JSONObject throws on text that is not JSON, and getString throws when "k" is
            // missing. For example, "k":"AAEC" decodes to the bytes 0, 1, 2.
            val keys = keyStorage.openKeyChain(b64url(JSONObject(cardKeyJwk).getString("k")))
            // also runs openSession before resolve gets SESSION, so if openSession throws, the
            // catch below rejects and nothing is resolved.
            if (!preferBiometric) return promise.resolve(VaultKeyStorage.SESSION.also { keyStorage.openSession(keys.vaultEncryptionKey, keys) })
            // persistCipher is passed as a lambda, so it only runs after showBiometricPrompt has
            // found an activity.
            showBiometricPrompt(
                R.string.biometric_store_key_title, R.string.biometric_store_key_subtitle, { keyStorage.persistCipher(VaultKeyStorage.BIOMETRIC) },
                { promise.reject(it.code, it.message, it) },
            ) {
                try {
                    // The key is stored before the session opens. If storing throws, openSession
                    // never runs and the promise is rejected.
                    keyStorage.storePersisted(VaultKeyStorage.BIOMETRIC, keys.vaultEncryptionKey, it)
                    keyStorage.openSession(keys.vaultEncryptionKey, keys)
                    promise.resolve(VaultKeyStorage.BIOMETRIC)
                } catch (e: Exception) {
                    promise.reject("OPEN_SESSION_ERROR", "Failed to store the biometric key: ${e.message}", e)
                }
            }
        } catch (e: AppError) {
            promise.reject(e.code, e.message, e)
        } catch (e: KeyChainException) {
            // The when has no else branch, so it names a code for every KeyChainException subtype.
            val code = when (e) {
                is KeyChainException.UnlockKeyRejected -> "UNLOCK_KEY_REJECTED"
                is KeyChainException.AccountKeyRejected -> "ACCOUNT_KEY_REJECTED"
                is KeyChainException.KeyChainUnreadable -> "KEY_CHAIN_UNREADABLE"
            }
            promise.reject(code, e.message ?: code, e)
        } catch (e: Exception) {
            Log.e(TAG, "Error opening the session", e)
            promise.reject("OPEN_SESSION_ERROR", "Failed to open the session: ${e.message}", e)
        }
    }

    // Gives JS both keys as standard Base64 and the private key as its string form. With no open
    // key chain it rejects with KEY_CHAIN_LOCKED.
    @ReactMethod
    override fun getAccountKeyChain(promise: Promise) = guard(promise, "KEY_CHAIN_ERROR") {
        val keys = VaultKeyStorage.keyChain ?: throw noKeyChain()
        jsMap("vaultEncryptionKey" to b64(keys.vaultEncryptionKey), "accountKey" to b64(keys.accountKey), "accountPrivateKey" to keys.accountPrivateKey)
    }

    /** The core's key derivation (Argon2); [paramsJson] holds iterations, memorySize (KiB), parallelism. */
    @ReactMethod
    override fun deriveKeyFromPassword(password: String, saltBase64: String, kdfAlgorithm: String, paramsJson: String, promise: Promise) {
        // The result is standard Base64. Argon2 parameter failures get their own code,
        // INVALID_KDF_PARAMETERS; everything else is KEY_DERIVATION_ERROR.
        try {
            promise.resolve(b64(VaultKeyStorage.deriveKey(password, saltBase64, kdfAlgorithm, paramsJson)))
        } catch (e: Argon2Exception) {
            promise.reject("INVALID_KDF_PARAMETERS", e.message, e)
        } catch (e: Exception) {
            promise.reject("KEY_DERIVATION_ERROR", e.message ?: e.toString(), e)
        }
    }

    @ReactMethod
    override fun isKeystoreAvailable(promise: Promise) = promise.resolve(keystoreAvailable())

    // True only when the Android keystore provider can be loaded; any exception counts as
    // unavailable.
    private fun keystoreAvailable() = runCatching { KeyStore.getInstance("AndroidKeyStore").load(null) }.isSuccess

    @ReactMethod
    override fun isBiometricsAvailableOnDevice(promise: Promise) = promise.resolve(biometricsAvailable())

    // Biometric unlock needs both usable strong biometrics and a key persisted under the BIOMETRIC
    // name.
    @ReactMethod
    override fun isBiometricUnlockAvailable(promise: Promise) = promise.resolve(biometricsAvailable() && keyStorage.isPersisted(VaultKeyStorage.BIOMETRIC))

    // Only BIOMETRIC_STRONG counts. Any result other than BIOMETRIC_SUCCESS, such as no enrolled
    // biometrics, gives false.
    private fun biometricsAvailable() =
        BiometricManager.from(context).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS

    @ReactMethod
    override fun executeQuery(query: String, params: ReadableArray, promise: Promise) = guard(promise, "QUERY_ERROR") {
        // The parameters go to the core as a JSON string. The rows come back as a JSON array, and
        // jsArray turns each row object into a map.
        jsArray(JSONArray(vaultStore.database().query(query, paramsJson(params))))
    }

    @ReactMethod
    override fun executeUpdate(query: String, params: ReadableArray, promise: Promise) = guard(promise, "UPDATE_ERROR") {
        // JS numbers arrive as Double, so whole values become Integer: 3.0 becomes Integer 3 and
        // 2.5 becomes Real 2.5. true becomes 1, and any other type is bound as its text.
        val values = params.toArrayList().map { v ->
            when (v) {
                null -> SqlValue.Null
                is Boolean -> SqlValue.Integer(if (v) 1 else 0)
                is Number -> if (v.toDouble() % 1.0 == 0.0) SqlValue.Integer(v.toLong()) else SqlValue.Real(v.toDouble())
                else -> SqlValue.Text(v.toString())
            }
        }
        // The changed-row count is converted to Double for the bridge.
        vaultStore.database().execute(query, values).toDouble()
    }

    @ReactMethod
    override fun executeRaw(query: String, promise: Promise) = guard(promise, "RAW_QUERY_ERROR") { vaultStore.database().executeBatch(query); null }

    // Transactions are plain SQL on the same database connection. beginTransaction must come
    // before commitTransaction or rollbackTransaction.
    @ReactMethod
    override fun beginTransaction(promise: Promise) = guard(promise, "TRANSACTION_ERROR") { sql("BEGIN TRANSACTION") }

    @ReactMethod
    override fun commitTransaction(operationType: String, promise: Promise) = guard(promise, "TRANSACTION_ERROR") {
        // The vault is persisted only after COMMIT succeeds; if COMMIT throws, persist never runs.
        sql("COMMIT")
        persist("Committed", operationType)
    }

    // A rollback neither persists nor marks the vault dirty.
    @ReactMethod
    override fun rollbackTransaction(promise: Promise) = guard(promise, "TRANSACTION_ERROR") { sql("ROLLBACK") }

    @ReactMethod
    override fun persistAndMarkDirty(operationType: String, promise: Promise) = guard(promise, "PERSIST_ERROR") { persist("Persisted", operationType) }

    // Returns null, so guard resolves the promise with null.
    private fun sql(statement: String): Any? = null.also { vaultStore.database().execute(statement, emptyList()) }

    // Marks the vault dirty through VaultStore and logs the operation type; it returns null for
    // guard to resolve.
    private fun persist(what: String, operationType: String): Any? = null.also {
        vaultStore.persistAndMarkDirty()
        Log.d(TAG, "$what $operationType")
    }

    /** A use of the item on this device; stores the vault if recorded. */
    @ReactMethod
    override fun recordItemCopy(itemId: String, fieldKey: String, promise: Promise) = guard(promise, "RECORD_USE_ERROR") {
        // A linear scan over every item. The id is compared ignoring case, so "ABC-..." matches
        // "abc-...".
        val item = vaultStore.getAllItems().firstOrNull { it.id.toString().equals(itemId, ignoreCase = true) }
            ?: throw AppError("ITEM_NOT_FOUND", "No item $itemId")
        // recordItemUse reports whether a use row was written for this device's id.
        val recorded = vaultStore.database().recordItemUse(item.id.toString(), item.manifestId, deviceId(), ItemUsageAction.COPY)
        // The vault is only persisted and marked dirty when a use was actually recorded.
        if (recorded) vaultStore.persistAndMarkDirty()
        Log.d(TAG, "Copied $fieldKey of $itemId")
        recorded
    }

    // On first use, a random UUID is stored as the device id. Later calls read the same value
    // back, and apply makes it readable at once.
    private fun deviceId(): String = setting("deviceId") ?: UUID.randomUUID().toString().also { settings.edit().putString("deviceId", it).apply() }

    // Whole Doubles become Long, so the JSON holds 5 and not 5.0, and null becomes
    // JSONObject.NULL. For example, [5.0, "a", null] becomes [5,"a",null].
    private fun paramsJson(params: ReadableArray) = JSONArray(
        params.toArrayList().map { if (it is Double && it % 1.0 == 0.0) it.toLong() else it ?: JSONObject.NULL },
    ).toString()

    /** Objects as maps (numbers as doubles, JSON null as null), anything else as strings. */
    private fun jsValue(v: Any) = if (v == JSONObject.NULL) null else if (v is Number) v.toDouble() else v

    // Each object element becomes a map through jsValue, where numbers turn into doubles and JSON
    // null turns into null. Nested arrays or objects reach jsMap's else branch and become strings.
    // Elements that are not objects, such as auth method names, are pushed as strings.
    private fun jsArray(json: JSONArray) = Arguments.createArray().apply {
        for (i in 0 until json.length()) {
            when (val v = json.get(i)) {
                is JSONObject -> pushMap(jsMap(*v.keys().asSequence().map { k -> k to jsValue(v.get(k)) }.toList().toTypedArray()))
                else -> pushString(v.toString())
            }
        }
    }

    /** "manifest" while there is no personal manifest or rows from before manifests (manifest id '') remain, else "none". */
    @ReactMethod
    override fun getVaultMigrationStatus(promise: Promise) {
        try {
            // The status is worked out fresh from row counts and the stored personal manifest id
            // each time this is called.
            resolveVaultMigrationStatus(promise, if (migrationNeeded()) "manifest" else "none")
        } catch (e: AppError) {
            rejectVaultMigrationStatus(promise, e)
        } catch (e: Exception) {
            rejectVaultMigrationStatusError(promise, e)
        }
    }

    /** Makes the personal manifest if missing and moves the rows from before manifests into it in one step. */
    @ReactMethod
    override fun migrateVaultManifest(promise: Promise) {
        try {
            // Items are counted before the update so the result can report how many moved. The
            // count covers items only, not fields, passkeys or TOTP codes.
            val items = legacyRows("items")
            val needed = migrationNeeded(items)
            // A missing personal manifest id is created and stored here, before any row is
            // updated.
            val manifestId = vaultStore.personalManifestId ?: UUID.randomUUID().toString().also { vaultStore.personalManifestId = it }
            if (needed) {
                // One UPDATE per table, items plus the three in tables, each binding the manifest
                // id as the only parameter.
                val statements = (listOf("items") + tables).map {
                    JSONObject().put("sql", "UPDATE $it SET manifest_id = ? WHERE manifest_id = ''").put("params", JSONArray().put(manifestId))
                }
                vaultStore.database().exec(JSONArray(statements).toString())
                // The vault is persisted and marked dirty only when rows may have changed.
                vaultStore.persistAndMarkDirty()
            }
            val kind = if (needed) "manifest" else "none"
            // For example, 4 legacy items and an existing id resolve with kind "manifest",
            // migrated true and migratedItemCount 4.
            resolveMigrateVaultManifest(promise, jsMap("kind" to kind, "migrated" to needed, "migratedItemCount" to items, "personalManifestId" to manifestId))
        } catch (e: Exception) {
            // Every failure goes to one reject helper, AppError included.
            rejectMigrateVaultManifest(e, promise)
        }
    }

    /** The tables besides items whose rows carry a manifest id. */
    private val tables = listOf("fields", "passkeys", "totp_codes")

    // The default argument lets migrateVaultManifest pass in its own item count instead of
    // querying again. A missing personal manifest id makes this true even when every count is 0.
    private fun migrationNeeded(items: Int = legacyRows("items")) = items > 0 || tables.any { legacyRows(it) > 0 } || vaultStore.personalManifestId == null

    // COUNT(*) always returns one row, so getJSONObject(0) is present. The table name comes only
    // from the fixed names in this class.
    private fun legacyRows(table: String): Int =
        JSONArray(vaultStore.database().query("SELECT COUNT(*) AS n FROM $table WHERE manifest_id = ''", "[]")).getJSONObject(0).getInt("n")

    @ReactMethod
    override fun setUsername(username: String, promise: Promise) = putSetting(promise) { putString("username", username) }

    @ReactMethod
    override fun getUsername(promise: Promise) = promise.resolve(setting("username"))

    @ReactMethod
    override fun clearUsername(promise: Promise) = putSetting(promise) { remove("username") }

    // The timeout is stored as a Long, so fractions are dropped: 90000.7 is stored as 90000.
    @ReactMethod
    override fun setAutoLockTimeout(timeoutMs: Double, promise: Promise) = putSetting(promise) { putLong("autoLockTimeout", timeoutMs.toLong()) }

    // contains tells a stored 0 apart from no value at all; only a missing value gives the
    // five-minute default.
    @ReactMethod
    override fun getAutoLockTimeout(promise: Promise) = promise.resolve(
        if (settings.contains("autoLockTimeout")) settings.getLong("autoLockTimeout", 0).toDouble() else DEFAULT_AUTO_LOCK_TIMEOUT_MS,
    )

    @ReactMethod
    override fun setScreenCaptureProtection(enabled: Boolean, promise: Promise) = setSecure("screenCaptureProtection", enabled, promise)

    @ReactMethod
    override fun getScreenCaptureProtection(promise: Promise) = promise.resolve(flag("screenCaptureProtection"))

    @ReactMethod
    override fun setBlockScreenshots(block: Boolean, promise: Promise) = setSecure("blockScreenshots", block, promise)

    @ReactMethod
    override fun getBlockScreenshots(promise: Promise) = promise.resolve(flag("blockScreenshots"))

    /** FLAG_SECURE while screen capture protection or screenshot blocking is on. */
    private fun setSecure(key: String, on: Boolean, promise: Promise) {
        // apply updates memory before flag is called below, so the new value is already seen.
        settings.edit().putBoolean(key, on).apply()
        currentActivity?.let {
            // The flag comes from both settings. Turning screenshot blocking off while capture
            // protection is still on keeps FLAG_SECURE.
            val flags = if (flag("screenCaptureProtection") || flag("blockScreenshots")) WindowManager.LayoutParams.FLAG_SECURE else 0
            // The mask changes only the FLAG_SECURE bit. The window call runs on the UI thread.
            it.runOnUiThread { it.window.setFlags(flags, WindowManager.LayoutParams.FLAG_SECURE) }
        }
        // Resolves true at once, even when there is no activity and only the setting was stored.
        promise.resolve(true)
    }

    @ReactMethod
    override fun getVaultMetadata(promise: Promise) = promise.resolve(setting("vaultMetadata"))

    @ReactMethod
    override fun storeMetadata(jsonString: String, promise: Promise) = putSetting(promise) { putString("vaultMetadata", jsonString) }

    @ReactMethod
    override fun getUnlockKeyDerivationParams(promise: Promise) = promise.resolve(setting(KEY_DERIVATION_PARAMS))

    @ReactMethod
    override fun storeUnlockKeyDerivationParams(paramsJson: String, promise: Promise) = putSetting(promise) { putString(KEY_DERIVATION_PARAMS, paramsJson) }

    // Defaults to ["password"] when nothing is stored. The names come back as strings through
    // jsArray.
    @ReactMethod
    override fun getAuthMethods(promise: Promise) = promise.resolve(jsArray(JSONArray(settings.getString("authMethods", """["password"]"""))))

    @ReactMethod
    override fun setAuthMethods(methods: ReadableArray, promise: Promise) =
        putSetting(promise) { putString("authMethods", JSONArray(methods.toArrayList()).toString()) }

    @ReactMethod
    override fun setAutofillCopyTotpOnFill(enabled: Boolean, promise: Promise) = putSetting(promise) { putBoolean("autofillCopyTotpOnFill", enabled) }

    // This autofill option defaults to on, unlike the other flags.
    @ReactMethod
    override fun getAutofillCopyTotpOnFill(promise: Promise) = promise.resolve(flag("autofillCopyTotpOnFill", true))

    @ReactMethod
    override fun setAutofillShowSearchText(show: Boolean, promise: Promise) = putSetting(promise) { putBoolean("autofillShowSearchText", show) }

    @ReactMethod
    override fun getAutofillShowSearchText(promise: Promise) = promise.resolve(flag("autofillShowSearchText"))

    @ReactMethod
    override fun getAutofillTrustedApps(promise: Promise) = promise.resolve(TrustedAppStore.listJson(context))

    @ReactMethod
    override fun removeAutofillTrustedApp(packageName: String, promise: Promise) = ok(promise) { TrustedAppStore.remove(context, packageName) }

    @ReactMethod
    override fun openAutofillSettingsPage(promise: Promise) = guard(promise, "AUTOFILL_SETTINGS_ERROR") {
        val intent = Intent(Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE, Uri.parse("package:${context.packageName}"))
        // startActivity returns Unit and not null, so the elvis branch runs only when there is no
        // current activity. Starting from the application context needs FLAG_ACTIVITY_NEW_TASK.
        currentActivity?.startActivity(intent) ?: context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    }

    @ReactMethod
    override fun getSyncState(promise: Promise) {
        val state = vaultStore.getSyncState()
        // The revision is converted to Double because jsMap would turn a Long into text. syncHold
        // is null when no holder is set.
        promise.resolve(jsMap("revision" to state.revision.toDouble(), "isDirty" to state.isDirty, "syncHold" to setting("syncHold")))
    }

    @ReactMethod
    override fun syncVaultWithServer(promise: Promise) = guard(promise, "SYNC_ERROR") {
        // Any stored holder name blocks the sync before the server is contacted.
        setting("syncHold")?.let { throw AppError("SYNC_ON_HOLD", "Sync is held by $it") }
        val result = try {
            vaultStore.syncVaultWithServer(webApi)
        } catch (e: AppError) {
            // Only AppError failures are written to the sync log before being rethrown; other
            // exceptions reach guard without a log entry.
            logSync("sync", "failed: ${e.code}")
            throw e
        }
        logSync("sync", "revision ${result.revision}, downloaded ${result.downloaded}, uploaded ${result.uploaded}")
        jsMap("revision" to result.revision.toDouble(), "downloaded" to result.downloaded, "uploaded" to result.uploaded)
    }

    @ReactMethod
    override fun checkSyncStatus(promise: Promise) {
        try {
            // With the version check on, a server older than the minimum throws an AppError with
            // isVersionError set.
            val (serverVersion, serverRevision) = serverStatus()
            val state = vaultStore.getSyncState()
            logSync("status", "server $serverVersion at revision $serverRevision, local ${state.revision}")
            // hasNewerVault compares revisions: server 12 and local 10 give true, while equal
            // revisions give false.
            val result = jsMap(
                "success" to true, "hasNewerVault" to (serverRevision > state.revision), "hasDirtyChanges" to state.isDirty,
                "isOffline" to false, "requiresLogout" to false, "errorCode" to null,
            )
            resolveSyncStatus(promise, result)
        } catch (e: AppError) {
            logSync("status", "failed: ${e.code}")
            resolveSyncStatusError(promise, this, e)
        } catch (e: Exception) {
            resolveSyncStatusFailure(promise, e)
        }
    }

    /** The server's version and vault revision; with [check], a version that the sync refuses is a version error. */
    private fun serverStatus(check: Boolean = true): Pair<String, Long> {
        // checked throws an HTTP_ error for any status other than 200, before the body is parsed.
        val status = JSONObject(checked(webApi.executeRequest("GET", "v1/Status")).body)
        val version = status.getString("serverVersion")
        if (check && !supports(version)) {
            throw AppError("SERVER_VERSION_NOT_SUPPORTED", "The server ($version) is older than ${AppInfo.MIN_SERVER_VERSION}", isVersionError = true)
        }
        // A missing vaultRevision counts as 0.
        return version to status.optLong("vaultRevision", 0)
    }

    /** Whether the core's sync takes a server of [version]: its version rule is the one rule. */
    private fun supports(version: String): Boolean = VaultSyncSession(JSONObject().put("revision", 0).put("minServerVersion", AppInfo.MIN_SERVER_VERSION).toString()).use {
        it.resume(JSONObject().put("status", 200).put("body", JSONObject().put("serverVersion", version).put("vaultRevision", 0)).toString(), null)
        JSONObject(it.nextCommand()).optString("code") != "SERVER_VERSION_NOT_SUPPORTED"
    }

    // Only 200 passes. For example, 503 becomes HTTP_503, and 401 is also marked as an
    // authentication error.
    private fun checked(response: WebApiService.Response) = response.takeIf { it.statusCode == 200 } ?: throw AppError(
        "HTTP_${response.statusCode}",
        "The server answered ${response.statusCode}: ${response.body}",
        isAuthenticationError = response.statusCode == 401,
    )

    @ReactMethod
    override fun markVaultClean(uploadedRevision: Double, completionVersion: Double, promise: Promise) = ok(promise) {
        // completionVersion is only written to the sync log.
        vaultStore.markVaultClean(uploadedRevision.toLong())
        logSync("clean", "revision ${uploadedRevision.toLong()}, completion ${completionVersion.toLong()}")
    }

    @ReactMethod
    override fun setVaultSyncHold(holderName: String?, promise: Promise) = ok(promise) {
        // Writing null with putString removes the key, so getSyncState and syncVaultWithServer
        // then see no hold.
        settings.edit().putString("syncHold", holderName).apply()
        logSync("hold", holderName ?: "released")
    }

    /** The last 50 sync events (time, event, message), oldest first. */
    @ReactMethod
    override fun getVaultSyncLogs(promise: Promise) = promise.resolve(jsArray(JSONArray(settings.getString("syncLogs", "[]"))))

    // Reading, appending and writing the log happen together under this instance's lock, so two
    // entries written at the same time can't overwrite each other.
    private fun logSync(event: String, message: String) = synchronized(this) {
        val logs = JSONArray(settings.getString("syncLogs", "[]"))
            .put(JSONObject().put("time", System.currentTimeMillis()).put("event", event).put("message", message))
        // Drops the oldest entries from the front: a 51st entry removes the first one, leaving 50.
        while (logs.length() > 50) logs.remove(0)
        settings.edit().putString("syncLogs", logs.toString()).apply()
    }

    // The version check is off, so an unsupported server still reports its version.
    @ReactMethod
    override fun getServerVersion(promise: Promise) = guard(promise, "SERVER_ERROR") { serverStatus(false).first }

    @ReactMethod
    override fun executeWebApiRequest(method: String, endpoint: String, body: String?, contentType: String, skipRetry: Boolean, promise: Promise) = guard(promise, "WEB_API_ERROR") {
        // Any status is returned as it is with its body; nothing here rejects a non-200 answer.
        val response = webApi.executeRequest(method, endpoint, body, contentType, skipRetry)
        jsMap("statusCode" to response.statusCode, "body" to response.body)
    }

    @ReactMethod
    override fun setAuthTokens(accessToken: String, refreshToken: String, promise: Promise) = ok(promise) { webApi.setAuthTokens(accessToken, refreshToken) }

    @ReactMethod
    override fun clearAuthTokens(promise: Promise) = ok(promise) { webApi.clearAuthTokens() }

    @ReactMethod
    override fun getAccessToken(promise: Promise) = promise.resolve(webApi.getAccessToken())

    @ReactMethod
    override fun revokeTokens(promise: Promise) = guard(promise, "REVOKE_ERROR") { webApi.revokeTokens(); true }

    /** SRP login of the stored username; the server's proof is checked before the tokens and account data are kept. */
    @ReactMethod
    override fun authenticateUser(
        passwordHash: String?, totpCode: String?, effectiveRequiredRoles: ReadableArray?, retryAfter: String?, refreshTokenValidityDays: Double, promise: Promise,
    ) = guard(promise, "AUTHENTICATION_ERROR") {
        // The username comes from setUsername; without one, the login never starts.
        val username = setting("username") ?: throw AppError("NO_USERNAME", "No username is set")
        if (passwordHash.isNullOrEmpty()) throw AppError("NO_PASSWORD", "No password hash given")
        // retryAfter must be an ISO-8601 instant. An unparsable value is ignored, and a time in
        // the future rejects without contacting the server.
        retryAfter?.let { runCatching { Instant.parse(it) }.getOrNull() }?.takeIf { it.isAfter(Instant.now()) }?.let {
            throw AppError("TOO_MANY_ATTEMPTS", "Try again after $it", isAuthenticationError = true)
        }
        // Step one asks for the challenge, which holds the salt and the server's ephemeral value.
        // skipRetry is on for both login requests.
        val challenge = JSONObject(checked(webApi.executeRequest("POST", "v1/Auth/login", JSONObject().put("username", username).toString(), skipRetry = true)).body)
        val salt = challenge.getString("salt")
        // A fresh client ephemeral is made for each login attempt.
        val ephemeral = srpGenerateEphemeral()
        val session = srpDeriveSession(ephemeral.secret, challenge.getString("serverEphemeral"), salt, username, srpDerivePrivateKey(salt, username, passwordHash))
        val request = JSONObject().put("username", username).put("clientPublicEphemeral", ephemeral.public).put("clientSessionProof", session.proof)
            .put("totpCode", totpCode).put("refreshTokenValidityDays", refreshTokenValidityDays)
            .put("requiredRoles", JSONArray(effectiveRequiredRoles?.toArrayList() ?: emptyList<Any>()))
        // A 401 is mapped to AUTHENTICATION_FAILED here; checked turns any other non-200 status
        // into an HTTP_ code.
        val answer = webApi.executeRequest("POST", "v1/Auth/validate", request.toString(), skipRetry = true)
        if (answer.statusCode == 401) throw AppError("AUTHENTICATION_FAILED", "Wrong username or password", isAuthenticationError = true)
        val json = JSONObject(checked(answer).body)
        // The server's proof is checked against this session's key; failure rejects before any
        // token is stored.
        if (!srpVerifySession(ephemeral.public, session.proof, session.key, json.getString("serverSessionProof"))) {
            throw AppError("SERVER_PROOF_INVALID", "The server could not prove the login", isAuthenticationError = true)
        }
        webApi.setAuthTokens(json.getString("token"), json.getString("refreshToken"))
        // The key hierarchy is stored as raw JSON, and only when the answer contains one.
        json.optJSONObject("keyHierarchy")?.let { settings.edit().putString(KEY_HIERARCHY, it.toString()).apply() }
        // An empty or missing id becomes null and leaves the stored personal manifest id
        // unchanged.
        val manifestId = json.optString("personalManifestId").ifEmpty { null }
        manifestId?.let { vaultStore.personalManifestId = it }
        jsMap("success" to true, "username" to username, "personalManifestId" to manifestId)
    }

    @ReactMethod
    override fun getCapabilities(promise: Promise) {
        // A server that can't be reached gives a null version, so serverSupported is false.
        val version = runCatching { serverStatus(false).first }.getOrNull()
        val result = jsMap(
            "serverVersion" to version, "serverSupported" to (version != null && supports(version)), "biometrics" to biometricsAvailable(),
            "keystore" to keystoreAvailable(), "autofill" to (context.getSystemService(AutofillManager::class.java)?.isAutofillSupported == true),
            "credentialProvider" to (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE),
        )
        promise.resolve(result)
    }

    @ReactMethod
    override fun setApiUrl(apiUrl: String, promise: Promise) = ok(promise) { webApi.apiUrl = apiUrl }

    @ReactMethod
    override fun getApiUrl(promise: Promise) = promise.resolve(webApi.apiUrl)

    @ReactMethod
    override fun setClientUrl(url: String, promise: Promise) = putSetting(promise) { putString("clientUrl", url) }

    // Falls back to AppInfo.DEFAULT_CLIENT_URL when no client URL is stored.
    @ReactMethod
    override fun getClientUrl(promise: Promise) = promise.resolve(setting("clientUrl") ?: AppInfo.DEFAULT_CLIENT_URL)

    // Returns "{}" when no custom headers are set.
    @ReactMethod
    override fun getCustomProxyHeaders(promise: Promise) = promise.resolve(webApi.customHeaders ?: "{}")

    @ReactMethod
    override fun setCustomProxyHeaders(headers: String, promise: Promise) = guard(promise, "INVALID_HEADERS") {
        // Parsing checks that the text is a JSON object, and the normalized text is stored; text
        // that is not valid JSON rejects with INVALID_HEADERS.
        webApi.customHeaders = JSONObject(headers).toString()
        true
    }

    @ReactMethod
    override fun getOfflineMode(promise: Promise) = promise.resolve(flag("offlineMode"))

    @ReactMethod
    override fun setOfflineMode(enabled: Boolean, promise: Promise) = putSetting(promise) { putBoolean("offlineMode", enabled) }

    @ReactMethod
    override fun getPersonalManifestId(promise: Promise) = promise.resolve(vaultStore.personalManifestId)

    @ReactMethod
    override fun isPinEnabled(promise: Promise) = guard(promise, "PIN_ERROR") { PinUnlockActivity.isEnabled(context) }

    @ReactMethod
    override fun removeAndDisablePin(promise: Promise) = ok(promise) { PinUnlockActivity.disable(context) }

    @ReactMethod
    override fun showPinSetup(promise: Promise) = showScreen(pinIntent(PinUnlockActivity.MODE_SETUP), promise)

    @ReactMethod
    override fun showPinUnlock(promise: Promise) = showScreen(pinIntent(PinUnlockActivity.MODE_UNLOCK), promise)

    private fun pinIntent(mode: String) = Intent(context, PinUnlockActivity::class.java).putExtra(PinUnlockActivity.EXTRA_MODE, mode)

    @ReactMethod
    override fun showPasswordUnlock(title: String?, subtitle: String?, description: String?, promise: Promise) =
        showScreen(passwordIntent(title, subtitle, description, false), promise)

    // Resolves with the EXTRA_UNLOCK_KEY string from the result data, which is null when the
    // screen sent no such extra.
    @ReactMethod
    override fun showPasswordUnlockForKey(title: String?, subtitle: String?, description: String?, promise: Promise) =
        showScreen(passwordIntent(title, subtitle, description, true), promise) { it?.getStringExtra(PasswordUnlockActivity.EXTRA_UNLOCK_KEY) }

    private fun passwordIntent(title: String?, subtitle: String?, description: String?, returnKey: Boolean) =
        Intent(context, PasswordUnlockActivity::class.java).putExtra(PasswordUnlockActivity.EXTRA_TITLE, title)
            .putExtra(PasswordUnlockActivity.EXTRA_SUBTITLE, subtitle).putExtra(PasswordUnlockActivity.EXTRA_DESCRIPTION, description)
            .putExtra(PasswordUnlockActivity.EXTRA_RETURN_KEY, returnKey)

    // Request codes count up from 9000, so each screen opened here has its own code.
    private val nextRequestCode = AtomicInteger(9000)

    /** Starts [intent] for a result: [value] of the data on RESULT_OK, else the screen's error code or USER_CANCELED. */
    private fun showScreen(intent: Intent, promise: Promise, value: (Intent?) -> Any? = { true }) = attempt(promise, "SCREEN_ERROR") {
        // Checked before any listener is added, so a missing activity leaves nothing behind.
        val activity = currentActivity ?: throw AppError("NO_ACTIVITY", "No activity to show the screen from")
        val requestCode = nextRequestCode.getAndIncrement()
        val listener = object : ActivityEventListener {
            override fun onActivityResult(activity: Activity, code: Int, resultCode: Int, data: Intent?) {
                // Results for other request codes are left for other listeners.
                if (code != requestCode) return
                // Removing itself first means this listener settles the promise only once.
                reactApplicationContext.removeActivityEventListener(this)
                // Every screen opened here reports errors through PinUnlockActivity's extra keys.
                val error = data?.getStringExtra(PinUnlockActivity.EXTRA_ERROR_CODE)
                when {
                    resultCode == Activity.RESULT_OK -> promise.resolve(value(data))
                    // error is non-null here, so data can't be null.
                    error != null -> promise.reject(error, data.getStringExtra(PinUnlockActivity.EXTRA_ERROR_MESSAGE))
                    else -> promise.reject("USER_CANCELED", "The screen was closed without a result")
                }
            }
        }
        // The listener is registered before the screen starts, so the result can't arrive unseen.
        reactApplicationContext.addActivityEventListener(listener)
        try {
            activity.startActivityForResult(intent, requestCode)
        } catch (e: Exception) {
            // When the start fails, the listener is removed, and attempt rejects with SCREEN_ERROR
            // or the AppError's code.
            reactApplicationContext.removeActivityEventListener(listener)
            throw e
        }
    }

    @ReactMethod
    override fun getSigningKeyFingerprint(promise: Promise) {
        // Rejects when the signers can't be read; otherwise it resolves with the last entry of the
        // signer history.
        val signers = AppSigners.installed(context, context.packageName)
            ?: return promise.reject("NO_SIGNING_CERTIFICATE", "The app's signing certificate can't be read")
        promise.resolve(signers.history.last())
    }

    @ReactMethod
    override fun getAppInstallDate(promise: Promise) = guard(promise, "INSTALL_DATE_ERROR") {
        // Milliseconds since the epoch, as Double for the bridge.
        context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime.toDouble()
    }

    // A hinge angle sensor is taken as the sign of a foldable device.
    @ReactMethod
    override fun isFoldable(promise: Promise) = promise.resolve(context.packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_HINGE_ANGLE))

    @ReactMethod
    override fun isIgnoringBatteryOptimizations(promise: Promise) =
        promise.resolve(context.getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(context.packageName))

    @ReactMethod
    override fun requestIgnoreBatteryOptimizations(promise: Promise) = guard(promise, "BATTERY_OPTIMIZATION_ERROR") {
        val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${context.packageName}"))
        // Started from the application context, so FLAG_ACTIVITY_NEW_TASK is needed.
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    }

    @ReactMethod
    override fun isAppReviewAvailable(promise: Promise) {
        // Only asks for the review flow and resolves whether that request succeeded; nothing is
        // shown.
        ReviewManagerFactory.create(context).requestReviewFlow().addOnCompleteListener { promise.resolve(it.isSuccessful) }
    }

    @ReactMethod
    override fun requestAppReview(promise: Promise) {
        val activity = currentActivity ?: return promise.reject("NO_ACTIVITY", "No activity to show the review on")
        val manager = ReviewManagerFactory.create(context)
        // Two steps: get the review info, then launch it on the activity. A failed request rejects
        // with its message or "No review flow".
        manager.requestReviewFlow().addOnCompleteListener { request ->
            request.takeIf { it.isSuccessful }?.result?.let { info -> manager.launchReviewFlow(activity, info).addOnCompleteListener { promise.resolve(it.isSuccessful) } }
                ?: promise.reject("REVIEW_UNAVAILABLE", request.exception?.message ?: "No review flow")
        }
    }

    /** After [ttlSeconds] the clip is cleared if the clipboard still holds it. */
    @ReactMethod
    override fun copyToClipboardWithExpiration(plaintext: String, ttlSeconds: Double, requiresUserAuth: Boolean, promise: Promise) = ok(promise) {
        val clipboard = context.getSystemService(ClipboardManager::class.java)
        val clip = ClipData.newPlainText("PriroTra", plaintext)
        // When requiresUserAuth is set, the clip is marked sensitive in its description extras.
        if (requiresUserAuth) clip.description.extras = PersistableBundle().apply { putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true) }
        clipboard.setPrimaryClip(clip)
        // A ttl of 0 or less means the clip is never cleared; 30 seconds becomes 30,000 ms.
        if (ttlSeconds > 0) {
            Handler(Looper.getMainLooper()).postDelayed({
                // Clears only when the first clip item's text still equals this plaintext, so
                // anything copied later is kept.
                if (clipboard.primaryClip?.getItemAt(0)?.text?.toString() == plaintext) clipboard.clearPrimaryClip()
            }, (ttlSeconds * 1000).toLong())
        }
    }

    @ReactMethod
    override fun scanQRCode(barcodeTypes: ReadableArray?, title: String?, promise: Promise) {
        // Defaults to QR codes and an English prompt when no types or title are given.
        val options = ScanOptions().setDesiredBarcodeFormats(barcodeTypes?.toArrayList()?.map { it.toString() } ?: listOf(ScanOptions.QR_CODE))
            .setPrompt(title ?: "Scan a QR code")
        // value only runs on RESULT_OK, so the result is parsed as OK and the scanned contents are
        // resolved.
        showScreen(options.createScanIntent(context), promise) { ScanIntentResult.parseActivityResult(Activity.RESULT_OK, it).contents }
    }

    @ReactMethod
    override fun registerCredentialIdentities(promise: Promise) = attempt(promise, "CREDENTIAL_REGISTRY_ERROR") {
        // Credential ids are Base64url without padding.
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val passkeys = JSONArray(vaultStore.database().getAllPasskeysWithItems().map { (passkey, serviceName, username, email) ->
            JSONObject().put("credentialId", passkey.credentialId?.let(encoder::encodeToString)).put("rpId", passkey.rpId)
                .put("userName", username ?: email).put("displayName", passkey.displayName).put("serviceName", serviceName)
        })
        // Only items that have a password and at least one URL are registered. The user name falls
        // back to the email.
        val logins = JSONArray(vaultStore.getAllItems().filter { it.password != null && it.urls.isNotEmpty() }.map {
            JSONObject().put("itemId", it.id.toString()).put("serviceName", it.name).put("userName", it.username ?: it.email).put("urls", JSONArray(it.urls))
        })
        registry(promise) {
            // Passkeys are registered before passwords. An exception from the first call means the
            // second never runs.
            registerCredentials(RegisterCredentialsRequest("androidx.credentials.TYPE_PUBLIC_KEY_CREDENTIAL", "passkeys", passkeys.toString().toByteArray(), ByteArray(0)))
            registerCredentials(RegisterCredentialsRequest("android.credentials.TYPE_PASSWORD_CREDENTIAL", "passwords", logins.toString().toByteArray(), ByteArray(0)))
            true
        }
    }

    @ReactMethod
    override fun removeCredentialIdentities(promise: Promise) =
        registry(promise) { clearCredentialRegistry(ClearCredentialRegistryRequest(isDeleteAll = true)).isDeleted }

    // The block runs in a coroutine on the IO dispatcher, so the calling method returns before the
    // promise settles.
    private fun registry(promise: Promise, block: suspend RegistryManager.() -> Any?) {
        val registry = RegistryManager.create(context)
        CoroutineScope(Dispatchers.IO).launch {
            try {
                promise.resolve(registry.block())
            } catch (e: Exception) {
                promise.reject("CREDENTIAL_REGISTRY_ERROR", e.message ?: e.toString(), e)
            }
        }
    }

    @ReactMethod
    override fun encryptAccountKeyForMobileLogin(deviceId: String, promise: Promise) = guard(promise, "MOBILE_LOGIN_ERROR") {
        // Needs an open key chain. The account key goes to SharingOperations together with the
        // device id.
        val keys = VaultKeyStorage.keyChain ?: throw noKeyChain()
        SharingOperations.answerMobileLogin(webApi, deviceId, keys.accountKey)
    }

    @ReactMethod
    override fun decryptManifestInvitationName(manifestId: String, accountFingerprintHex: String, promise: Promise) = guard(promise, "INVITATION_DECRYPT_ERROR") {
        val privateKey = VaultKeyStorage.keyChain?.accountPrivateKey ?: throw noKeyChain()
        SharingOperations.invitationName(webApi, manifestId, accountFingerprintHex, privateKey)
    }

    /** [operationType] is the core function's snake_case name. */
    @ReactMethod
    override fun rustCall(operationType: String, payloadBase64: String, promise: Promise) = guard(promise, "RUST_CALL_ERROR") {
        SharingOperations.rustCall(operationType, SharingOperations.payload(payloadBase64))
    }

    @ReactMethod
    override fun runSharingOperation(operationType: String, payloadBase64: String, promise: Promise) = guard(promise, "SHARING_ERROR") {
        // The private key is handed over as a lambda, so the key chain is read, or
        // KEY_CHAIN_LOCKED thrown, only if SharingOperations calls it.
        SharingOperations.runSharingOperation(operationType, SharingOperations.payload(payloadBase64)) {
            VaultKeyStorage.keyChain?.accountPrivateKey ?: throw noKeyChain()
        }
    }

    @ReactMethod
    override fun credentialExchangeExportSummary(promise: Promise) = guard(promise, "CREDENTIAL_EXPORT_ERROR") {
        // The summary is built from a complete export.
        CredentialExchange.summary(CredentialExchange.export(context, vaultStore, setting("username")))
    }

    @ReactMethod
    override fun credentialExchangeExport(promise: Promise) = guard(promise, "CREDENTIAL_EXPORT_ERROR") {
        CredentialExchange.export(context, vaultStore, setting("username"))
    }

    @ReactMethod
    override fun credentialExchangeImport(envelopeJson: String, promise: Promise) = guard(promise, "CREDENTIAL_IMPORT_ERROR") {
        CredentialExchange.import(vaultStore, envelopeJson)
    }

    @ReactMethod
    override fun credentialExchangeHasPendingImport(promise: Promise) = promise.resolve(CredentialExchange.hasPendingImport())

    @ReactMethod
    override fun credentialExchangeTakeImportToken(promise: Promise) {
        // Resolves the token when one is waiting; otherwise it rejects with NO_PENDING_IMPORT.
        CredentialExchange.takeImportToken()?.let { promise.resolve(it) } ?: promise.reject("NO_PENDING_IMPORT", "No credential import is waiting")
    }
}
