/*
 * Bundles a new passkey's attestation object, authenticator data, public key as JWK and SPKI,
 * private key JWK, and optional PRF secret and results.
 */
package uniffi.prirotra_core

/**
 * Result of a passkey registration (creation).
 */
data class PasskeyCreation (
    var `attestationObject`: kotlin.ByteArray, 
    var `authenticatorData`: kotlin.ByteArray, 
    var `publicKeyJwk`: kotlin.String, 
    var `publicKeySpki`: kotlin.ByteArray, 
    var `privateKeyJwk`: kotlin.String, 
    var `prfSecret`: kotlin.ByteArray?, 
    var `prfResults`: PasskeyPrfResults?, 
) {
    companion object
}
