/*
 * Serializes a VaultItem into a RustBuffer as fifteen values laid end to end, with no field names
 * in the bytes. read, allocationSize and write each visit the fields in one fixed order, from id
 * through updatedAtMs. A change to that order, or to any field's converter, must therefore be made
 * in all three at once, or every later field is misread. Nested converters handle the optional
 * values, the string list and the list of VaultItemField records.
 */
package uniffi.prirotra_core

import java.nio.ByteBuffer

public object FfiConverterTypeVaultItem: FfiConverterRustBuffer<VaultItem> {
    override fun read(buf: ByteBuffer): VaultItem {
        // Arguments go to the VaultItem constructor by position, so each read must line up with
        // the constructor's parameter order as well as with the written byte order.
        return VaultItem(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterOptionalByteArray.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterSequenceString.read(buf),
            FfiConverterSequenceTypeVaultItemField.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterLong.read(buf),
            FfiConverterLong.read(buf),
        )
    }

    /**
     * The total size is the sum of each field's own encoded size, which lets the caller allocate
     * one buffer before write runs.
     */
    override fun allocationSize(value: VaultItem) = (
            FfiConverterString.allocationSize(value.id) +
            FfiConverterString.allocationSize(value.manifestId) +
            FfiConverterOptionalString.allocationSize(value.name) +
            FfiConverterString.allocationSize(value.itemType) +
            FfiConverterOptionalByteArray.allocationSize(value.logo) +
            FfiConverterOptionalString.allocationSize(value.logoKind) +
            FfiConverterOptionalString.allocationSize(value.logoSource) +
            FfiConverterOptionalString.allocationSize(value.folderId) +
            FfiConverterSequenceString.allocationSize(value.folderPath) +
            FfiConverterSequenceTypeVaultItemField.allocationSize(value.fields) +
            FfiConverterBoolean.allocationSize(value.hasPasskey) +
            FfiConverterBoolean.allocationSize(value.hasAttachment) +
            FfiConverterBoolean.allocationSize(value.hasTotp) +
            FfiConverterLong.allocationSize(value.createdAtMs) +
            FfiConverterLong.allocationSize(value.updatedAtMs)
    )

    /**
     * This write order is the contract that read depends on; swapping two fields of the same type,
     * such as name and logoKind, would not fail but would silently exchange their values.
     */
    override fun write(value: VaultItem, buf: ByteBuffer) {
        FfiConverterString.write(value.id, buf)
        FfiConverterString.write(value.manifestId, buf)
        FfiConverterOptionalString.write(value.name, buf)
        FfiConverterString.write(value.itemType, buf)
        FfiConverterOptionalByteArray.write(value.logo, buf)
        FfiConverterOptionalString.write(value.logoKind, buf)
        FfiConverterOptionalString.write(value.logoSource, buf)
        FfiConverterOptionalString.write(value.folderId, buf)
        FfiConverterSequenceString.write(value.folderPath, buf)
        FfiConverterSequenceTypeVaultItemField.write(value.fields, buf)
        FfiConverterBoolean.write(value.hasPasskey, buf)
        FfiConverterBoolean.write(value.hasAttachment, buf)
        FfiConverterBoolean.write(value.hasTotp, buf)
        FfiConverterLong.write(value.createdAtMs, buf)
        FfiConverterLong.write(value.updatedAtMs, buf)
    }
}
