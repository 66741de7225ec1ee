package net.prirotra.app.credentialprovider

import android.util.Log

import java.util.concurrent.CancellationException

/**
 * Mutation phase for [PasskeyFormFragment.mergePasskeyFlow]. Pushes the vault
 * to the server through [vaultStore].
 *
 * Only CancellationException is rethrown; other Exceptions are logged and
 * swallowed, since the passkey has already been added locally.
 */
internal suspend fun PasskeyFormFragment.mergePasskeyMutation() {
    try {
        vaultStore.mutateVault(webApiService)
    } catch (e: CancellationException) {
        // Kept above the general catch, which would otherwise swallow cancellation too, since
        // CancellationException is itself an Exception.
        throw e
    } catch (e: Exception) {
        Log.w("PasskeyFormFragment", "Vault mutation failed, but passkey was added locally", e)
    }
}
