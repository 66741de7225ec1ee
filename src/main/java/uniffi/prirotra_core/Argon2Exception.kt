/*
 * Errors from argon2DeriveKey: rustCallWithError passes a failed call's error buffer to the
 * companion ErrorHandler, which lifts it into an Argon2Exception.
 */
package uniffi.prirotra_core

sealed class Argon2Exception(message: kotlin.String): kotlin.Exception(message) {
    
    class InvalidSettings(message: kotlin.String) : Argon2Exception(message)
    
    class InvalidParameter(message: kotlin.String) : Argon2Exception(message)
    
    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<Argon2Exception> {
        override fun lift(error_buf: RustBuffer.ByValue): Argon2Exception = FfiConverterTypeArgon2Error.lift(error_buf)
    }
}
