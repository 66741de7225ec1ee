package uniffi.prirotra_core

/**
 * Marker standing in for "no handle".
 */
object NoHandle
