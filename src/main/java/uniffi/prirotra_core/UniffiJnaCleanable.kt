/*
 * Adapts JNA's internal Cleaner handle to UniffiCleaner.Cleanable, delegating clean().
 */
package uniffi.prirotra_core

import com.sun.jna.internal.Cleaner

internal class UniffiJnaCleanable(
    private val cleanable: Cleaner.Cleanable,
) : UniffiCleaner.Cleanable {
    override fun clean() = cleanable.clean()
}
