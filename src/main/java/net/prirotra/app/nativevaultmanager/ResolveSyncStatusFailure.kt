package net.prirotra.app.nativevaultmanager

import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap

/**
 * Resolve a failure of the sync status check itself (unexpected exception): log it and surface a
 * generic { success: false, ...: false, ...: null/false } payload from promise.resolve().
 */
internal fun resolveSyncStatusFailure(promise: Promise, e: Exception) {
  Log.e(NativeVaultManager.TAG, "Error checking sync status", e)
  // These are the same keys as the other sync status results, so callers read one shape.
  val errorMap: WritableMap =
    Arguments.createMap().apply {
      putBoolean("success", false)
      putBoolean("hasNewerVault", false)
      putBoolean("hasDirtyChanges", false)
      putBoolean("isOffline", false)
      putBoolean("requiresLogout", false)
      putNull("errorCode")
    }
  // Resolve (not reject) with the error payload
  promise.resolve(errorMap)
}
