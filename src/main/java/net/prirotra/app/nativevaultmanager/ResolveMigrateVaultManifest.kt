package net.prirotra.app.nativevaultmanager

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap

/**
 * Resolve a successful vault migration with its outcome map.
 */
internal fun resolveMigrateVaultManifest(promise: Promise, resultMap: WritableMap) {
  // The outcome map passes through exactly as the caller built it.
  promise.resolve(resultMap)
}
