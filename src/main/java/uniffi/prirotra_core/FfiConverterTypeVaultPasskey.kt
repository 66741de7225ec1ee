/*
 * Serializes a VaultPasskey to and from a ByteBuffer as thirteen fields in a row, with no names or
 * tags, so each field is known only by its position. read, allocationSize and write each go
 * through the fields in the same order. A caller sizes a buffer with allocationSize before write
 * fills it, and read rebuilds the record from bytes laid out the same way.
 */
package uniffi.prirotra_core

import java.nio.ByteBuffer

object FfiConverterTypeVaultPasskey : FfiConverterRustBuffer<VaultPasskey> {
    override fun read(buf: ByteBuffer): VaultPasskey {
        // Arguments are taken from buf one after another, so their order must match both the
        // constructor's parameters and the order write uses. If two adjacent String fields were
        // swapped, the bytes would still parse, but the values would land in the wrong properties.
        return VaultPasskey(
            FfiConverterString.read(buf),
            FfiConverterOptionalByteArray.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterOptionalByteArray.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterOptionalByteArray.read(buf),
            FfiConverterString.read(buf),
            FfiConverterOptionalByteArray.read(buf),
            FfiConverterLong.read(buf),
            FfiConverterLong.read(buf),
        )
    }

    /**
     * Adds up the bytes write will produce, one term per field. It must cover the same fields as
     * write, or the buffer will be too small or too large.
     */
    override fun allocationSize(value: VaultPasskey): ULong =
        FfiConverterString.allocationSize(value.`id`) +
            FfiConverterOptionalByteArray.allocationSize(value.`credentialId`) +
            FfiConverterString.allocationSize(value.`itemId`) +
            FfiConverterString.allocationSize(value.`manifestId`) +
            FfiConverterString.allocationSize(value.`rpId`) +
            FfiConverterOptionalByteArray.allocationSize(value.`userHandle`) +
            FfiConverterString.allocationSize(value.`publicKey`) +
            FfiConverterString.allocationSize(value.`privateKey`) +
            FfiConverterOptionalByteArray.allocationSize(value.`prfKey`) +
            FfiConverterString.allocationSize(value.`displayName`) +
            FfiConverterOptionalByteArray.allocationSize(value.`additionalData`) +
            FfiConverterLong.allocationSize(value.`createdAtMs`) +
            FfiConverterLong.allocationSize(value.`updatedAtMs`)

    override fun write(
        value: VaultPasskey,
        buf: ByteBuffer,
    ) {
        FfiConverterString.write(value.`id`, buf)
        FfiConverterOptionalByteArray.write(value.`credentialId`, buf)
        FfiConverterString.write(value.`itemId`, buf)
        FfiConverterString.write(value.`manifestId`, buf)
        FfiConverterString.write(value.`rpId`, buf)
        FfiConverterOptionalByteArray.write(value.`userHandle`, buf)
        FfiConverterString.write(value.`publicKey`, buf)
        FfiConverterString.write(value.`privateKey`, buf)
        FfiConverterOptionalByteArray.write(value.`prfKey`, buf)
        FfiConverterString.write(value.`displayName`, buf)
        FfiConverterOptionalByteArray.write(value.`additionalData`, buf)
        FfiConverterLong.write(value.`createdAtMs`, buf)
        FfiConverterLong.write(value.`updatedAtMs`, buf)
    }
}
