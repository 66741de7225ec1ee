/*
 * A sealed error type with three cases that carry only a message. Its companion turns a native
 * error buffer into one of these cases through FfiConverterTypeKeyChainError.
 */
package uniffi.prirotra_core

/// Raised by the key-chain operations.
@Suppress("NAME_SHADOWING")
sealed class KeyChainException(message: String) : kotlin.Exception(message) {
    class KeyChainUnreadable(message: String) : KeyChainException(message)
    class UnlockKeyRejected(message: String) : KeyChainException(message)
    class AccountKeyRejected(message: String) : KeyChainException(message)

    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<KeyChainException> {
        override fun lift(error_buf: RustBuffer.ByValue): KeyChainException = FfiConverterTypeKeyChainError.lift(error_buf)
    }

}
