/*
 * Encodes and decodes a list of VaultPasskey as a 4-byte count followed by each passkey, using
 * FfiConverterTypeVaultPasskey for the elements.
 */
package uniffi.prirotra_core

import java.nio.ByteBuffer

/** FFI converter between List<VaultPasskey> and RustBuffer */
object FfiConverterSequenceTypeVaultPasskey: FfiConverterRustBuffer<List<VaultPasskey>> {
    override fun read(buf: ByteBuffer): List<VaultPasskey> {
        val len = buf.getInt()
        return List<VaultPasskey>(len) {
            FfiConverterTypeVaultPasskey.read(buf)
        }
    }

    override fun allocationSize(value: List<VaultPasskey>): ULong {
        val sizeForLength = 4UL
        // Each passkey's size is computed on its own because elements may differ in length, and
        // this sum plus 4 is what write will put.
        val sizeForItems = value.map { FfiConverterTypeVaultPasskey.allocationSize(it) }.sum()
        return sizeForLength + sizeForItems
    }

    override fun write(value: List<VaultPasskey>, buf: ByteBuffer) {
        buf.putInt(value.size)
        value.forEach {
            FfiConverterTypeVaultPasskey.write(it, buf)
        }
    }
}
