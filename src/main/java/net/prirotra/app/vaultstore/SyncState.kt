package net.prirotra.app.vaultstore

/** The vault's server revision and whether it holds changes the server hasn't seen. */
data class SyncState(val revision: Long, val isDirty: Boolean)
