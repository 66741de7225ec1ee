/*
 * Serializes a VaultPasskeyWithItem as the full encoding of its passkey followed by three optional
 * strings. The passkey part is handed to FfiConverterTypeVaultPasskey, so both layouts stay in
 * step.
 */
package uniffi.prirotra_core

import java.nio.ByteBuffer

object FfiConverterTypeVaultPasskeyWithItem : FfiConverterRustBuffer<VaultPasskeyWithItem> {
    override fun read(buf: ByteBuffer): VaultPasskeyWithItem {
        return VaultPasskeyWithItem(
            FfiConverterTypeVaultPasskey.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
        )
    }

    override fun allocationSize(value: VaultPasskeyWithItem): ULong =
        FfiConverterTypeVaultPasskey.allocationSize(value.`passkey`) +
            FfiConverterOptionalString.allocationSize(value.`serviceName`) +
            FfiConverterOptionalString.allocationSize(value.`username`) +
            FfiConverterOptionalString.allocationSize(value.`email`)

    override fun write(
        value: VaultPasskeyWithItem,
        buf: ByteBuffer,
    ) {
        // The passkey must be written first because read decodes it before the optional strings.
        // Any field added to VaultPasskey moves the point where serviceName begins.
        FfiConverterTypeVaultPasskey.write(value.`passkey`, buf)
        FfiConverterOptionalString.write(value.`serviceName`, buf)
        FfiConverterOptionalString.write(value.`username`, buf)
        FfiConverterOptionalString.write(value.`email`, buf)
    }
}
