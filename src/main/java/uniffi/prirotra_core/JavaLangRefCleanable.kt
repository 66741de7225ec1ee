/*
 * Adapts a java.lang.ref.Cleaner handle to UniffiCleaner.Cleanable, delegating clean().
 */
package uniffi.prirotra_core

import java.lang.ref.Cleaner

internal class JavaLangRefCleanable(
    val cleanable: Cleaner.Cleanable
) : UniffiCleaner.Cleanable {
    override fun clean() = cleanable.clean()
}
