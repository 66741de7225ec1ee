package net.prirotra.app.credentialprovider

import android.util.Log

import java.util.concurrent.CancellationException

/**
 * Mutation phase for [PasskeyFormFragment.replacePasskeyFlow]. Pushes the vault
 * to the server through [vaultStore].
 *
 * Only CancellationException is rethrown; other Exceptions are logged and
 * swallowed, since the passkey has already been replaced locally.
 */
internal suspend fun PasskeyFormFragment.replacePasskeyMutation() {
    try {
        vaultStore.mutateVault(webApiService)
    } catch (e: CancellationException) {
        // This catch must precede the Exception catch; reordering them would swallow cancellation
        // and let the coroutine continue silently.
        throw e
    } catch (e: Exception) {
        Log.w("PasskeyFormFragment", "Vault mutation failed, but passkey was replaced locally", e)
    }
}
