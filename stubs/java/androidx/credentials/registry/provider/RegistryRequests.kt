// Stand-in for androidx.credentials.registry's requests and responses (see RegistryManager.kt):
// a registry is an app's credentials blob of one type under an id, with the matcher that picks
// from it.
package androidx.credentials.registry.provider

open class RegisterCredentialsRequest(val type: String, val id: String, val credentials: ByteArray, val matcher: ByteArray)

class RegisterCredentialsResponse(val type: String)

class ClearCredentialRegistryRequest(val isDeleteAll: Boolean)

class ClearCredentialRegistryResponse(val isDeleted: Boolean)
