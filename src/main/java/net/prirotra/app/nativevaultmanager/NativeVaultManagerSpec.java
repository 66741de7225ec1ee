/*
 * Declares the contract for a React Native module: an abstract base that a concrete subclass must
 * implement before the module can be used. Each abstract method is exposed to JavaScript through
 * @ReactMethod, returns void, and reports its outcome only through the Promise passed as its last
 * argument. JavaScript callers therefore await a result that the subclass must resolve or reject.
 * The class holds no state of its own and hands the React context to its superclass. The methods
 * are grouped by MARK comments covering authentication, database, settings, sync, autofill and
 * platform features.
 */
package net.prirotra.app.nativevaultmanager;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Abstract Java base class for NativeVaultManager TurboModule.
 */
public abstract class NativeVaultManagerSpec extends ReactContextBaseJavaModule implements TurboModule {
  /**
   * getName returns this string, and React Native registers the module under that name, so
   * JavaScript code finds the module by this exact value; renaming it would break every lookup
   * from the JavaScript side.
   */
  public static final String NAME = "NativeVaultManager";

  /**
   * The context is kept by ReactContextBaseJavaModule, so subclasses reach it through the
   * superclass rather than a field here.
   */
  public NativeVaultManagerSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  /**
   * Returns the shared constant so the registered name and NAME cannot drift apart.
   */
  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  // MARK: - Authentication

  @ReactMethod
  public abstract void unlockVault(Promise promise);

  /**
   * Like every method in this spec, the result is not returned; the implementation must settle the
   * promise exactly once, or the awaiting JavaScript call never completes.
   */
  @ReactMethod
  public abstract void resolveVaultKey(String keyName, Promise promise);

  @ReactMethod
  public abstract void isVaultUnlocked(Promise promise);

  @ReactMethod
  public abstract void clearVault(Promise promise);

  @ReactMethod
  public abstract void clearSession(Promise promise);

  /**
   * beginTransaction, commitTransaction and rollbackTransaction form a set, but nothing in this
   * spec enforces calling them in order; any pairing or nesting rules belong to the subclass.
   */
  @ReactMethod
  public abstract void beginTransaction(Promise promise);

  /**
   * commitTransaction and persistAndMarkDirty both take an operationType string, which the bridge
   * passes through unchanged for the implementation to interpret.
   */
  @ReactMethod
  public abstract void commitTransaction(String operationType, Promise promise);

  @ReactMethod
  public abstract void rollbackTransaction(Promise promise);

  @ReactMethod
  public abstract void persistAndMarkDirty(String operationType, Promise promise);

  // MARK: - Database Operations

  @ReactMethod
  public abstract void hasEncryptedDatabase(Promise promise);

  /**
   * executeQuery and executeUpdate take bound values as a ReadableArray converted from a
   * JavaScript array; executeRaw below receives only the query text and no parameter array.
   */
  @ReactMethod
  public abstract void executeQuery(String query, ReadableArray params, Promise promise);

  @ReactMethod
  public abstract void executeUpdate(String query, ReadableArray params, Promise promise);

  @ReactMethod
  public abstract void executeRaw(String query, Promise promise);

  // MARK: - Settings & Configuration

  @ReactMethod
  public abstract void setUsername(String username, Promise promise);

  @ReactMethod
  public abstract void getUsername(Promise promise);

  @ReactMethod
  public abstract void clearUsername(Promise promise);

  @ReactMethod
  public abstract void isBiometricsAvailableOnDevice(Promise promise);

  @ReactMethod
  public abstract void isBiometricUnlockAvailable(Promise promise);

  @ReactMethod
  public abstract void setScreenCaptureProtection(boolean enabled, Promise promise);

  @ReactMethod
  public abstract void getScreenCaptureProtection(Promise promise);

  @ReactMethod
  public abstract void getSigningKeyFingerprint(Promise promise);

  @ReactMethod
  public abstract void getAppInstallDate(Promise promise);

  @ReactMethod
  public abstract void getOfflineMode(Promise promise);

  @ReactMethod
  public abstract void setOfflineMode(boolean enabled, Promise promise);

  @ReactMethod
  public abstract void getSyncState(Promise promise);

  @ReactMethod
  public abstract void syncVaultWithServer(Promise promise);

  @ReactMethod
  public abstract void checkSyncStatus(Promise promise);

  /**
   * Only body is marked nullable here, so a JavaScript call may pass null for it. skipRetry
   * arrives as a Java boolean.
   */
  @ReactMethod
  public abstract void executeWebApiRequest(String method, String endpoint, @Nullable String body, String contentType, boolean skipRetry, Promise promise);

  @ReactMethod
  public abstract void revokeTokens(Promise promise);

  /**
   * JavaScript numbers cross the bridge as double, so a revision sent as 42 arrives as 42.0; any
   * narrowing to an integer type is the implementation's job.
   */
  @ReactMethod
  public abstract void markVaultClean(double uploadedRevision, double completionVersion, Promise promise);

  /**
   * holderName is nullable, so a JavaScript caller may pass null instead of a string.
   */
  @ReactMethod
  public abstract void setVaultSyncHold(@Nullable String holderName, Promise promise);

  @ReactMethod
  public abstract void getVaultSyncLogs(Promise promise);

  @ReactMethod
  public abstract void getServerVersion(Promise promise);

  @ReactMethod
  public abstract void setAuthTokens(String accessToken, String refreshToken, Promise promise);

  @ReactMethod
  public abstract void clearAuthTokens(Promise promise);

  @ReactMethod
  public abstract void getAccessToken(Promise promise);

  @ReactMethod
  public abstract void getAccountKeyChain(Promise promise);

  // MARK: - Metadata Operations

  @ReactMethod
  public abstract void getVaultMetadata(Promise promise);

  @ReactMethod
  public abstract void storeMetadata(String jsonString, Promise promise);

  // MARK: - Auto-Lock Timeout Settings

  @ReactMethod
  public abstract void setAutoLockTimeout(double timeoutMs, Promise promise);

  @ReactMethod
  public abstract void getAutoLockTimeout(Promise promise);

  // MARK: - Security Settings

  @ReactMethod
  public abstract void setBlockScreenshots(boolean block, Promise promise);

  @ReactMethod
  public abstract void getBlockScreenshots(Promise promise);

  // MARK: - Migration Operations

  @ReactMethod
  public abstract void getVaultMigrationStatus(Promise promise);

  @ReactMethod
  public abstract void migrateVaultManifest(Promise promise);

  // MARK: - Autofill Trusted Apps

  @ReactMethod
  public abstract void getAutofillTrustedApps(Promise promise);

  @ReactMethod
  public abstract void removeAutofillTrustedApp(String packageName, Promise promise);

  // MARK: - Autofill Settings

  @ReactMethod
  public abstract void setAutofillCopyTotpOnFill(boolean enabled, Promise promise);

  @ReactMethod
  public abstract void getAutofillCopyTotpOnFill(Promise promise);

  @ReactMethod
  public abstract void setAutofillShowSearchText(boolean show, Promise promise);

  @ReactMethod
  public abstract void getAutofillShowSearchText(Promise promise);

  // MARK: - Utility

  @ReactMethod
  public abstract void rustCall(String operationType, String payloadBase64, Promise promise);

  @ReactMethod
  public abstract void runSharingOperation(String operationType, String payloadBase64, Promise promise);

  @ReactMethod
  public abstract void isFoldable(Promise promise);

  @ReactMethod
  public abstract void isIgnoringBatteryOptimizations(Promise promise);

  @ReactMethod
  public abstract void requestIgnoreBatteryOptimizations(Promise promise);

  // MARK: - Unlock Key Derivation

  @ReactMethod
  public abstract void getUnlockKeyDerivationParams(Promise promise);

  @ReactMethod
  public abstract void storeUnlockKeyDerivationParams(String paramsJson, Promise promise);

  // MARK: - Keystore

  @ReactMethod
  public abstract void isKeystoreAvailable(Promise promise);

  // MARK: - Dynamic Auth Methods

  @ReactMethod
  public abstract void getAuthMethods(Promise promise);

  /**
   * The methods list comes in as a ReadableArray, which reflects whatever element types the
   * JavaScript caller sent; nothing in this signature restricts them.
   */
  @ReactMethod
  public abstract void setAuthMethods(ReadableArray methods, Promise promise);

  @ReactMethod
  public abstract void clearEncryptionKeyFromMemory(Promise promise);

  // MARK: - Review Prompt Operations

  @ReactMethod
  public abstract void isAppReviewAvailable(Promise promise);

  @ReactMethod
  public abstract void requestAppReview(Promise promise);

  // MARK: - Direct User Authentication

  @ReactMethod
  public abstract void authenticateUser(@Nullable String passwordHash, @Nullable String totpCode, @Nullable ReadableArray effectiveRequiredRoles, @Nullable String retryAfter, double refreshTokenValidityDays, Promise promise);

  @ReactMethod
  public abstract void getCapabilities(Promise promise);

  @ReactMethod
  public abstract void setApiUrl(String apiUrl, Promise promise);

  @ReactMethod
  public abstract void getApiUrl(Promise promise);

  @ReactMethod
  public abstract void getPersonalManifestId(Promise promise);

  @ReactMethod
  public abstract void getClientUrl(Promise promise);

  @ReactMethod
  public abstract void setClientUrl(String url, Promise promise);

  @ReactMethod
  public abstract void openAutofillSettingsPage(Promise promise);

  @ReactMethod
  public abstract void isPinEnabled(Promise promise);

  @ReactMethod
  public abstract void removeAndDisablePin(Promise promise);

  @ReactMethod
  public abstract void showPinSetup(Promise promise);

  @ReactMethod
  public abstract void showPinUnlock(Promise promise);

  /**
   * All three display strings are nullable in this method and in showPasswordUnlockForKey, so an
   * implementation must cope with any of them being absent.
   */
  @ReactMethod
  public abstract void showPasswordUnlock(@Nullable String title, @Nullable String subtitle, @Nullable String description, Promise promise);

  @ReactMethod
  public abstract void showPasswordUnlockForKey(@Nullable String title, @Nullable String subtitle, @Nullable String description, Promise promise);

  @ReactMethod
  public abstract void getCustomProxyHeaders(Promise promise);

  @ReactMethod
  public abstract void setCustomProxyHeaders(String headers, Promise promise);

  @ReactMethod
  public abstract void registerCredentialIdentities(Promise promise);

  @ReactMethod
  public abstract void removeCredentialIdentities(Promise promise);

  @ReactMethod
  public abstract void recordItemCopy(String itemId, String fieldKey, Promise promise);

  // MARK: - Platform Primitives

  @ReactMethod
  public abstract void openSessionWithUnlockKey(String cardKeyJwk, boolean preferBiometric, Promise promise);

  /**
   * barcodeTypes and title may both be null, so a scan can be requested with neither a type filter
   * nor a title.
   */
  @ReactMethod
  public abstract void scanQRCode(@Nullable ReadableArray barcodeTypes, @Nullable String title, Promise promise);

  /**
   * Password, salt, algorithm name and parameters all arrive as strings, so the parameters travel
   * as text rather than as a structured map.
   */
  @ReactMethod
  public abstract void deriveKeyFromPassword(String password, String saltBase64, String kdfAlgorithm, String paramsJson, Promise promise);

  @ReactMethod
  public abstract void encryptAccountKeyForMobileLogin(String deviceId, Promise promise);

  @ReactMethod
  public abstract void decryptManifestInvitationName(String manifestId, String accountFingerprintHex, Promise promise);

  /**
   * ttlSeconds is a double, so a JavaScript value such as 1.5 keeps its fractional part on
   * arrival. requiresUserAuth is a primitive boolean.
   */
  @ReactMethod
  public abstract void copyToClipboardWithExpiration(String plaintext, double ttlSeconds, boolean requiresUserAuth, Promise promise);

  // MARK: - Credential Exchange

  @ReactMethod
  public abstract void credentialExchangeExportSummary(Promise promise);

  @ReactMethod
  public abstract void credentialExchangeExport(Promise promise);

  /**
   * The import takes its input as a single JSON string, unlike the export methods, which take only
   * the promise.
   */
  @ReactMethod
  public abstract void credentialExchangeImport(String envelopeJson, Promise promise);

  @ReactMethod
  public abstract void credentialExchangeHasPendingImport(Promise promise);

  /**
   * Like the other methods, this one receives only a promise, so any value it yields reaches
   * JavaScript through resolve.
   */
  @ReactMethod
  public abstract void credentialExchangeTakeImportToken(Promise promise);
}
