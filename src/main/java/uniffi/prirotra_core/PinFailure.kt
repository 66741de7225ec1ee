package uniffi.prirotra_core

/**
 * Lockout accounting after a failed PIN attempt.
 */
data class PinFailure (
    var failedAttempts: kotlin.UInt, 
    var attemptsRemaining: kotlin.UInt, 
    var locked: kotlin.Boolean
) {
    /**
     * The empty companion lets callers attach extension functions to this type.
     */
    companion object
}
