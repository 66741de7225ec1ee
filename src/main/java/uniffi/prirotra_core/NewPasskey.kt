package uniffi.prirotra_core

/// A new passkey to be stored.
data class NewPasskey (
    var `id`: kotlin.String, 
    var `credentialId`: kotlin.ByteArray, 
    /// Relying party ID
    var `rpId`: kotlin.String, 
    /// Optional user handle (raw bytes)
    var `userHandle`: kotlin.ByteArray?, 
    var `publicKey`: kotlin.String, 
    var `privateKey`: kotlin.String, 
    var `prfKey`: kotlin.ByteArray?, 
    var `displayName`: kotlin.String
) {
    /**
     * The generated equals and hashCode compare the ByteArray fields by reference, so equal bytes
     * can compare unequal.
     */
    companion object
}
