/*
 * JNA callback that receives a handle and returns nothing.
 */
package uniffi.prirotra_core

import com.sun.jna.Callback

public interface UniffiCallbackInterfaceFree : Callback {
    fun callback(handle: Long)
}
