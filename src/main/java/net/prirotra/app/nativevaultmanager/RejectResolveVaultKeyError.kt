package net.prirotra.app.nativevaultmanager

import com.facebook.react.bridge.Promise

/**
 * Reject an unexpected error while resolving the vault key.
 */
internal fun rejectResolveVaultKeyError(promise: Promise, e: Exception) {
  // One fixed code covers every non-AppError failure, with its message appended.
  promise.reject("E-001", "Failed to resolve the vault key: ${e.message}", e)
}
