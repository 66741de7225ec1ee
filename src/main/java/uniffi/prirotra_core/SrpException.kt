/*
 * Gives native calls three SRP error kinds, each carrying a message; the companion ErrorHandler
 * builds them from a native error buffer via FfiConverterTypeSrpError.
 */
package uniffi.prirotra_core

sealed class SrpException(message: kotlin.String): kotlin.Exception(message) {
    
    class InvalidHex(message: kotlin.String) : SrpException(message)
    
    class InvalidParameter(message: kotlin.String) : SrpException(message)
    
    class AuthenticationFailed(message: kotlin.String) : SrpException(message)
    
    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<SrpException> {
        override fun lift(error_buf: RustBuffer.ByValue): SrpException = FfiConverterTypeSrpError.lift(error_buf)
    }
}
