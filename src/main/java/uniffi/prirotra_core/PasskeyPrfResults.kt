/*
 * Holds PRF outputs: a required first value and an optional second.
 */
package uniffi.prirotra_core

/**
 * PRF evaluation results.
 */
data class PasskeyPrfResults (
    var `first`: kotlin.ByteArray, 
    var `second`: kotlin.ByteArray?, 
) {
    companion object
}
