/*
 * Serializes a list of VaultItem as a 4-byte count followed by each item's encoding, and parses
 * that same layout back.
 */
package uniffi.prirotra_core

import java.nio.ByteBuffer

/** FFI converter between List<VaultItem> and RustBuffer */
object FfiConverterSequenceTypeVaultItem: FfiConverterRustBuffer<List<VaultItem>> {
    override fun read(buf: ByteBuffer): List<VaultItem> {
        val len = buf.getInt()
        return List<VaultItem>(len) {
            FfiConverterTypeVaultItem.read(buf)
        }
    }

    override fun allocationSize(value: List<VaultItem>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeVaultItem.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<VaultItem>, buf: ByteBuffer) {
        // The count goes first because read needs it to know how many items to decode before it
        // reads them.
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeVaultItem.write(it, buf)
        }
    }
}
