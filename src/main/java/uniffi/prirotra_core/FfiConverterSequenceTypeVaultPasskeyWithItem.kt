/*
 * Converts a list of VaultPasskeyWithItem to and from a 4-byte count followed by the elements in
 * order, with every element handled by FfiConverterTypeVaultPasskeyWithItem.
 */
package uniffi.prirotra_core

import java.nio.ByteBuffer

/** FFI converter between List<VaultPasskeyWithItem> and RustBuffer */
object FfiConverterSequenceTypeVaultPasskeyWithItem: FfiConverterRustBuffer<List<VaultPasskeyWithItem>> {
    override fun read(buf: ByteBuffer): List<VaultPasskeyWithItem> {
        // The count is read with getInt, so it must have been written with putInt in the buffer's
        // byte order, as write does.
        val len = buf.getInt()
        return List<VaultPasskeyWithItem>(len) {
            FfiConverterTypeVaultPasskeyWithItem.read(buf)
        }
    }

    override fun allocationSize(value: List<VaultPasskeyWithItem>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeVaultPasskeyWithItem.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<VaultPasskeyWithItem>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeVaultPasskeyWithItem.write(it, buf)
        }
    }
}
