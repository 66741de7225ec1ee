/*
 * Passes SqliteMemoryDatabase objects across the foreign boundary as 64-bit Long handles rather
 * than as serialized contents.
 */
package uniffi.prirotra_core

import java.nio.ByteBuffer

public object FfiConverterTypeSqliteMemoryDatabase: FfiConverter<SqliteMemoryDatabase, Long> {
    override fun lower(value: SqliteMemoryDatabase): Long {
        return value.uniffiCloneHandle()
    }

    override fun lift(value: Long): SqliteMemoryDatabase {
        return SqliteMemoryDatabase(UniffiWithHandle, value)
    }

    override fun read(buf: ByteBuffer) = lift(buf.getLong())

    /**
     * Every value takes exactly one Long, 8 bytes, which matches the single putLong in write.
     */
    override fun allocationSize(value: SqliteMemoryDatabase) = 8UL

    override fun write(value: SqliteMemoryDatabase, buf: ByteBuffer) {
        buf.putLong(lower(value))
    }
}
