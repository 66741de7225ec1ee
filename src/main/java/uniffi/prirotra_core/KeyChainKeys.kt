package uniffi.prirotra_core

/// The raw keys around which the vault pivots.
data class KeyChainKeys (
    /// The vault-encryption key.
    var `vaultEncryptionKey`: kotlin.ByteArray, 
    /// The account key.
    var `accountKey`: kotlin.ByteArray, 
    /// The account private key, if present.
    var `accountPrivateKey`: kotlin.String?
) {
    /**
     * Generated equality compares the ByteArray fields by reference, not by content.
     */
    companion object
}
