// Stand-in for androidx.credentials.registry's RegistryManager: the system's credential registry, per package.
package androidx.credentials.registry.provider

import android.content.Context
import java.util.concurrent.ConcurrentHashMap

abstract class RegistryManager {
    /** Keeps [request] under its type and id, replacing what was registered there. */
    abstract suspend fun registerCredentials(request: RegisterCredentialsRequest): RegisterCredentialsResponse

    abstract suspend fun clearCredentialRegistry(request: ClearCredentialRegistryRequest): ClearCredentialRegistryResponse

    companion object {
        /**
         * One process-wide map per package name. Registrations outlive any single manager but not
         * the process. registered() reads them back, which the library's RegistryManager does not
         * offer.
         */
        private val registries = ConcurrentHashMap<String, MutableMap<Pair<String, String>, RegisterCredentialsRequest>>()

        @JvmStatic
        fun registered(packageName: String): List<RegisterCredentialsRequest> = registries[packageName]?.values?.toList().orEmpty()

        @JvmStatic
        fun create(context: Context): RegistryManager = object : RegistryManager() {
            private val registry = registries.getOrPut(context.packageName) { ConcurrentHashMap() }

            override suspend fun registerCredentials(request: RegisterCredentialsRequest) =
                RegisterCredentialsResponse(request.type).also { registry[request.type to request.id] = request }

            override suspend fun clearCredentialRegistry(request: ClearCredentialRegistryRequest) =
                ClearCredentialRegistryResponse(request.isDeleteAll).also { if (request.isDeleteAll) registry.clear() }
        }
    }
}
