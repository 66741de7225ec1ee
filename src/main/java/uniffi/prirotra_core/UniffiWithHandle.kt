package uniffi.prirotra_core

/**
 * Marker selecting the constructors that wrap a handle the native side has already returned.
 */
object UniffiWithHandle
