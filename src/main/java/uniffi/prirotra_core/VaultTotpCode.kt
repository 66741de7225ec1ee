/*
 * Carries one code entry's settings as a mutable data class whose equality, hashing and copies
 * cover every field.
 */
package uniffi.prirotra_core

data class VaultTotpCode (
    var `id`: kotlin.String, 
    var `itemId`: kotlin.String, 
    var `name`: kotlin.String, 
    var `secretKey`: kotlin.String, 
    var `algorithm`: kotlin.String, 
    var `digits`: kotlin.UInt, 
    var `period`: kotlin.UInt
) {
    companion object
}
