package net.prirotra.app.nativevaultmanager

import android.util.Log
import com.facebook.react.bridge.Promise

/**
 * Reject an unexpected error while classifying a pending vault migration.
 */
internal fun rejectVaultMigrationStatusError(promise: Promise, e: Exception) {
  Log.e(NativeVaultManager.TAG, "Error classifying the pending vault migration", e)
  // The fixed code keeps unexpected failures apart from AppError rejections, which carry their own
  // code.
  promise.reject(
    "VAULT_MIGRATION_STATUS_ERROR",
    "Failed to classify the pending vault migration: ${e.message}",
    e,
  )
}
