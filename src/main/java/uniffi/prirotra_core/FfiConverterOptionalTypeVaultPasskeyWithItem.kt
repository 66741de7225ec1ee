/*
 * Encodes a nullable VaultPasskeyWithItem as a presence byte, with the
 * FfiConverterTypeVaultPasskeyWithItem encoding following only when the value is present.
 */
package uniffi.prirotra_core

import java.nio.ByteBuffer

public object FfiConverterOptionalTypeVaultPasskeyWithItem: FfiConverterRustBuffer<VaultPasskeyWithItem?> {
    override fun read(buf: ByteBuffer): VaultPasskeyWithItem? {
        // A zero flag returns null without reading further, so the buffer advances by just that
        // one byte.
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeVaultPasskeyWithItem.read(buf)
    }

    override fun allocationSize(value: VaultPasskeyWithItem?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeVaultPasskeyWithItem.allocationSize(value)
        }
    }

    override fun write(value: VaultPasskeyWithItem?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeVaultPasskeyWithItem.write(value, buf)
        }
    }
}
