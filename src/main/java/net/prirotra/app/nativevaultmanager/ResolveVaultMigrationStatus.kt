package net.prirotra.app.nativevaultmanager

import com.facebook.react.bridge.Promise

/**
 * Resolve a successful vault migration status check with the classification label.
 */
internal fun resolveVaultMigrationStatus(promise: Promise, kind: String) {
  // The label is passed to JS as a plain string.
  promise.resolve(kind)
}
