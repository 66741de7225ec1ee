/*
 * Reads and writes a list of SqlValue as a 4-byte count followed by each element, encoded in list
 * order by FfiConverterTypeSqlValue.
 */
package uniffi.prirotra_core

import java.nio.ByteBuffer

/** FFI converter between List<SqlValue> and RustBuffer */
object FfiConverterSequenceTypeSqlValue: FfiConverterRustBuffer<List<SqlValue>> {
    override fun read(buf: ByteBuffer): List<SqlValue> {
        val len = buf.getInt()
        return List<SqlValue>(len) {
            FfiConverterTypeSqlValue.read(buf)
        }
    }

    override fun allocationSize(value: List<SqlValue>): ULong {
        val sizeForLength = 4UL
        // For example, three elements of 9 bytes each give 4 + 27 = 31 bytes, and an empty list
        // needs only the 4.
        val sizeForItems = value.map { FfiConverterTypeSqlValue.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<SqlValue>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeSqlValue.write(it, buf)
        }
    }
}
