package uniffi.prirotra_core

/**
 * Objects backed by a native handle. destroy() releases this wrapper's hold on the handle.
 *
 * @suppress
 */
interface Disposable {
    fun destroy()

    companion object {
        /**
         * Destroys each argument that is Disposable, and the Disposable elements of collections
         * and of map values among them.
         */
        fun destroy(vararg args: Any?) {
            for (arg in args) {
                when (arg) {
                    is Disposable -> arg.destroy()
                    is Map<*, *> -> {
                        for (element in arg.values) {
                            if (element is Disposable) {
                                element.destroy()
                            }
                        }
                    }
                    is Iterable<*> -> {
                        for (element in arg) {
                            if (element is Disposable) {
                                element.destroy()
                            }
                        }
                    }
                }
            }
        }
    }
}
