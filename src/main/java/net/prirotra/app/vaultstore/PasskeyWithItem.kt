package net.prirotra.app.vaultstore

import uniffi.prirotra_core.VaultPasskeyWithItem

/** A stored passkey with the item that holds it, as the passkey screens show it. */
data class PasskeyWithItem(val core: VaultPasskeyWithItem) {
    val passkeyId: String get() = core.passkey.id
    val manifestId: String get() = core.passkey.manifestId
    val displayName: String get() = core.passkey.displayName
    val serviceName: String? get() = core.serviceName
    val username: String? get() = core.username
}
