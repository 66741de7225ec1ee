package net.prirotra.app.vaultstore

import uniffi.prirotra_core.PasskeyMergeCandidate

/** An item that holds no passkey for an RP yet, with what the merge list shows of it. */
data class ItemWithCredentialInfo(val core: PasskeyMergeCandidate) {
    val itemId: String get() = core.itemId
    val manifestId: String get() = core.manifestId
    val serviceName: String? get() = core.serviceName
    val username: String? get() = core.username
    val email: String? get() = core.email
}
