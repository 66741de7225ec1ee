// Stand-in for androidx.credentials.registry's requests and responses (see RegistryManager.kt).
package androidx.credentials.registry.provider

open class RegisterCredentialsRequest(val type: String, val id: String, val credentials: ByteArray, val matcher: ByteArray)

class RegisterCredentialsResponse(val type: String)

class ClearCredentialRegistryRequest(val isDeleteAll: Boolean)

class ClearCredentialRegistryResponse(val isDeleted: Boolean)
