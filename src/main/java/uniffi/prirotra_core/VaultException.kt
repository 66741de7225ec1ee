package uniffi.prirotra_core

sealed class VaultException(message: kotlin.String): kotlin.Exception(message) {
    
    class JsonException(message: kotlin.String) : VaultException(message)
    
    class General(message: kotlin.String) : VaultException(message)
    
    /**
     * The companion doubles as the error handler, converting a Rust error buffer into the matching
     * VaultException subclass.
     */
    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<VaultException> {
        override fun lift(error_buf: RustBuffer.ByValue): VaultException = FfiConverterTypeVaultError.lift(error_buf)
    }
}
