package uniffi.prirotra_core

import com.sun.jna.Structure

/**
 * The outcome of one native call, written by the native side into the struct passed by pointer.
 * code 0 is success, 1 an expected error whose error_buf holds the serialized error enum, and 2
 * an unexpected error whose error_buf holds just the message's UTF-8 bytes (or is empty).
 *
 * @suppress
 */
@Structure.FieldOrder("code", "error_buf")
internal open class UniffiRustCallStatus : Structure() {
    @JvmField var code: Byte = 0
    @JvmField var error_buf: RustBuffer.ByValue = RustBuffer.ByValue()

    fun isSuccess(): Boolean {
        return code == UNIFFI_CALL_SUCCESS
    }

    fun isError(): Boolean {
        return code == UNIFFI_CALL_ERROR
    }

    fun isPanic(): Boolean {
        return code == UNIFFI_CALL_UNEXPECTED_ERROR
    }

    companion object {
        const val UNIFFI_CALL_SUCCESS = 0.toByte()
        const val UNIFFI_CALL_ERROR = 1.toByte()
        const val UNIFFI_CALL_UNEXPECTED_ERROR = 2.toByte()
    }
}
