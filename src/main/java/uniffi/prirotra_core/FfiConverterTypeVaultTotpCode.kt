/*
 * Serializes a VaultTotpCode as five strings followed by two unsigned 32-bit integers. read,
 * allocationSize and write all use this one fixed order.
 */
package uniffi.prirotra_core

import java.nio.ByteBuffer

object FfiConverterTypeVaultTotpCode : FfiConverterRustBuffer<VaultTotpCode> {
    override fun read(buf: ByteBuffer): VaultTotpCode {
        // Fields are read back by position, so secretKey is the fourth string and digits is the
        // first UInt. Changing the order of the write calls without changing read to match shifts
        // every field after that point.
        return VaultTotpCode(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterUInt.read(buf),
        )
    }

    override fun allocationSize(value: VaultTotpCode): ULong =
        FfiConverterString.allocationSize(value.`id`) +
            FfiConverterString.allocationSize(value.`itemId`) +
            FfiConverterString.allocationSize(value.`name`) +
            FfiConverterString.allocationSize(value.`secretKey`) +
            FfiConverterString.allocationSize(value.`algorithm`) +
            FfiConverterUInt.allocationSize(value.`digits`) +
            FfiConverterUInt.allocationSize(value.`period`)

    override fun write(
        value: VaultTotpCode,
        buf: ByteBuffer,
    ) {
        FfiConverterString.write(value.`id`, buf)
        FfiConverterString.write(value.`itemId`, buf)
        FfiConverterString.write(value.`name`, buf)
        FfiConverterString.write(value.`secretKey`, buf)
        FfiConverterString.write(value.`algorithm`, buf)
        // digits and period take 4 bytes each through FfiConverterUInt, which adds 8 bytes to the
        // size of the strings.
        FfiConverterUInt.write(value.`digits`, buf)
        FfiConverterUInt.write(value.`period`, buf)
    }
}
