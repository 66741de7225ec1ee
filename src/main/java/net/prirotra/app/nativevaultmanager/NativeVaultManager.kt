package net.prirotra.app.nativevaultmanager

import android.app.Activity
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.PersistableBundle
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.view.WindowManager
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
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.google.android.play.core.review.ReviewManagerFactory
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import java.security.KeyStore
import java.util.Base64
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.Cipher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.prirotra.app.credentialprovider.PasskeyFormFragment
import net.prirotra.app.passwordunlock.PasswordUnlockActivity
import net.prirotra.app.pinunlock.PinUnlockActivity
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
import uniffi.prirotra_core.argon2DeriveKey
import uniffi.prirotra_core.createAccountKeyHierarchyJson
import uniffi.prirotra_core.openKeyChainWithUnlockKey

/**
 * The React Native bridge module: the JS side's way to the vault store, its keys, the server and
 * the app's settings. Every method resolves or rejects its promise on every path.
 */
class NativeVaultManager(reactContext: ReactApplicationContext) : NativeVaultManagerSpec(reactContext) {
    companion object {
        private const val TAG = "NativeVaultManager"
        internal const val PREFS_NAME = "PriroTraPrefs"
        internal const val KEY_HIERARCHY = "accountKeyHierarchy"
        private const val DEFAULT_AUTO_LOCK_TIMEOUT_MS = 300_000.0
        const val MIGRATION_NONE = "none"
        const val MIGRATION_MANIFEST = "manifest"
    }

    val vaultStore: VaultStore = VaultStore.getInstance(reactContext)

    private val context: Context get() = reactApplicationContext

    internal val settings get() = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    internal val keyStorage = VaultKeyStorage(reactContext)

    /** Runs [block], rejecting an AppError with its code and anything else with [code]. */
    private inline fun guard(promise: Promise, code: String, block: () -> Unit) {
        try {
            block()
        } catch (e: AppError) {
            promise.reject(e.code, e.message, e)
        } catch (e: VaultException) {
            promise.reject(code, e.message, e)
        } catch (e: Exception) {
            Log.e(TAG, "$code: ${e.message}", e)
            promise.reject(code, e.message ?: e.toString(), e)
        }
    }

    // MARK: - Vault key and lock (job 8)

    @ReactMethod
    override fun unlockVault(promise: Promise) = guard(promise, "VAULT_UNLOCK_ERROR") {
        val key = vaultStore.vaultKey ?: throw AppError("VAULT_KEY_NOT_LOADED", "No vault key is loaded")
        vaultStore.unlockVault(key)
        promise.resolve(true)
    }

    @ReactMethod
    override fun resolveVaultKey(keyName: String, promise: Promise) {
        try {
            keyStorage.load(keyName)?.let {
                vaultStore.vaultKey = it
                resolveVaultKeyResult(promise)
                return
            }
            val cipher = keyStorage.persistedCipher(keyName)
                ?: throw AppError("VAULT_KEY_NOT_FOUND", "No vault key named $keyName is stored")
            val activity = currentActivity as? FragmentActivity
                ?: throw AppError("BIOMETRIC_UNAVAILABLE", "No activity to show the biometric prompt on")
            activity.runOnUiThread { promptForKey(activity, keyName, cipher, promise) }
        } catch (e: AppError) {
            rejectResolveVaultKey(promise, e)
        } catch (e: Exception) {
            rejectResolveVaultKeyError(promise, e)
        }
    }

    /** Shows the biometric prompt; on success the persisted key [keyName] is read with [cipher]. */
    private fun promptForKey(activity: FragmentActivity, keyName: String, cipher: Cipher, promise: Promise) {
        val callback = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                try {
                    vaultStore.vaultKey = keyStorage.loadPersisted(keyName, result.cryptoObject?.cipher ?: cipher)
                    resolveVaultKeyResult(promise)
                } catch (e: Exception) {
                    rejectResolveVaultKeyError(promise, e)
                }
            }

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                val canceled = errorCode == BiometricPrompt.ERROR_USER_CANCELED || errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON
                rejectResolveVaultKey(
                    promise,
                    AppError(if (canceled) "USER_CANCELED" else "BIOMETRIC_ERROR", errString.toString(), isAuthenticationError = true),
                )
            }
        }
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle("Unlock your vault")
            .setNegativeButtonText("Cancel")
            .build()
        BiometricPrompt(activity, activity.mainExecutor, callback).authenticate(info, BiometricPrompt.CryptoObject(cipher))
    }

    @ReactMethod
    override fun isVaultUnlocked(promise: Promise) {
        promise.resolve(vaultStore.isVaultUnlocked())
    }

    /** Locks the vault; the stored vault and the stored keys stay. */
    @ReactMethod
    override fun clearVault(promise: Promise) = guard(promise, "CLEAR_VAULT_ERROR") {
        vaultStore.lockVault()
        promise.resolve(true)
    }

    /** Ends the session: locks the vault and drops every stored key and the key chain. */
    @ReactMethod
    override fun clearSession(promise: Promise) = guard(promise, "CLEAR_SESSION_ERROR") {
        vaultStore.lockVault()
        keyStorage.clear()
        promise.resolve(true)
    }

    /** Locks the vault and drops the keys held in memory; a persisted (biometric) key stays. */
    @ReactMethod
    override fun clearEncryptionKeyFromMemory(promise: Promise) = guard(promise, "CLEAR_KEY_ERROR") {
        vaultStore.lockVault()
        keyStorage.clearMemory()
        promise.resolve(true)
    }

    @ReactMethod
    override fun hasEncryptedDatabase(promise: Promise) {
        promise.resolve(vaultStore.hasEncryptedDatabase())
    }

    /**
     * Opens the account's key chain with the unlock key (a JWK with its raw key in "k") through
     * the core, and keeps its keys: the vault key for this session and, with [preferBiometric],
     * under the Android keystore. A device with no key chain yet gets a new one for this unlock
     * key. Resolves with the key name for resolveVaultKey.
     */
    @ReactMethod
    override fun openSessionWithUnlockKey(cardKeyJwk: String, preferBiometric: Boolean, promise: Promise) {
        try {
            val unlockKey = Base64.getUrlDecoder().decode(JSONObject(cardKeyJwk).getString("k").trimEnd('='))
            val hierarchy = settings.getString(KEY_HIERARCHY, null)
                ?: createAccountKeyHierarchyJson(unlockKey).also { settings.edit().putString(KEY_HIERARCHY, it).apply() }
            val json = JSONObject(hierarchy)
            val keys = openKeyChainWithUnlockKey(
                unlockKey,
                json.getString("encryptedAccountKey"),
                json.getString("encryptedVek"),
                json.optString("encryptedAccountPrivateKey").ifEmpty { null },
            )
            VaultKeyStorage.keyChain = keys
            keyStorage.store(VaultKeyStorage.SESSION, keys.vaultEncryptionKey)
            if (preferBiometric) keyStorage.store(VaultKeyStorage.BIOMETRIC, keys.vaultEncryptionKey, persist = true)
            promise.resolve(if (preferBiometric) VaultKeyStorage.BIOMETRIC else VaultKeyStorage.SESSION)
        } catch (e: KeyChainException) {
            val code = when (e) {
                is KeyChainException.UnlockKeyRejected -> "UNLOCK_KEY_REJECTED"
                is KeyChainException.AccountKeyRejected -> "ACCOUNT_KEY_REJECTED"
                is KeyChainException.KeyChainUnreadable -> "KEY_CHAIN_UNREADABLE"
            }
            rejectResolveVaultKey(promise, AppError(code, e.message ?: code, isAuthenticationError = true, cause = e))
        } catch (e: Exception) {
            rejectResolveVaultKeyError(promise, e)
        }
    }

    /** The open key chain: vault and account keys as base64, the account private key JWK. */
    @ReactMethod
    override fun getAccountKeyChain(promise: Promise) {
        val keys = VaultKeyStorage.keyChain ?: return promise.reject("KEY_CHAIN_LOCKED", "No key chain is open")
        promise.resolve(
            Arguments.createMap().apply {
                putString("vaultEncryptionKey", Base64.getEncoder().encodeToString(keys.vaultEncryptionKey))
                putString("accountKey", Base64.getEncoder().encodeToString(keys.accountKey))
                putString("accountPrivateKey", keys.accountPrivateKey)
            },
        )
    }

    /** The core's key derivation (Argon2); [paramsJson] holds iterations, memorySize (KiB), parallelism. */
    @ReactMethod
    override fun deriveKeyFromPassword(password: String, saltBase64: String, kdfAlgorithm: String, paramsJson: String, promise: Promise) {
        try {
            val settingsJson = JSONObject(paramsJson).put("type", kdfAlgorithm).toString()
            val key = argon2DeriveKey(password, Base64.getDecoder().decode(saltBase64), settingsJson)
            promise.resolve(Base64.getEncoder().encodeToString(key))
        } catch (e: Argon2Exception) {
            promise.reject("INVALID_KDF_PARAMETERS", e.message, e)
        } catch (e: Exception) {
            promise.reject("KEY_DERIVATION_ERROR", e.message ?: e.toString(), e)
        }
    }

    @ReactMethod
    override fun isKeystoreAvailable(promise: Promise) {
        promise.resolve(runCatching { KeyStore.getInstance("AndroidKeyStore").load(null) }.isSuccess)
    }

    @ReactMethod
    override fun isBiometricsAvailableOnDevice(promise: Promise) {
        promise.resolve(biometricsAvailable())
    }

    /** Biometrics work on the device and a vault key is kept for biometric unlock. */
    @ReactMethod
    override fun isBiometricUnlockAvailable(promise: Promise) {
        promise.resolve(biometricsAvailable() && keyStorage.isPersisted(VaultKeyStorage.BIOMETRIC))
    }

    private fun biometricsAvailable() =
        BiometricManager.from(context).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS

    // MARK: - Vault database (job 9)

    /** Rows of the query as maps of column to value (blobs as base64). */
    @ReactMethod
    override fun executeQuery(query: String, params: ReadableArray, promise: Promise) = guard(promise, "QUERY_ERROR") {
        val rows = JSONArray(vaultStore.database().query(query, paramsJson(params)))
        val result = Arguments.createArray()
        for (i in 0 until rows.length()) result.pushMap(toWritableMap(rows.getJSONObject(i)))
        promise.resolve(result)
    }

    /** Runs a write statement; resolves with the number of rows it changed. */
    @ReactMethod
    override fun executeUpdate(query: String, params: ReadableArray, promise: Promise) = guard(promise, "UPDATE_ERROR") {
        val values = params.toArrayList().map { v ->
            when (v) {
                null -> SqlValue.Null
                is Boolean -> SqlValue.Integer(if (v) 1 else 0)
                is Number -> if (v.toDouble() % 1.0 == 0.0) SqlValue.Integer(v.toLong()) else SqlValue.Real(v.toDouble())
                else -> SqlValue.Text(v.toString())
            }
        }
        promise.resolve(vaultStore.database().execute(query, values).toDouble())
    }

    @ReactMethod
    override fun executeRaw(query: String, promise: Promise) = guard(promise, "RAW_QUERY_ERROR") {
        vaultStore.database().executeBatch(query)
        promise.resolve(null)
    }

    @ReactMethod
    override fun beginTransaction(promise: Promise) = guard(promise, "TRANSACTION_ERROR") {
        vaultStore.database().execute("BEGIN TRANSACTION", emptyList())
        promise.resolve(null)
    }

    /** Commits, then stores the encrypted vault and marks it dirty. */
    @ReactMethod
    override fun commitTransaction(operationType: String, promise: Promise) = guard(promise, "TRANSACTION_ERROR") {
        vaultStore.database().execute("COMMIT", emptyList())
        vaultStore.persistAndMarkDirty()
        Log.d(TAG, "Committed $operationType")
        promise.resolve(null)
    }

    @ReactMethod
    override fun rollbackTransaction(promise: Promise) = guard(promise, "TRANSACTION_ERROR") {
        vaultStore.database().execute("ROLLBACK", emptyList())
        promise.resolve(null)
    }

    @ReactMethod
    override fun persistAndMarkDirty(operationType: String, promise: Promise) = guard(promise, "PERSIST_ERROR") {
        vaultStore.persistAndMarkDirty()
        Log.d(TAG, "Persisted $operationType")
        promise.resolve(null)
    }

    /** Records the copy of an item's field as a use of the item on this device; stores the vault if recorded. */
    @ReactMethod
    override fun recordItemCopy(itemId: String, fieldKey: String, promise: Promise) = guard(promise, "RECORD_USE_ERROR") {
        val item = vaultStore.getAllItems().firstOrNull { it.id.toString().equals(itemId, ignoreCase = true) }
            ?: throw AppError("ITEM_NOT_FOUND", "No item $itemId")
        val recorded = vaultStore.database().recordItemUse(item.id.toString(), item.manifestId, deviceId(), ItemUsageAction.COPY)
        if (recorded) vaultStore.persistAndMarkDirty()
        Log.d(TAG, "Copied $fieldKey of $itemId")
        promise.resolve(recorded)
    }

    /** This install's device id, made once. */
    internal fun deviceId(): String = settings.getString("deviceId", null)
        ?: UUID.randomUUID().toString().also { settings.edit().putString("deviceId", it).apply() }

    private fun paramsJson(params: ReadableArray) = JSONArray(
        params.toArrayList().map { if (it is Double && it % 1.0 == 0.0) it.toLong() else it ?: JSONObject.NULL },
    ).toString()

    private fun toWritableMap(json: JSONObject): WritableMap = Arguments.createMap().apply {
        for (key in json.keys()) {
            when (val v = json.get(key)) {
                JSONObject.NULL -> putNull(key)
                is Boolean -> putBoolean(key, v)
                is Number -> putDouble(key, v.toDouble())
                else -> putString(key, v.toString())
            }
        }
    }

    // MARK: - Migration (job 11)

    /**
     * What the open vault needs: "manifest" while the account has no personal manifest yet or
     * rows from before manifests (an empty manifest id) remain, "none" otherwise.
     */
    @ReactMethod
    override fun getVaultMigrationStatus(promise: Promise) {
        try {
            val needed = legacyItemCount() > 0 || legacyRowCount() > 0 || personalManifestId() == null
            resolveVaultMigrationStatus(promise, if (needed) MIGRATION_MANIFEST else MIGRATION_NONE)
        } catch (e: AppError) {
            rejectVaultMigrationStatus(promise, e)
        } catch (e: Exception) {
            rejectVaultMigrationStatusError(promise, e)
        }
    }

    /**
     * Gives the account its personal manifest if it has none, moves the rows from before manifests
     * into it in one step through the core, then stores the vault and marks it dirty.
     */
    @ReactMethod
    override fun migrateVaultManifest(promise: Promise) {
        try {
            val items = legacyItemCount()
            val needed = items > 0 || legacyRowCount() > 0 || personalManifestId() == null
            val manifestId = personalManifestId() ?: UUID.randomUUID().toString().also {
                vaultStore.prefs.edit().putString(PasskeyFormFragment.PERSONAL_MANIFEST_ID, it).apply()
            }
            if (needed) {
                val statements = JSONArray(
                    listOf("items", "fields", "passkeys", "totp_codes").map {
                        JSONObject().put("sql", "UPDATE $it SET manifest_id = ? WHERE manifest_id = ''").put("params", JSONArray().put(manifestId))
                    },
                )
                vaultStore.database().exec(statements.toString())
                vaultStore.persistAndMarkDirty()
            }
            resolveMigrateVaultManifest(
                promise,
                Arguments.createMap().apply {
                    putString("kind", if (needed) MIGRATION_MANIFEST else MIGRATION_NONE)
                    putBoolean("migrated", needed)
                    putInt("migratedItemCount", items)
                    putString("personalManifestId", manifestId)
                },
            )
        } catch (e: Exception) {
            rejectMigrateVaultManifest(e, promise)
        }
    }

    private fun personalManifestId(): String? = vaultStore.prefs.getString(PasskeyFormFragment.PERSONAL_MANIFEST_ID, null)

    private fun legacyItemCount(): Int =
        JSONArray(vaultStore.database().query("SELECT COUNT(*) AS n FROM items WHERE manifest_id = ''", "[]")).getJSONObject(0).getInt("n")

    private fun legacyRowCount(): Int = JSONArray(
        vaultStore.database().query(
            "SELECT (SELECT COUNT(*) FROM fields WHERE manifest_id = '') + (SELECT COUNT(*) FROM passkeys WHERE manifest_id = '')" +
                " + (SELECT COUNT(*) FROM totp_codes WHERE manifest_id = '') AS n",
            "[]",
        ),
    ).getJSONObject(0).getInt("n")

    // MARK: - Settings (job 12)

    @ReactMethod
    override fun setUsername(username: String, promise: Promise) = putSetting(promise) { putString("username", username) }

    @ReactMethod
    override fun getUsername(promise: Promise) {
        promise.resolve(settings.getString("username", null))
    }

    @ReactMethod
    override fun clearUsername(promise: Promise) = putSetting(promise) { remove("username") }

    @ReactMethod
    override fun setAutoLockTimeout(timeoutMs: Double, promise: Promise) =
        putSetting(promise) { putLong("autoLockTimeout", timeoutMs.toLong()) }

    @ReactMethod
    override fun getAutoLockTimeout(promise: Promise) {
        promise.resolve(
            if (settings.contains("autoLockTimeout")) settings.getLong("autoLockTimeout", 0).toDouble() else DEFAULT_AUTO_LOCK_TIMEOUT_MS,
        )
    }

    @ReactMethod
    override fun setScreenCaptureProtection(enabled: Boolean, promise: Promise) {
        settings.edit().putBoolean("screenCaptureProtection", enabled).apply()
        applySecureFlag()
        promise.resolve(true)
    }

    @ReactMethod
    override fun getScreenCaptureProtection(promise: Promise) {
        promise.resolve(settings.getBoolean("screenCaptureProtection", false))
    }

    @ReactMethod
    override fun setBlockScreenshots(block: Boolean, promise: Promise) {
        settings.edit().putBoolean("blockScreenshots", block).apply()
        applySecureFlag()
        promise.resolve(true)
    }

    @ReactMethod
    override fun getBlockScreenshots(promise: Promise) {
        promise.resolve(settings.getBoolean("blockScreenshots", false))
    }

    /** FLAG_SECURE on the current activity while screen capture protection or screenshot blocking is on. */
    private fun applySecureFlag() {
        val activity = currentActivity ?: return
        val secure = settings.getBoolean("screenCaptureProtection", false) || settings.getBoolean("blockScreenshots", false)
        activity.runOnUiThread {
            if (secure) {
                activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
            } else {
                activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            }
        }
    }

    @ReactMethod
    override fun getVaultMetadata(promise: Promise) {
        promise.resolve(settings.getString("vaultMetadata", null))
    }

    @ReactMethod
    override fun storeMetadata(jsonString: String, promise: Promise) = putSetting(promise) { putString("vaultMetadata", jsonString) }

    @ReactMethod
    override fun getUnlockKeyDerivationParams(promise: Promise) {
        promise.resolve(settings.getString("unlockKeyDerivationParams", null))
    }

    @ReactMethod
    override fun storeUnlockKeyDerivationParams(paramsJson: String, promise: Promise) =
        putSetting(promise) { putString("unlockKeyDerivationParams", paramsJson) }

    /** The enabled unlock methods; only the password until set. */
    @ReactMethod
    override fun getAuthMethods(promise: Promise) {
        val methods = JSONArray(settings.getString("authMethods", """["password"]"""))
        promise.resolve(Arguments.createArray().apply { for (i in 0 until methods.length()) pushString(methods.getString(i)) })
    }

    @ReactMethod
    override fun setAuthMethods(methods: ReadableArray, promise: Promise) =
        putSetting(promise) { putString("authMethods", JSONArray(methods.toArrayList()).toString()) }

    @ReactMethod
    override fun setAutofillCopyTotpOnFill(enabled: Boolean, promise: Promise) =
        putSetting(promise) { putBoolean("autofillCopyTotpOnFill", enabled) }

    @ReactMethod
    override fun getAutofillCopyTotpOnFill(promise: Promise) {
        promise.resolve(settings.getBoolean("autofillCopyTotpOnFill", true))
    }

    @ReactMethod
    override fun setAutofillShowSearchText(show: Boolean, promise: Promise) =
        putSetting(promise) { putBoolean("autofillShowSearchText", show) }

    @ReactMethod
    override fun getAutofillShowSearchText(promise: Promise) {
        promise.resolve(settings.getBoolean("autofillShowSearchText", false))
    }

    private inline fun putSetting(promise: Promise, edit: android.content.SharedPreferences.Editor.() -> Unit) {
        settings.edit().apply(edit).apply()
        promise.resolve(true)
    }

    // MARK: - Autofill (job 13)

    @ReactMethod
    override fun getAutofillTrustedApps(promise: Promise) {
        promise.resolve(TrustedAppStore.listJson(context))
    }

    @ReactMethod
    override fun removeAutofillTrustedApp(packageName: String, promise: Promise) {
        TrustedAppStore.remove(context, packageName)
        promise.resolve(true)
    }

    /** Starts the system's autofill service settings, asking for this app as the service. */
    @ReactMethod
    override fun openAutofillSettingsPage(promise: Promise) = guard(promise, "AUTOFILL_SETTINGS_ERROR") {
        val intent = Intent(Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE, Uri.parse("package:${context.packageName}"))
        val activity = currentActivity
        if (activity != null) activity.startActivity(intent) else context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        promise.resolve(true)
    }

    // MARK: - Server and sync (job 10)

    @ReactMethod
    override fun getSyncState(promise: Promise) {
        promise.reject("NOT_IMPLEMENTED", "getSyncState (issue 8)")
    }

    @ReactMethod
    override fun syncVaultWithServer(promise: Promise) {
        promise.reject("NOT_IMPLEMENTED", "syncVaultWithServer (issue 8)")
    }

    @ReactMethod
    override fun checkSyncStatus(promise: Promise) {
        promise.reject("NOT_IMPLEMENTED", "checkSyncStatus (issue 8)")
    }

    @ReactMethod
    override fun markVaultClean(uploadedRevision: Double, completionVersion: Double, promise: Promise) {
        promise.reject("NOT_IMPLEMENTED", "markVaultClean (issue 8)")
    }

    @ReactMethod
    override fun setVaultSyncHold(holderName: String?, promise: Promise) {
        promise.reject("NOT_IMPLEMENTED", "setVaultSyncHold (issue 8)")
    }

    @ReactMethod
    override fun getVaultSyncLogs(promise: Promise) {
        promise.reject("NOT_IMPLEMENTED", "getVaultSyncLogs (issue 8)")
    }

    @ReactMethod
    override fun getServerVersion(promise: Promise) {
        promise.reject("NOT_IMPLEMENTED", "getServerVersion (issue 8)")
    }

    @ReactMethod
    override fun executeWebApiRequest(method: String, endpoint: String, body: String?, contentType: String, skipRetry: Boolean, promise: Promise) {
        promise.reject("NOT_IMPLEMENTED", "executeWebApiRequest (issue 8)")
    }

    @ReactMethod
    override fun setAuthTokens(accessToken: String, refreshToken: String, promise: Promise) {
        promise.reject("NOT_IMPLEMENTED", "setAuthTokens (issue 8)")
    }

    @ReactMethod
    override fun clearAuthTokens(promise: Promise) {
        promise.reject("NOT_IMPLEMENTED", "clearAuthTokens (issue 8)")
    }

    @ReactMethod
    override fun getAccessToken(promise: Promise) {
        promise.reject("NOT_IMPLEMENTED", "getAccessToken (issue 8)")
    }

    @ReactMethod
    override fun revokeTokens(promise: Promise) {
        promise.reject("NOT_IMPLEMENTED", "revokeTokens (issue 8)")
    }

    @ReactMethod
    override fun authenticateUser(passwordHash: String?, totpCode: String?, effectiveRequiredRoles: ReadableArray?, retryAfter: String?, refreshTokenValidityDays: Double, promise: Promise) {
        promise.reject("NOT_IMPLEMENTED", "authenticateUser (issue 8)")
    }

    @ReactMethod
    override fun getCapabilities(promise: Promise) {
        promise.reject("NOT_IMPLEMENTED", "getCapabilities (issue 8)")
    }

    @ReactMethod
    override fun setApiUrl(apiUrl: String, promise: Promise) {
        promise.reject("NOT_IMPLEMENTED", "setApiUrl (issue 8)")
    }

    @ReactMethod
    override fun getApiUrl(promise: Promise) {
        promise.reject("NOT_IMPLEMENTED", "getApiUrl (issue 8)")
    }

    @ReactMethod
    override fun setClientUrl(url: String, promise: Promise) {
        promise.reject("NOT_IMPLEMENTED", "setClientUrl (issue 8)")
    }

    @ReactMethod
    override fun getClientUrl(promise: Promise) {
        promise.reject("NOT_IMPLEMENTED", "getClientUrl (issue 8)")
    }

    @ReactMethod
    override fun getCustomProxyHeaders(promise: Promise) {
        promise.reject("NOT_IMPLEMENTED", "getCustomProxyHeaders (issue 8)")
    }

    @ReactMethod
    override fun setCustomProxyHeaders(headers: String, promise: Promise) {
        promise.reject("NOT_IMPLEMENTED", "setCustomProxyHeaders (issue 8)")
    }

    @ReactMethod
    override fun getOfflineMode(promise: Promise) {
        promise.reject("NOT_IMPLEMENTED", "getOfflineMode (issue 8)")
    }

    @ReactMethod
    override fun setOfflineMode(enabled: Boolean, promise: Promise) {
        promise.reject("NOT_IMPLEMENTED", "setOfflineMode (issue 8)")
    }

    @ReactMethod
    override fun getPersonalManifestId(promise: Promise) {
        promise.reject("NOT_IMPLEMENTED", "getPersonalManifestId (issue 8)")
    }

    // MARK: - PIN and password screens, platform, passkey identities (issue 9: jobs 14, 15, 17)

    @ReactMethod
    override fun isPinEnabled(promise: Promise) = guard(promise, "PIN_ERROR") {
        promise.resolve(PinUnlockActivity.isEnabled(context))
    }

    @ReactMethod
    override fun removeAndDisablePin(promise: Promise) {
        PinUnlockActivity.disable(context)
        promise.resolve(true)
    }

    @ReactMethod
    override fun showPinSetup(promise: Promise) = showScreen(pinIntent(PinUnlockActivity.MODE_SETUP), promise) { true }

    @ReactMethod
    override fun showPinUnlock(promise: Promise) = showScreen(pinIntent(PinUnlockActivity.MODE_UNLOCK), promise) { true }

    private fun pinIntent(mode: String) = Intent(context, PinUnlockActivity::class.java).putExtra(PinUnlockActivity.EXTRA_MODE, mode)

    @ReactMethod
    override fun showPasswordUnlock(title: String?, subtitle: String?, description: String?, promise: Promise) =
        showScreen(passwordIntent(title, subtitle, description, false), promise) { true }

    @ReactMethod
    override fun showPasswordUnlockForKey(title: String?, subtitle: String?, description: String?, promise: Promise) =
        showScreen(passwordIntent(title, subtitle, description, true), promise) { it?.getStringExtra(PasswordUnlockActivity.EXTRA_UNLOCK_KEY) }

    /** The password screen; it supplies the texts that are null. With [returnKey] it hands the unlock key back instead of unlocking. */
    private fun passwordIntent(title: String?, subtitle: String?, description: String?, returnKey: Boolean) =
        Intent(context, PasswordUnlockActivity::class.java)
            .putExtra(PasswordUnlockActivity.EXTRA_TITLE, title)
            .putExtra(PasswordUnlockActivity.EXTRA_SUBTITLE, subtitle)
            .putExtra(PasswordUnlockActivity.EXTRA_DESCRIPTION, description)
            .putExtra(PasswordUnlockActivity.EXTRA_RETURN_KEY, returnKey)

    private val nextRequestCode = AtomicInteger(9000)

    /**
     * Starts [intent] from the current activity and settles [promise] when its result comes back:
     * [value] of the result data on RESULT_OK, the screen's error code, or USER_CANCELED.
     */
    private fun showScreen(intent: Intent, promise: Promise, value: (Intent?) -> Any?) {
        val activity = currentActivity ?: return promise.reject("NO_ACTIVITY", "No activity to show the screen from")
        val requestCode = nextRequestCode.getAndIncrement()
        reactApplicationContext.addActivityEventListener(object : ActivityEventListener {
            override fun onActivityResult(activity: Activity, requestCode2: Int, resultCode: Int, data: Intent?) {
                if (requestCode2 != requestCode) return
                reactApplicationContext.removeActivityEventListener(this)
                val error = data?.getStringExtra(PinUnlockActivity.EXTRA_ERROR_CODE)
                when {
                    resultCode == Activity.RESULT_OK -> promise.resolve(value(data))
                    error != null -> promise.reject(error, data.getStringExtra(PinUnlockActivity.EXTRA_ERROR_MESSAGE))
                    else -> promise.reject("USER_CANCELED", "The screen was closed without a result")
                }
            }
        })
        activity.startActivityForResult(intent, requestCode)
    }

    @ReactMethod
    override fun getSigningKeyFingerprint(promise: Promise) {
        val signers = AppSigners.installed(context, context.packageName)
            ?: return promise.reject("NO_SIGNING_CERTIFICATE", "The app's signing certificate can't be read")
        promise.resolve(signers.history.last())
    }

    @ReactMethod
    override fun getAppInstallDate(promise: Promise) = guard(promise, "INSTALL_DATE_ERROR") {
        promise.resolve(context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime.toDouble())
    }

    @ReactMethod
    override fun isFoldable(promise: Promise) {
        promise.resolve(context.packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_HINGE_ANGLE))
    }

    @ReactMethod
    override fun isIgnoringBatteryOptimizations(promise: Promise) {
        promise.resolve(context.getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(context.packageName))
    }

    @ReactMethod
    override fun requestIgnoreBatteryOptimizations(promise: Promise) = guard(promise, "BATTERY_OPTIMIZATION_ERROR") {
        val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${context.packageName}"))
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        promise.resolve(true)
    }

    @ReactMethod
    override fun isAppReviewAvailable(promise: Promise) {
        ReviewManagerFactory.create(context).requestReviewFlow().addOnCompleteListener { promise.resolve(it.isSuccessful) }
    }

    @ReactMethod
    override fun requestAppReview(promise: Promise) {
        val activity = currentActivity ?: return promise.reject("NO_ACTIVITY", "No activity to show the review on")
        val manager = ReviewManagerFactory.create(context)
        manager.requestReviewFlow().addOnCompleteListener { request ->
            val info = request.result
            if (info == null) {
                promise.reject("REVIEW_UNAVAILABLE", request.exception?.message ?: "No review flow")
            } else {
                manager.launchReviewFlow(activity, info).addOnCompleteListener { promise.resolve(it.isSuccessful) }
            }
        }
    }

    @ReactMethod
    override fun copyToClipboardWithExpiration(plaintext: String, ttlSeconds: Double, requiresUserAuth: Boolean, promise: Promise) {
        val clipboard = context.getSystemService(ClipboardManager::class.java)
        val clip = ClipData.newPlainText("PriroTra", plaintext)
        if (requiresUserAuth) clip.description.extras = PersistableBundle().apply { putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true) }
        clipboard.setPrimaryClip(clip)
        if (ttlSeconds > 0) {
            // Cleared only if it still holds this text, not something copied since.
            Handler(Looper.getMainLooper()).postDelayed({
                if (clipboard.primaryClip?.getItemAt(0)?.text?.toString() == plaintext) clipboard.clearPrimaryClip()
            }, (ttlSeconds * 1000).toLong())
        }
        promise.resolve(true)
    }

    @ReactMethod
    override fun scanQRCode(barcodeTypes: ReadableArray?, title: String?, promise: Promise) {
        val options = ScanOptions()
            .setDesiredBarcodeFormats(barcodeTypes?.toArrayList()?.map { it.toString() } ?: listOf(ScanOptions.QR_CODE))
            .setPrompt(title ?: "Scan a QR code")
        showScreen(options.createScanIntent(context), promise) { ScanIntentResult.parseActivityResult(Activity.RESULT_OK, it).contents }
    }

    @ReactMethod
    override fun registerCredentialIdentities(promise: Promise) = guard(promise, "CREDENTIAL_REGISTRY_ERROR") {
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val passkeys = JSONArray(vaultStore.database().getAllPasskeysWithItems().map { (passkey, serviceName, username, email) ->
            JSONObject()
                .put("credentialId", passkey.credentialId?.let(encoder::encodeToString))
                .put("rpId", passkey.rpId)
                .put("userName", username ?: email)
                .put("displayName", passkey.displayName)
                .put("serviceName", serviceName)
        })
        val logins = JSONArray(vaultStore.getAllItems().filter { it.password != null && it.urls.isNotEmpty() }.map {
            JSONObject().put("itemId", it.id.toString()).put("serviceName", it.name).put("userName", it.username ?: it.email).put("urls", JSONArray(it.urls))
        })
        val registry = RegistryManager.create(context)
        // One registry of each type; its credentials are the identities as a JSON array.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                registry.registerCredentials(RegisterCredentialsRequest("androidx.credentials.TYPE_PUBLIC_KEY_CREDENTIAL", "passkeys", passkeys.toString().toByteArray(), ByteArray(0)))
                registry.registerCredentials(RegisterCredentialsRequest("android.credentials.TYPE_PASSWORD_CREDENTIAL", "passwords", logins.toString().toByteArray(), ByteArray(0)))
                promise.resolve(true)
            } catch (e: Exception) {
                promise.reject("CREDENTIAL_REGISTRY_ERROR", e.message ?: e.toString(), e)
            }
        }
    }

    @ReactMethod
    override fun removeCredentialIdentities(promise: Promise) {
        val registry = RegistryManager.create(context)
        CoroutineScope(Dispatchers.IO).launch {
            try {
                promise.resolve(registry.clearCredentialRegistry(ClearCredentialRegistryRequest(isDeleteAll = true)).isDeleted)
            } catch (e: Exception) {
                promise.reject("CREDENTIAL_REGISTRY_ERROR", e.message ?: e.toString(), e)
            }
        }
    }

    // MARK: - Accounts, sharing, credential exchange (issue 10: jobs 16, 18)

    /**
     * Answers the server's mobile login request [deviceId] with the account key encrypted for the
     * asking device's public key; resolves with the encrypted key that was sent.
     */
    @ReactMethod
    override fun encryptAccountKeyForMobileLogin(deviceId: String, promise: Promise) = guard(promise, "MOBILE_LOGIN_ERROR") {
        val keys = VaultKeyStorage.keyChain ?: throw AppError("KEY_CHAIN_LOCKED", "No key chain is open")
        promise.resolve(SharingOperations.answerMobileLogin(WebApiService(context), deviceId, keys.accountKey))
    }

    /** The name of the server's invitation of this account's key [accountFingerprintHex] to [manifestId], decrypted. */
    @ReactMethod
    override fun decryptManifestInvitationName(manifestId: String, accountFingerprintHex: String, promise: Promise) = guard(promise, "INVITATION_DECRYPT_ERROR") {
        val privateKey = VaultKeyStorage.keyChain?.accountPrivateKey ?: throw AppError("KEY_CHAIN_LOCKED", "No key chain with a private key is open")
        promise.resolve(SharingOperations.invitationName(WebApiService(context), manifestId, accountFingerprintHex, privateKey))
    }

    /** Calls the core function [operationType] (its snake_case name) with the payload's arguments. */
    @ReactMethod
    override fun rustCall(operationType: String, payloadBase64: String, promise: Promise) = guard(promise, "RUST_CALL_ERROR") {
        promise.resolve(SharingOperations.rustCall(operationType, SharingOperations.payload(payloadBase64)))
    }

    /** encryptManifestKey (for a recipient's public key) or decryptManifestKey (with the account's private key). */
    @ReactMethod
    override fun runSharingOperation(operationType: String, payloadBase64: String, promise: Promise) = guard(promise, "SHARING_ERROR") {
        promise.resolve(
            SharingOperations.runSharingOperation(operationType, SharingOperations.payload(payloadBase64)) {
                VaultKeyStorage.keyChain?.accountPrivateKey ?: throw AppError("KEY_CHAIN_LOCKED", "No key chain with a private key is open")
            },
        )
    }

    @ReactMethod
    override fun credentialExchangeExportSummary(promise: Promise) = guard(promise, "CREDENTIAL_EXPORT_ERROR") {
        promise.resolve(CredentialExchange.summary(CredentialExchange.export(context, vaultStore, settings.getString("username", null))))
    }

    @ReactMethod
    override fun credentialExchangeExport(promise: Promise) = guard(promise, "CREDENTIAL_EXPORT_ERROR") {
        promise.resolve(CredentialExchange.export(context, vaultStore, settings.getString("username", null)))
    }

    /** Adds the envelope's (a CXF header's) items to the vault; resolves with how many. */
    @ReactMethod
    override fun credentialExchangeImport(envelopeJson: String, promise: Promise) = guard(promise, "CREDENTIAL_IMPORT_ERROR") {
        promise.resolve(CredentialExchange.import(vaultStore, envelopeJson))
    }

    @ReactMethod
    override fun credentialExchangeHasPendingImport(promise: Promise) = promise.resolve(CredentialExchange.hasPendingImport())

    @ReactMethod
    override fun credentialExchangeTakeImportToken(promise: Promise) {
        CredentialExchange.takeImportToken()?.let { promise.resolve(it) }
            ?: promise.reject("NO_PENDING_IMPORT", "No credential import is waiting")
    }
}
