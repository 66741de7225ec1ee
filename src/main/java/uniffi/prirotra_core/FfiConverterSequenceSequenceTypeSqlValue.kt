/*
 * Encodes a list of SqlValue lists, such as rows of values, as a 4-byte outer count followed by
 * each inner list in FfiConverterSequenceTypeSqlValue's encoding.
 */
package uniffi.prirotra_core

import java.nio.ByteBuffer

public object FfiConverterSequenceSequenceTypeSqlValue: FfiConverterRustBuffer<List<List<SqlValue>>> {
    override fun read(buf: ByteBuffer): List<List<SqlValue>> {
        val len = buf.getInt()
        return List<List<SqlValue>>(len) {
            FfiConverterSequenceTypeSqlValue.read(buf)
        }
    }

    override fun allocationSize(value: List<List<SqlValue>>): ULong {
        val sizeForLength = 4UL
        // Inner sizes are summed as ULong. An empty outer list yields only the 4 count bytes.
        val sizeForItems = value.map { FfiConverterSequenceTypeSqlValue.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<List<SqlValue>>, buf: ByteBuffer) {
        buf.putInt(value.size)
        // Inner lists are written in outer-list order, which read relies on when it rebuilds them
        // by index.
        value.forEach {
            FfiConverterSequenceTypeSqlValue.write(it, buf)
        }
    }
}
