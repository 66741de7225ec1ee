package uniffi.prirotra_core

/**
 * Each error type's companion implements this, turning the error_buf of a failed call (code 1)
 * into the matching exception. The buffer is consumed by lift.
 *
 * @suppress
 */
interface UniffiRustCallStatusErrorHandler<E> {
    fun lift(error_buf: RustBuffer.ByValue): E;
}
