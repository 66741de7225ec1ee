/*
 * A single error kind for an unsupported encryption type, rebuilt from a native error buffer by
 * the companion ErrorHandler.
 */
package uniffi.prirotra_core

sealed class SrpInputException(message: kotlin.String): kotlin.Exception(message) {
    
    class UnsupportedEncryptionType(message: kotlin.String) : SrpInputException(message)
    
    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<SrpInputException> {
        override fun lift(error_buf: RustBuffer.ByValue): SrpInputException = FfiConverterTypeSrpInputError.lift(error_buf)
    }
}
