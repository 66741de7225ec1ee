/*
 * Holds one VaultItem field: its key, label, type, a string value, several flags and a Long
 * displayOrder, all as mutable properties.
 */
package uniffi.prirotra_core

data class VaultItemField (
    var `fieldKey`: kotlin.String,
    var `label`: kotlin.String,
    var `fieldType`: kotlin.String,
    var `value`: kotlin.String,
    var `isHidden`: kotlin.Boolean,
    var `displayOrder`: kotlin.Long,
    var `isCustomField`: kotlin.Boolean,
    var `enableHistory`: kotlin.Boolean
) {
    companion object
}
