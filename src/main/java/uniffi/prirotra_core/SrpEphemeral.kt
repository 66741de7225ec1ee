package uniffi.prirotra_core

/**
 * The SRP ephemeral key pair of the client.
 */
data class SrpEphemeral (
    /**
     * The public ephemeral (`A`).
     */
    var `public`: kotlin.String, 
    /**
     * The secret ephemeral (`a`).
     */
    var secret: kotlin.String
) {
    /**
     * The empty companion lets callers attach extension functions to the key pair type.
     */
    companion object
}
