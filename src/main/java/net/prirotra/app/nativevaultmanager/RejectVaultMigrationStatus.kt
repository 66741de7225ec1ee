package net.prirotra.app.nativevaultmanager

import com.facebook.react.bridge.Promise
import net.prirotra.app.vaultstore.AppError

/**
 * Reject a vault migration status check with the app error's code and message.
 */
internal fun rejectVaultMigrationStatus(promise: Promise, e: AppError) {
  // The AppError code is kept so callers can branch on it.
  promise.reject(e.code, e.message, e)
}
