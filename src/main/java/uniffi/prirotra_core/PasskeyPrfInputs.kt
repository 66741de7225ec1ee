package uniffi.prirotra_core

/**
 * PRF evaluation inputs from the relying party.
 */
data class PasskeyPrfInputs (
    var `first`: kotlin.ByteArray?, 
    var `second`: kotlin.ByteArray?, 
) {
    /**
     * Either input may be null; equality compares the arrays by reference, not bytes.
     */
    companion object
}
