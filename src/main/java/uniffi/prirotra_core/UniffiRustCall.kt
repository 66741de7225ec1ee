package uniffi.prirotra_core

/**
 * A native call whose declaration has no error type.
 */
internal inline fun <U> uniffiRustCall(callback: (UniffiRustCallStatus) -> U): U {
    return rustCallWithError(UniffiNullRustCallStatusErrorHandler, callback)
}
