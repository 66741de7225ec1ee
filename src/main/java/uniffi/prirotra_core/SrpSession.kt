package uniffi.prirotra_core

/**
 * The SRP client proof, plus the shared session key.
 */
data class SrpSession (
    var proof: kotlin.String, 
    /**
     * The shared session key.
     */
    var key: kotlin.String
) {
    /**
     * The empty companion lets callers attach extension functions to the session type.
     */
    companion object
}
