/*
 * Adapts the JVM's java.lang.ref.Cleaner to UniffiCleaner, passing each registration's handle to
 * JavaLangRefCleanable.
 */
package uniffi.prirotra_core

import java.lang.ref.Cleaner

internal class JavaLangRefCleaner : UniffiCleaner {
    val cleaner = Cleaner.create()

    override fun register(value: Any, cleanUpTask: Runnable): UniffiCleaner.Cleanable =
        JavaLangRefCleanable(cleaner.register(value, cleanUpTask))
}
