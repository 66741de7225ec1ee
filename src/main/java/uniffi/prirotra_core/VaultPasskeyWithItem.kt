/*
 * Pairs one passkey with its item's service name, username and email, each of which may be null.
 */
package uniffi.prirotra_core

/**
 * Passkey with associated item information.
 */
public data class VaultPasskeyWithItem (
    var `passkey`: VaultPasskey
    , var `serviceName`: kotlin.String?
    , var `username`: kotlin.String?
    , var `email`: kotlin.String?
) {
    public companion object

}
