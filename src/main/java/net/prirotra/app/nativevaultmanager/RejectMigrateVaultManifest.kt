package net.prirotra.app.nativevaultmanager

import android.util.Log
import com.facebook.react.bridge.Promise

/**
 * Reject an unexpected error while migrating the vault.
 */
internal fun rejectMigrateVaultManifest(e: Exception, promise: Promise) {
  // This helper takes the exception first, unlike the others in this package.
  Log.e(NativeVaultManager.TAG, "Error migrating the vault", e)
  promise.reject("VAULT_MIGRATION_ERROR", "Failed to migrate the vault: ${e.message}", e)
}
