package uniffi.prirotra_core

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Owns a native session handle. The call counter starts at 1 for the object itself. The handle is
 * freed only when the counter reaches 0, so neither destroy() nor an in-flight call frees it under
 * the other.
 */
open class VaultSyncSession: Disposable, AutoCloseable, VaultSyncSessionInterface
{

    @Suppress("UNUSED_PARAMETER")
    /**
     * @suppress
     */
    constructor(withHandle: UniffiWithHandle, handle: Long) {
        this.handle = handle
        // The clean action captures only the handle, so registering it does not keep this object
        // reachable.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    /**
     * @suppress
     */
    constructor(noHandle: NoHandle) {
        // Handle 0 marks an object with nothing native behind it. Freeing skips it and
        // uniffiCloneHandle() rejects it.
        this.handle = 0
        this.cleanable = null
    }

    protected val handle: Long
    protected val cleanable: UniffiCleaner.Cleanable?

    private val wasDestroyed: AtomicBoolean = AtomicBoolean(false)
    // Example: creation sets 1, a call in flight raises it to 2, and destroy() drops it to 1. When
    // that call ends, the counter reaches 0 and the handle is freed.
    private val callCounter: AtomicLong = AtomicLong(1L)

    val uniffiIsDestroyed: Boolean
        get() = this.wasDestroyed.get()

    companion object {
        
    }
    // Fails with VaultException when the native constructor rejects requestJson.
    @Throws(VaultException::class)constructor(`requestJson`: kotlin.String) :
        this(
    UniffiWithHandle,
    rustCallWithError(VaultException) { _status -> UniffiLib.uniffi_prirotra_core_fn_constructor_vaultsyncsession_new(
        FfiConverterString.lower(`requestJson`),_status)
})
    /**
     * @suppress
     */
    override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                // This runs only if no call holds the counter above 1.
                cleanable?.clean()
            }
        }
    }

    @Synchronized
    override fun close() {
        this.destroy()
    }

    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            val c = this.callCounter.get()
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            // This stops the increment below from wrapping to a negative count.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the handle being freed concurrently.
        try {
            // The block receives a fresh clone, never the stored handle.
            return block(this.uniffiCloneHandle())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    // Use a static inner class instead of a closure so as not to accidentally
    // capture `this` as part of the cleanable's action.
    private class UniffiCleanAction(private val handle: Long) : Runnable {
        override fun run() {
            if (handle == 0L) {
                // Fake object created with `NoHandle`, don't try to free.
                return
            }
            uniffiRustCall { status ->
                UniffiLib.uniffi_prirotra_core_fn_free_vaultsyncsession(handle, status)
            }
        }
    }

    /**
     * @suppress
     */
    fun uniffiCloneHandle(): Long {
        if (handle == 0L) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object");
        }
        return uniffiRustCall() { status ->
            UniffiLib.uniffi_prirotra_core_fn_clone_vaultsyncsession(handle, status)
        }
    }

    
    /**
     * Return the current command bytes, if any, without advancing yet.
     */
    @Throws(VaultException::class)override fun commandBytes(): kotlin.ByteArray? =
        callWithHandle {
    rustCallWithError(VaultException) { _status -> UniffiLib.uniffi_prirotra_core_fn_method_vaultsyncsession_command_bytes(
        it,
        _status)
}
        }.let {
            // Returns null when the current command carries no bytes.
            FfiConverterOptionalByteArray.lift(it)
        }
    
    /**
     * Return the next command to execute, if any.
     */
    @Throws(VaultException::class)override fun nextCommand(): kotlin.String =
        callWithHandle {
    rustCallWithError(VaultException) { _status -> UniffiLib.uniffi_prirotra_core_fn_method_vaultsyncsession_next_command(
        it,
        _status)
}
        }.let {
            FfiConverterString.lift(it)
        }
    
    
    /**
     * Resume after the mobile caller executes the current command.
     */
    @Throws(VaultException::class)override fun resume(`responseJson`: kotlin.String, `bytes`: kotlin.ByteArray?) =
        callWithHandle {
    rustCallWithError(VaultException) { _status -> UniffiLib.uniffi_prirotra_core_fn_method_vaultsyncsession_resume(
        it,
        FfiConverterString.lower(`responseJson`),FfiConverterOptionalByteArray.lower(`bytes`),_status)
}
        }

}
