package net.prirotra.app.nativevaultmanager

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap

/**
 * Resolve the success path of the sync status check: return the map assembled by the manager.
 */
internal fun resolveSyncStatus(promise: Promise, resultMap: WritableMap) {
  // The caller's map is resolved as built; no keys are added here.
  promise.resolve(resultMap)
}
