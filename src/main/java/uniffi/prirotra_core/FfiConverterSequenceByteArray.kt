/*
 * Encodes a list of byte arrays as a 4-byte element count followed by each array in
 * FfiConverterByteArray's encoding, in list order. read rebuilds the list from that count.
 */
package uniffi.prirotra_core

import java.nio.ByteBuffer

public object FfiConverterSequenceByteArray: FfiConverterRustBuffer<List<kotlin.ByteArray>> {
    override fun read(buf: ByteBuffer): List<kotlin.ByteArray> {
        val len = buf.getInt()
        // Elements are built in index order, and each read advances the shared buffer, so order
        // matches write.
        return List<kotlin.ByteArray>(len) {
            FfiConverterByteArray.read(buf)
        }
    }

    override fun allocationSize(value: List<kotlin.ByteArray>): ULong {
        // This covers the Int count prefix, so an empty list needs just 4 bytes.
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterByteArray.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<kotlin.ByteArray>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterByteArray.write(it, buf)
        }
    }
}
