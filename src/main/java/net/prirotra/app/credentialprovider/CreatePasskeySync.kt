package net.prirotra.app.credentialprovider

import net.prirotra.app.vaultstore.VaultSyncResult

/**
 * Sync phase for [PasskeyFormFragment.createPasskeyFlow]. Syncs the vault with
 * the server and returns the result. Failures propagate to the caller.
 */
internal suspend fun PasskeyFormFragment.createPasskeySync(): VaultSyncResult {
    // There is no catch here, so cancellation and server errors reach the caller unchanged.
    return vaultStore.syncVaultWithServer(webApiService)
}
