package net.prirotra.app.nativevaultmanager

import com.facebook.react.bridge.Promise
import net.prirotra.app.vaultstore.AppError

/**
 * Reject a vault key resolution with the app error's code and message.
 */
internal fun rejectResolveVaultKey(promise: Promise, e: AppError) {
  // The AppError's own code and message reach JS unchanged.
  promise.reject(e.code, e.message, e)
}
