/*
 * Maps a list of VaultItemField to a 4-byte length prefix plus the fields encoded in order, and
 * back again, so the bytes write puts match allocationSize.
 */
package uniffi.prirotra_core

import java.nio.ByteBuffer

/** FFI converter between List<VaultItemField> and RustBuffer */
object FfiConverterSequenceTypeVaultItemField: FfiConverterRustBuffer<List<VaultItemField>> {
    override fun read(buf: ByteBuffer): List<VaultItemField> {
        val len = buf.getInt()
        // Fields come back in the order they were written, because each read takes its bytes from
        // the shared buffer position.
        return List<VaultItemField>(len) {
            FfiConverterTypeVaultItemField.read(buf)
        }
    }

    override fun allocationSize(value: List<VaultItemField>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeVaultItemField.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<VaultItemField>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeVaultItemField.write(it, buf)
        }
    }
}
