/*
 * Holds one item as a mutable data class: identifiers, an optional name, optional logo bytes, its
 * folder placement, a list of VaultItemField entries, three feature flags and two Long timestamps.
 */
package uniffi.prirotra_core

data class VaultItem (
    var `id`: kotlin.String,
    var `manifestId`: kotlin.String,
    var `name`: kotlin.String?,
    var `itemType`: kotlin.String,
    var `logo`: kotlin.ByteArray?,
    var `logoKind`: kotlin.String?,
    var `logoSource`: kotlin.String?,
    var `folderId`: kotlin.String?,
    var `folderPath`: List<kotlin.String>,
    var `fields`: List<VaultItemField>,
    var `hasPasskey`: kotlin.Boolean,
    var `hasAttachment`: kotlin.Boolean,
    var `hasTotp`: kotlin.Boolean,
    var `createdAtMs`: kotlin.Long,
    var `updatedAtMs`: kotlin.Long
) {
    companion object
}
