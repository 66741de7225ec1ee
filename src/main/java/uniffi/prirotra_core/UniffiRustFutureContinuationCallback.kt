package uniffi.prirotra_core

import com.sun.jna.Callback

/**
 * Called by the native side when a polled future can make progress. pollResult 0 means ready,
 * 1 means poll again.
 */
internal interface UniffiRustFutureContinuationCallback : Callback {
    fun callback(`data`: Long,`pollResult`: Byte,)
}
