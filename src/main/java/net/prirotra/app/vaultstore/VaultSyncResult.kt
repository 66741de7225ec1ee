package net.prirotra.app.vaultstore

/** What a sync did: the revision the vault is at, and whether it took or sent a vault. */
data class VaultSyncResult(
    val revision: Long,
    val downloaded: Boolean,
    val uploaded: Boolean,
)
