/*
 * Declares the JavaScript-facing contract of a React Native native module: an abstract base that
 * registers under a fixed name and lists every bridge method as abstract, leaving all behavior to
 * a concrete subclass. Each method takes a Promise as its last argument, so on the JavaScript side
 * it returns a promise that the subclass must settle by resolving or rejecting it.
 */
package com.prirotra.nativevaultmanager;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

public abstract class NativeVaultManagerSpec extends ReactContextBaseJavaModule implements TurboModule {
  /**
   * The bridge exposes the module to JavaScript under this string, which getName returns, so
   * renaming it breaks lookups on the JavaScript side.
   */
  public static final String NAME = "NativeVaultManager";

  public NativeVaultManagerSpec(ReactApplicationContext context) {
    super(context);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void storeEncryptionKey(String key, Promise promise);

  @ReactMethod
  public abstract void storeDatabase(String base64EncryptedDatabase, Promise promise);

  @ReactMethod
  public abstract void getEncryptionKeyDerivationParams(Promise promise);

  @ReactMethod
  public abstract void hasEncryptedDatabase(Promise promise);

  @ReactMethod
  public abstract void isVaultUnlocked(Promise promise);

  @ReactMethod
  public abstract void clearVault(Promise promise);

  @ReactMethod
  public abstract void getEncryptedDatabase(Promise promise);

  @ReactMethod
  public abstract void unlockVault(Promise promise);

  @ReactMethod
  public abstract void beginTransaction(Promise promise);

  @ReactMethod
  public abstract void commitTransaction(Promise promise);

  @ReactMethod
  public abstract void rollbackTransaction(Promise promise);

  @ReactMethod
  public abstract void storeEncryptionKeyDerivationParams(String paramsJSON, Promise promise);

  @ReactMethod
  public abstract void storeMetadata(String metadataJSON, Promise promise);

  @ReactMethod
  public abstract void getVaultMetadata(Promise promise);

  @ReactMethod
  public abstract void setAuthMethods(ReadableArray authMethods, Promise promise);

  @ReactMethod
  public abstract void getAuthMethods(Promise promise);

  @ReactMethod
  public abstract void executeRaw(String sql, Promise promise);

  @ReactMethod
  public abstract void executeQuery(String sql, ReadableArray params, Promise promise);

  @ReactMethod
  public abstract void executeUpdate(String sql, ReadableArray params, Promise promise);

  @ReactMethod
  public abstract void openAutofillSettingsPage(Promise promise);

  @ReactMethod
  public abstract void getCurrentVaultRevisionNumber(Promise promise);

  /**
   * JavaScript numbers cross the bridge as double, so this arrives as a double and any rounding to
   * a whole number is left to the implementation.
   */
  @ReactMethod
  public abstract void setCurrentVaultRevisionNumber(double revisionNumber, Promise promise);

  /**
   * The duration is in seconds and also arrives as a double.
   */
  @ReactMethod
  public abstract void setAutoLockTimeout(double durationInSeconds, Promise promise);

  @ReactMethod
  public abstract void getAutoLockTimeout(Promise promise);
}
