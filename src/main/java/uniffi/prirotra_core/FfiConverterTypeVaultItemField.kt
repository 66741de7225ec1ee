/*
 * Serializes a VaultItemField as eight values in a fixed sequence: four strings (fieldKey, label,
 * fieldType, value), then isHidden, displayOrder as a Long, isCustomField and enableHistory. read,
 * allocationSize and write must keep that sequence identical, since the buffer holds only raw
 * values.
 */
package uniffi.prirotra_core

import java.nio.ByteBuffer

public object FfiConverterTypeVaultItemField: FfiConverterRustBuffer<VaultItemField> {
    override fun read(buf: ByteBuffer): VaultItemField {
        // The four leading strings share one type, so a misordered read would still succeed but
        // would put, for example, the label into fieldKey.
        return VaultItemField(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterLong.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
        )
    }

    /**
     * Summed per field so the buffer can be sized before write fills it.
     */
    override fun allocationSize(value: VaultItemField) = (
            FfiConverterString.allocationSize(value.fieldKey) +
            FfiConverterString.allocationSize(value.label) +
            FfiConverterString.allocationSize(value.fieldType) +
            FfiConverterString.allocationSize(value.value) +
            FfiConverterBoolean.allocationSize(value.isHidden) +
            FfiConverterLong.allocationSize(value.displayOrder) +
            FfiConverterBoolean.allocationSize(value.isCustomField) +
            FfiConverterBoolean.allocationSize(value.enableHistory)
    )

    override fun write(value: VaultItemField, buf: ByteBuffer) {
        FfiConverterString.write(value.fieldKey, buf)
        FfiConverterString.write(value.label, buf)
        FfiConverterString.write(value.fieldType, buf)
        FfiConverterString.write(value.value, buf)
        FfiConverterBoolean.write(value.isHidden, buf)
        FfiConverterLong.write(value.displayOrder, buf)
        FfiConverterBoolean.write(value.isCustomField, buf)
        FfiConverterBoolean.write(value.enableHistory, buf)
    }
}
