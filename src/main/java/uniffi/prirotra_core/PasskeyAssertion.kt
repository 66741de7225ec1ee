package uniffi.prirotra_core

/**
 * Result of a passkey assertion (authentication).
 */
data class PasskeyAssertion (
    var `authenticatorData`: kotlin.ByteArray, 
    var `signature`: kotlin.ByteArray, 
    var `prfResults`: PasskeyPrfResults?, 
) {
    /**
     * Data-class equality compares these ByteArrays by reference, not by byte content.
     */
    companion object
}
