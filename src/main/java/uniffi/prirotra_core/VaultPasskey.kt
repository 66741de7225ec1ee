/*
 * Holds one passkey record as a mutable value: identifiers, relying-party id, key material as
 * strings or nullable byte arrays, and millisecond creation and update times.
 */
package uniffi.prirotra_core

/**
 * The generated equals and hashCode compare the ByteArray fields by reference, not by content.
 */
public data class VaultPasskey (
    var `id`: kotlin.String
    , var `credentialId`: kotlin.ByteArray?
    , var `itemId`: kotlin.String
    , var `manifestId`: kotlin.String
    , var `rpId`: kotlin.String
    , var `userHandle`: kotlin.ByteArray?
    , var `publicKey`: kotlin.String
    , var `privateKey`: kotlin.String
    , var `prfKey`: kotlin.ByteArray?
    , var `displayName`: kotlin.String
    , var `additionalData`: kotlin.ByteArray?
    , var `createdAtMs`: kotlin.Long
    , var `updatedAtMs`: kotlin.Long
) {
    public companion object

}
