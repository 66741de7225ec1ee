package uniffi.prirotra_core

import com.sun.jna.internal.Cleaner

/**
 * The fallback cleaner, available on both Android and the JVM.
 */
internal class UniffiJnaCleaner : UniffiCleaner {
    private val cleaner = Cleaner.getCleaner()

    override fun register(value: Any, cleanUpTask: Runnable): UniffiCleaner.Cleanable =
        UniffiJnaCleanable(cleaner.register(value, cleanUpTask))
}
