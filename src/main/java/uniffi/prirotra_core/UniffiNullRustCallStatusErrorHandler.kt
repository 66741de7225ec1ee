package uniffi.prirotra_core

/**
 * For calls that declare no error type: an expected error (code 1) should never happen there, so
 * its buffer is freed and reported as an InternalException.
 *
 * @suppress
 */
object UniffiNullRustCallStatusErrorHandler: UniffiRustCallStatusErrorHandler<InternalException> {
    override fun lift(error_buf: RustBuffer.ByValue): InternalException {
        RustBuffer.free(error_buf)
        return InternalException("Unexpected CALL_ERROR")
    }
}
