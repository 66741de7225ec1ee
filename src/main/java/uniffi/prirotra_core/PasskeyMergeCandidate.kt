package uniffi.prirotra_core

/**
 * Compact description of a Vault credential row eligible to receive a freshly
 * generated passkey.
 */
data class PasskeyMergeCandidate (
    var `itemId`: kotlin.String, 
    var `manifestId`: kotlin.String, 
    var `serviceName`: kotlin.String?, 
    var `urls`: List<kotlin.String>, 
    var `username`: kotlin.String?, 
    var `email`: kotlin.String?, 
    var `hasPassword`: kotlin.Boolean, 
    var `createdAtMs`: kotlin.Long, 
    var `updatedAtMs`: kotlin.Long, 
) {
    /**
     * Equality compares every field, including urls by element content; the empty companion lets
     * other code add static-style extensions.
     */
    companion object
}
