// Stand-in for androidx.credentials.registry's RegistryManager (Google's Maven isn't reachable
// here): the platform Credential Manager's registry of the credentials that an app offers, which
// Robolectric lacks. The registry lives in the system, so it is kept per app package for the
// process; registered(packageName) is what the host (the start, the tests) sees of it.
package androidx.credentials.registry.provider

import android.content.Context
import java.util.concurrent.ConcurrentHashMap

abstract class RegistryManager {
    /** Keeps [request] under its type and id, replacing what was registered there. */
    abstract suspend fun registerCredentials(request: RegisterCredentialsRequest): RegisterCredentialsResponse

    abstract suspend fun clearCredentialRegistry(request: ClearCredentialRegistryRequest): ClearCredentialRegistryResponse

    companion object {
        private val registries = ConcurrentHashMap<String, MutableMap<Pair<String, String>, RegisterCredentialsRequest>>()

        /** The registries that [packageName] has registered. */
        @JvmStatic
        fun registered(packageName: String): List<RegisterCredentialsRequest> = registries[packageName]?.values?.toList().orEmpty()

        @JvmStatic
        fun create(context: Context): RegistryManager = object : RegistryManager() {
            private val registry = registries.getOrPut(context.packageName) { ConcurrentHashMap() }

            override suspend fun registerCredentials(request: RegisterCredentialsRequest): RegisterCredentialsResponse {
                registry[request.type to request.id] = request
                return RegisterCredentialsResponse(request.type)
            }

            override suspend fun clearCredentialRegistry(request: ClearCredentialRegistryRequest): ClearCredentialRegistryResponse {
                if (request.isDeleteAll) registry.clear()
                return ClearCredentialRegistryResponse(request.isDeleteAll)
            }
        }
    }
}
