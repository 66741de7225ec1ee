package net.prirotra.app.rustcore

import uniffi.prirotra_core.IntegrityCheckingUniffiLib
import uniffi.prirotra_core.UniffiLib

/**
 * Loads the native core before its first use.
 *
 * The integrity check comes first: it binds the library and compares its uniffi contract version
 * and API checksums with these bindings, and throws if they differ. Only then are the core's
 * functions bound. Both steps run once per process (object initialization); later calls return at
 * once. A failed check leaves both objects unusable, so every later call throws as well.
 */
object JnaInitializer {
    fun ensureInitialized() {
        IntegrityCheckingUniffiLib.ensureInitialized()
        UniffiLib.ensureInitialized()
    }
}
