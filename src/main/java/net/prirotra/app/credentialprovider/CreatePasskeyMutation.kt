package net.prirotra.app.credentialprovider

import android.util.Log

import java.util.concurrent.CancellationException

/**
 * Mutation phase for [PasskeyFormFragment.createPasskeyFlow]. Pushes the vault
 * to the server through [vaultStore].
 *
 * Only CancellationException is rethrown; other Exceptions are logged and
 * swallowed, since the passkey has already been created locally.
 */
internal suspend fun PasskeyFormFragment.createPasskeyMutation() {
    try {
        vaultStore.mutateVault(webApiService)
    } catch (e: CancellationException) {
        // CancellationException extends Exception, so this catch must stay first; otherwise the
        // general catch would swallow coroutine cancellation.
        throw e
    } catch (e: Exception) {
        Log.w("PasskeyFormFragment", "Vault mutation failed, but passkey was created locally", e)
    }
}
