/*
 * JNA callback that takes a handle and returns another handle.
 */
package uniffi.prirotra_core

import com.sun.jna.Callback

public interface UniffiCallbackInterfaceClone : Callback {
    fun callback(handle: Long): Long
}
