package uniffi.prirotra_core

/**
 * Objects backed by a native handle. destroy() releases this wrapper's hold on the handle.
 *
 * @suppress
 */
interface Disposable {
    fun destroy()
}
