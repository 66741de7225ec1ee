package net.prirotra.app.nativevaultmanager

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import net.prirotra.app.vaultstore.AppError

/**
 * Resolve a failed sync status check: turns the error into the
 * { success, hasNewerVault, hasDirtyChanges, isOffline, requiresLogout, errorCode } shape.
 */
internal fun resolveSyncStatusError(promise: Promise, manager: NativeVaultManager, e: AppError) {
  // authentication or version errors require the user to be logged out.
  val requiresLogout = e.isAuthenticationError || e.isVersionError

  // network errors (offline) are reported as an offline success,
  // carrying the local dirty state.
  if (e.isNetworkError) {
    // The local dirty state is read only on the offline path, so pending changes still reach JS
    // without a server reply.
    val syncState = manager.vaultStore.getSyncState()

    // A network error takes this path even when it is also an authentication or version error.
    val offlineResult =
      Arguments.createMap().apply {
        putBoolean("success", true)
        putBoolean("hasNewerVault", false)
        putBoolean("hasDirtyChanges", syncState.isDirty)
        putBoolean("isOffline", true)
        putBoolean("requiresLogout", false)
        // no error code for plain network problems
        putNull("errorCode")
      }
    promise.resolve(offlineResult)
    // Return here so the promise is resolved only once.
    return
  }

  val errorResult =
    Arguments.createMap().apply {
      // signal failure when a logout is required
      putBoolean("success", !(requiresLogout))
      putBoolean("hasNewerVault", false)
      putBoolean("hasDirtyChanges", false)
      putBoolean("isOffline", false)
      putBoolean("requiresLogout", requiresLogout)
      putString("errorCode", e.code)
    }
  promise.resolve(errorResult)
}
