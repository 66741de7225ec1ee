package uniffi.prirotra_core

/**
 * Makes one native call with a fresh status, then throws the handler's exception if the call
 * failed. The returned value is only meaningful when no exception was thrown.
 */
internal inline fun <U, E: Exception> rustCallWithError(errorHandler: UniffiRustCallStatusErrorHandler<E>, callback: (UniffiRustCallStatus) -> U): U {
    var status = UniffiRustCallStatus()
    val return_value = callback(status)
    uniffiCheckCallStatus(errorHandler, status)
    return return_value
}
