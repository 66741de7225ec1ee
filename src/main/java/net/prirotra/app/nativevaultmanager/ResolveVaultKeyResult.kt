package net.prirotra.app.nativevaultmanager

import com.facebook.react.bridge.Promise

/**
 * Resolve a successful vault key resolution with null.
 */
internal fun resolveVaultKeyResult(promise: Promise) {
  // Success carries no value, so JS receives null.
  promise.resolve(null)
}
