/*
 * Reads and writes a list of VaultTotpCode as a 4-byte count followed by each code's encoding, so
 * read must see exactly the bytes that write produced.
 */
package uniffi.prirotra_core

import java.nio.ByteBuffer

/** FFI converter between List<VaultTotpCode> and RustBuffer */
object FfiConverterSequenceTypeVaultTotpCode: FfiConverterRustBuffer<List<VaultTotpCode>> {
    override fun read(buf: ByteBuffer): List<VaultTotpCode> {
        val len = buf.getInt()
        return List<VaultTotpCode>(len) {
            FfiConverterTypeVaultTotpCode.read(buf)
        }
    }

    override fun allocationSize(value: List<VaultTotpCode>): ULong {
        val sizeForLength = 4UL
        val sizeForItems = value.map { FfiConverterTypeVaultTotpCode.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<VaultTotpCode>, buf: ByteBuffer) {
        // An empty list writes only a count of 0, which read turns back into an empty list.
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeVaultTotpCode.write(it, buf)
        }
    }
}
