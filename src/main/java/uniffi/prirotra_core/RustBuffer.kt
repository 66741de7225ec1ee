/*
 * Mirrors a native byte buffer as a JNA structure whose capacity, len and data fields must stay in
 * that order to match the native layout. The companion's alloc and free make native calls and
 * check their status before returning, while create only fills a new by-value struct. asByteBuffer
 * reads the first len bytes of data in big-endian order.
 */
package uniffi.prirotra_core

import com.sun.jna.Pointer
import com.sun.jna.Structure
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * @suppress
 */
@Structure.FieldOrder("capacity", "len", "data")
public open class RustBuffer : Structure() {
    
    @JvmField var capacity: Long = 0
    
    @JvmField var len: Long = 0
    
    @JvmField var data: Pointer? = null

    class ByValue: RustBuffer(), Structure.ByValue

    class ByReference: RustBuffer(), Structure.ByReference

    companion object {
        internal fun alloc(size: ULong = 0UL): RustBuffer.ByValue {
            val status = UniffiRustCallStatus()
            // Note: need to convert the size to a `Long` value to make this work with JVM.
            val buf = UniffiLib.ffi_prirotra_core_rustbuffer_alloc(size.toLong(), status)
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
            // A successful status is not enough on its own: a null data pointer still throws,
            // naming the requested size.
            if(buf.data == null) {
                throw kotlin.RuntimeException("RustBuffer.alloc() returned null data pointer (size=${size})")
            }
            return buf
        }

        internal fun create(capacity: ULong, len: ULong, data: Pointer?): RustBuffer.ByValue {
            var buf = RustBuffer.ByValue()
            // ULong.toLong keeps the bit pattern, so a value above Long.MAX_VALUE turns negative
            // here.
            buf.capacity = capacity.toLong()
            buf.len = len.toLong()
            buf.data = data
            return buf
        }

        internal fun free(buf: RustBuffer.ByValue) {
            val status = UniffiRustCallStatus()
            UniffiLib.ffi_prirotra_core_rustbuffer_free(buf, status)
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
        }
    }

    /**
     * Copies the pointer, not the bytes, so both structs then refer to the same native memory.
     */
    internal fun setValue(other: RustBuffer) {
        this.capacity = other.capacity
        this.len = other.len
        this.data = other.data
    }

    fun asByteBuffer(): ByteBuffer? {
        this.data?.let {
            val buffer = it.getByteBuffer(0, this.len) ?: return null
            buffer.order(ByteOrder.BIG_ENDIAN)
            return buffer
        } ?: return null
    }
}
