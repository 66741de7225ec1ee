/*
 * Maps ItemUsageAction to a 4-byte integer equal to its ordinal plus one, and back.
 */
package uniffi.prirotra_core

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterTypeItemUsageAction: FfiConverterRustBuffer<ItemUsageAction> {
    override fun read(buf: ByteBuffer) = try {
        // Wire value 1 gives the first entry; 0 or a value past the last entry throws
        // RuntimeException.
        ItemUsageAction.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: ItemUsageAction) = 4UL

    override fun write(value: ItemUsageAction, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
