/*
 * Passes a VaultSyncSession across the boundary as a 64-bit Long handle, not as its field values.
 */
package uniffi.prirotra_core

import java.nio.ByteBuffer

object FfiConverterTypeVaultSyncSession : FfiConverter<VaultSyncSession, Long> {
    override fun lower(value: VaultSyncSession): Long {
        return value.uniffiCloneHandle()
    }

    override fun lift(value: Long): VaultSyncSession {
        return VaultSyncSession(UniffiWithHandle, value)
    }

    /**
     * read and write both go through lift and lower, so a session always takes exactly 8 bytes in
     * a buffer, which matches allocationSize.
     */
    override fun read(buf: ByteBuffer): VaultSyncSession {
        return lift(buf.getLong())
    }

    override fun allocationSize(value: VaultSyncSession) = 8UL

    override fun write(
        value: VaultSyncSession,
        buf: ByteBuffer,
    ) {
        buf.putLong(lower(value))
    }
}
