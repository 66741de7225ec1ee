package net.prirotra.app.credentialprovider

import android.content.Context
import android.content.Intent
import android.os.Build
import android.service.credentials.CreateCredentialRequest
import android.service.credentials.CredentialProviderService
import android.service.credentials.GetCredentialRequest
import android.util.Base64
import android.util.Log
import androidx.credentials.provider.CallingAppInfo
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import net.prirotra.app.R
import net.prirotra.app.rustcore.JnaInitializer
import net.prirotra.app.utils.AppSigners
import net.prirotra.app.utils.TrustedAppStore
import org.json.JSONArray
import org.json.JSONObject
import uniffi.prirotra_core.isRelatedOriginAllowed
import uniffi.prirotra_core.isRpIdAllowedForHost

/** Determines who is calling the Credential Provider. */
class OriginVerifier(private val context: Context) {

    companion object {
        private const val TAG = "OriginVerifier"

        /**
         * 64 * 1024 = 65536 bytes, the largest related origins body accepted.
         */
        private const val MAX_RELATED_ORIGINS_BYTES = 64 * 1024

        // Host-like RP IDs only; all-numeric forms (IP literals) are rejected separately.
        private val RP_ID_HOST_REGEX = Regex("^[a-z0-9-]+(\\.[a-z0-9-]+)+\\.?$")

        @Volatile
        private var privilegedAppsJson: String? = null

        /**
         * The origin claimed by the caller of the request in [intent]. Returns null
         * on older Android or when the request extra is unavailable.
         */
        fun claimedOrigin(intent: Intent): String? {
            // The request extras are only read on API 34 and above; older versions always give
            // null.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                return null
            }
            val getRequest =
                intent.getParcelableExtra(
                    CredentialProviderService.EXTRA_GET_CREDENTIAL_REQUEST,
                    GetCredentialRequest::class.java)
            val createRequest =
                intent.getParcelableExtra(
                    CredentialProviderService.EXTRA_CREATE_CREDENTIAL_REQUEST,
                    CreateCredentialRequest::class.java)
            // The get request's caller is used when both extras are present.
            return (getRequest?.callingAppInfo ?: createRequest?.callingAppInfo)?.origin
        }

        /** Bundled `privileged_apps` allowlist, read once and cached. */
        fun privilegedApps(context: Context): String {
            // Concurrent first calls may each read the resource, but they store the same text.
            privilegedAppsJson?.let { return it }
            return context.applicationContext.resources.openRawResource(R.raw.privileged_apps).use {
                it.bufferedReader().readText()
            }.also { privilegedAppsJson = it }
        }
    }

    /** Outcome of verifying the caller's origin. */
    sealed class OriginResult {
        /**
         * [isPrivileged] is true when [origin] is the web origin reported by a privileged
         * caller; otherwise [origin] is the native app's facetId.
         */
        data class Success(val origin: String, val isPrivileged: Boolean) : OriginResult()
        /**
         * A Failure means the caller could not be checked at all. UntrustedApp means it was
         * identified but is not authorised.
         */
        data class Failure(val reason: String) : OriginResult()

        /** The caller could not be verified; carries its package name and signers. */
        data class UntrustedApp(
            val packageName: String,
            val signers: AppSigners,
        ) : OriginResult()
    }

    fun verifyOrigin(
        callingAppInfo: CallingAppInfo?,
        requestedRpId: String
    ): OriginResult {
        if (callingAppInfo == null) {
            Log.e(TAG, "CallingAppInfo is null - cannot verify origin")
            return OriginResult.Failure("Cannot identify calling application")
        }

        val packageName = callingAppInfo.packageName
        Log.d(TAG, "Verifying origin for package: $packageName, rpId: $requestedRpId")

        // A caller without readable signing certificates is rejected before any origin handling.
        val signers = AppSigners.from(callingAppInfo.signingInfo)
        if (signers == null) {
            Log.e(TAG, "No signing certificates found for $packageName")
            return OriginResult.Failure("Cannot verify calling application signature")
        }

        Log.d(TAG, "Certificate fingerprints for $packageName: ${signers.history}")

        // A caller that reports no origin is treated as a native app acting for itself.
        if (!callingAppInfo.isOriginPopulated()) {
            return verifyNativeApp(callingAppInfo, packageName, signers, requestedRpId)
        }

        // A claimed web origin is only accepted from a caller that passes the privileged
        // allowlist check; any other caller claiming an origin is untrusted.
        val claimed =
            privilegedOrigin(callingAppInfo, signers)
                ?: run {
                    Log.w(TAG, "$packageName claims a web origin but is not a trusted app")
                    return OriginResult.UntrustedApp(packageName, signers)
                }

        Log.d(TAG, "Privileged caller detected, origin: $claimed")
        // Even an allowlisted caller's origin must be valid for the requested RP ID.
        if (!isOriginValidForRpId(claimed, requestedRpId)) {
            Log.w(TAG, "Privileged origin $claimed does not match rpId $requestedRpId")
            return OriginResult.Failure("Origin does not match RP ID")
        }
        return OriginResult.Success(claimed, isPrivileged = true)
    }

    /**
     * Checks the caller against the bundled privileged allowlist first; for an app the user
     * has trusted, falls back to an allowlist built from its own signers.
     */
    private fun privilegedOrigin(
        callingAppInfo: CallingAppInfo,
        signers: AppSigners,
    ): String? =
        listedOrigin(callingAppInfo, privilegedApps(context))
            ?: if (TrustedAppStore.isTrusted(context, callingAppInfo.packageName, signers)) {
                // The caller is checked against an allowlist of its own package and signers, so
                // getOrigin still compares the package and signature before returning the origin.
                listedOrigin(
                    callingAppInfo,
                    allowlistOf(callingAppInfo.packageName, signers))
            } else {
                null
            }

    private fun listedOrigin(
        callingAppInfo: CallingAppInfo,
        allowlistJson: String,
    ): String? =
        try {
            // A getOrigin that throws counts the same as a caller not on the list.
            callingAppInfo.getOrigin(allowlistJson)
        } catch (e: Exception) {
            Log.d(TAG, "Caller not on the allowlist or getOrigin failed: ${e.message}")
            null
        }

    /**
     * Builds an allowlist in the same format as the bundled privileged apps list, containing
     * only [packageName] and its signers, so [CallingAppInfo.getOrigin] can read it.
     */
    private fun allowlistOf(packageName: String, signers: AppSigners): String {
        val signatures = JSONArray()
        for (hash in signers.history) {
            signatures.put(JSONObject()
                .put("build", "release")
                // Fingerprint as colon-separated hex pairs.
                .put("cert_fingerprint_sha256", hash.chunked(2).joinToString(":")))
        }
        val app = JSONObject()
            .put("type", "android")
            .put("info", JSONObject()
                .put("package_name", packageName)
                .put("signatures", signatures))
        return JSONObject()
            .put("apps", JSONArray().put(app))
            .toString()
    }

    /** Verifies a native (non-browser) app by its signature and assetlinks.json. */
    private fun verifyNativeApp(
        callingAppInfo: CallingAppInfo,
        packageName: String,
        signers: AppSigners,
        requestedRpId: String
    ): OriginResult {
        // facetId in the Digital Asset Links format.
        val facetId = computeFacetId(callingAppInfo)
        if (facetId == null) {
            Log.e(TAG, "Failed to compute facetId for $packageName")
            return OriginResult.Failure("Cannot verify calling application signature")
        }

        Log.d(TAG, "Native app detected, facetId: $facetId")

        // An app the user has trusted skips the asset links lookup.
        if (TrustedAppStore.isTrusted(context, packageName, signers)) {
            Log.d(TAG, "User trusted $packageName, skipping asset links verification for $requestedRpId")
            return OriginResult.Success(facetId, isPrivileged = false)
        }

        // The asset link may match any hash in the signer history, not only the current one.
        when (val result = verifyAssetLinks(requestedRpId, packageName, signers.history)) {
            is AssetLinksResult.Unreachable -> {
                Log.e(TAG, "Asset links lookup failed for $packageName on $requestedRpId: ${result.reason}")
                return OriginResult.Failure(result.reason)
            }
            is AssetLinksResult.NotLinked -> {
                Log.e(TAG, "Asset links verification failed for $packageName on $requestedRpId: ${result.reason}")
                return OriginResult.UntrustedApp(packageName, signers)
            }
            AssetLinksResult.Success -> {
                Log.d(TAG, "Asset links verification passed for $packageName on $requestedRpId")
                return OriginResult.Success(facetId, isPrivileged = false)
            }
        }
    }

    /**
     * Computes facetId from the app's signing certificate in the Digital Asset Links
     * format `android:apk-key-hash:` + websafe-base64-unpadded(SHA-256(cert)).
     */
    private fun computeFacetId(callingAppInfo: CallingAppInfo): String? {
        return try {
            val signingInfo = callingAppInfo.signingInfo
            val signers = signingInfo.apkContentsSigners
            if (signers.isEmpty()) {
                Log.e(TAG, "No signing certificates found for ${callingAppInfo.packageName}")
                return null
            }

            // Only the first current signer is hashed. Any other signers do not affect the
            // facetId.
            val certBytes = signers[0].toByteArray()
            val sha256Hash = MessageDigest.getInstance("SHA-256").digest(certBytes)

            // Use Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING to match the format:
            // - URL_SAFE: Uses - and _ instead of + and /
            // - NO_WRAP: Prevents line wrapping (Android adds \n by default)
            // - NO_PADDING: Removes = padding characters
            val base64Hash = Base64.encodeToString(
                sha256Hash,
                Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
            )

            "android:apk-key-hash:$base64Hash"
        } catch (e: Exception) {
            Log.e(TAG, "Error computing facetId", e)
            null
        }
    }

    /** A browser-claimed origin is trusted only for the RP it actually serves. */
    private fun isOriginValidForRpId(origin: String, rpId: String): Boolean {
        val url = try {
            URL(origin)
        } catch (e: Exception) {
            Log.w(TAG, "Invalid origin URL: $origin", e)
            return false
        }

        // Only https origins are accepted; http, including localhost, is rejected.
        if (url.protocol != "https") {
            Log.w(TAG, "Origin is not HTTPS: $origin")
            return false
        }

        // Let the core decide whether the RP ID may be used from the origin's host.
        JnaInitializer.ensureInitialized()
        if (isRpIdAllowedForHost(rpId, url.host)) {
            return true
        }

        // Otherwise the origin must be one the RP lists as related to itself.
        val claimedOrigin = normalizeOrigin(origin) ?: return false
        val relatedOrigins = fetchRelatedOrigins(rpId)
        // With no related origins, the core check is not called and the origin is rejected.
        return relatedOrigins.isNotEmpty() && isRelatedOriginAllowed(claimedOrigin, relatedOrigins)
    }

    /**
     * Fetches the origins an RP links to itself from `https://{rpId}/.well-known/webauthn` (the
     * WebAuthn Related Origin Requests file). Returns empty on any failure or unexpected
     * response.
     */
    private fun fetchRelatedOrigins(rpId: String): List<String> {
        // Only host-like RP IDs are looked up; all-numeric forms (IP literals) are skipped.
        val normalizedRpId = rpId.trim().lowercase(Locale.ROOT)
        if (!RP_ID_HOST_REGEX.matches(normalizedRpId) || normalizedRpId.all { it.isDigit() || it == '.' }) {
            return emptyList()
        }

        return try {
            val connection = (URL("https://$normalizedRpId/.well-known/webauthn").openConnection() as HttpURLConnection)
            // Redirects are not followed, so a 3xx answer fails the 200 check below and yields an
            // empty list. The file must be served by the RP ID host itself.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            try {
                val contentType = connection.contentType
                    ?.substringBefore(';')
                    ?.trim()
                    ?.lowercase(Locale.ROOT)
                // contentLengthLong is -1 when the server sends no length, which passes this
                // check. readLimited still enforces the cap while reading.
                if (connection.responseCode != HttpURLConnection.HTTP_OK ||
                    contentType != "application/json" ||
                    connection.contentLengthLong > MAX_RELATED_ORIGINS_BYTES
                ) {
                    return emptyList()
                }
                val body = readLimited(connection) ?: return emptyList()

                // A body without an "origins" array yields an empty list, the same as a failed
                // request.
                val array = JSONObject(body).optJSONArray("origins") ?: return emptyList()
                buildList {
                    for (i in 0 until array.length()) {
                        // Entries that are missing, not strings or not parseable as an origin are
                        // skipped one by one, without discarding the whole list.
                        normalizeOrigin(array.optString(i, null) ?: continue)?.let(::add)
                    }
                }
            } finally {
                // The connection is closed on the early returns as well.
                connection.disconnect()
            }
        } catch (e: Exception) {
            Log.w(TAG, "Related origins lookup failed for $rpId", e)
            emptyList()
        }
    }

    /** Reads the response body, or returns null when it exceeds [MAX_RELATED_ORIGINS_BYTES]. */
    private fun readLimited(connection: HttpURLConnection): String? {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        connection.inputStream.use { input ->
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                // The cap is checked before writing, so a body of exactly 65536 bytes is accepted
                // and one more byte returns null.
                if (output.size() + count > MAX_RELATED_ORIGINS_BYTES) return null
                output.write(buffer, 0, count)
            }
        }
        // The body is decoded as UTF-8 whatever charset the Content-Type declares.
        return output.toString(Charsets.UTF_8.name())
    }

    /**
     * Reduces a URL to its origin (scheme://host(:port)), dropping the path so a claimed
     * `https://host/path` and a listed `https://host` compare as the same host.
     */
    private fun normalizeOrigin(value: String): String? {
        // A value that URI cannot parse, or that has no scheme or host, gives null rather than
        // throwing.
        val uri = runCatching { URI(value) }.getOrNull() ?: return null
        val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: return null
        val host = uri.host?.lowercase(Locale.ROOT) ?: return null
        val defaultPort = when (scheme) {
            "https" -> 443
            "http" -> 80
            else -> -1
        }
        return if (uri.port == -1 || uri.port == defaultPort) {
            "$scheme://$host"
        } else {
            "$scheme://$host:${uri.port}"
        }
    }

    /** Outcome of an asset links lookup. */
    private sealed class AssetLinksResult {
        data object Success : AssetLinksResult()

        /** The RP links no matching app, or publishes no asset links at all. */
        data class NotLinked(val reason: String) : AssetLinksResult()

        /** The asset links could not be read. */
        data class Unreachable(val reason: String) : AssetLinksResult()
    }

    /**
     * Verifies the app is authorized to act for [rpId] by reading `assetlinks.json` and
     * looking for an entry for [packageName] with one of [certHashes].
     */
    private fun verifyAssetLinks(
        rpId: String,
        packageName: String,
        certHashes: List<String>
    ): AssetLinksResult {
        var connection: HttpURLConnection? = null
        return try {
            val url = URL("https://$rpId/.well-known/assetlinks.json")
            connection = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = 5000
                readTimeout = 5000
                requestMethod = "GET"
            }

            // 404 is a definitive answer: the RP publishes no asset links. Any other
            // non-200 status is treated as unreachable.
            if (connection.responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                Log.w(TAG, "Asset links not found for $rpId")
                return AssetLinksResult.NotLinked("$rpId publishes no asset links")
            }

            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "Asset links request for $rpId returned ${connection.responseCode}")
                return AssetLinksResult.Unreachable(
                    "Could not read the asset links of $rpId (HTTP ${connection.responseCode})")
            }

            val response = connection.inputStream.bufferedReader().use { it.readText() }
            // The body must be a JSON array. An object, or any non-object element read below,
            // throws and is reported as Unreachable.
            val linkedApps = JSONArray(response)
            // Colons are removed and case is lowered, so "AB:CD:…" and "abcd…" compare equal. The
            // fingerprints read from assetlinks.json get the same treatment.
            val normalizedCertHashes = certHashes.map { it.replace(":", "").lowercase() }.toSet()

            for (i in 0 until linkedApps.length()) {
                val linkedApp = linkedApps.getJSONObject(i)
                if (isMatchingAssetLink(linkedApp, packageName, normalizedCertHashes)) {
                    Log.d(TAG, "Asset links verification passed for $packageName on $rpId")
                    return AssetLinksResult.Success
                }
            }

            Log.w(TAG, "App $packageName not found in asset links for $rpId")
            AssetLinksResult.NotLinked("App is not authorized to access passkeys for $rpId")
        } catch (e: Exception) {
            Log.w(TAG, "Asset links verification failed for $rpId", e)
            AssetLinksResult.Unreachable("Could not read the asset links of $rpId: ${e.message}")
        } finally {
            // The connection is closed on the early returns as well.
            connection?.disconnect()
        }
    }

    private fun isMatchingAssetLink(
        linkedApp: JSONObject,
        packageName: String,
        normalizedCertHashes: Set<String>
    ): Boolean {
        val relations = linkedApp.optJSONArray("relation") ?: return false
        val target = linkedApp.optJSONObject("target") ?: return false
        // Only android_app targets count; web targets in the same file are ignored.
        if (target.optString("namespace") != "android_app") return false
        if (target.optString("package_name") != packageName) return false

        var hasRequiredRelation = false
        for (i in 0 until relations.length()) {
            val relation = relations.getString(i)
            // Either relation is enough; other relations are ignored.
            if (relation == "delegate_permission/common.get_login_creds" ||
                relation == "delegate_permission/common.handle_all_urls"
            ) {
                hasRequiredRelation = true
                break
            }
        }
        if (!hasRequiredRelation) return false

        val fingerprints = target.optJSONArray("sha256_cert_fingerprints") ?: return false
        for (i in 0 until fingerprints.length()) {
            val fingerprint = fingerprints.getString(i)
            val normalizedFingerprint = fingerprint.replace(":", "").lowercase()
            if (normalizedCertHashes.contains(normalizedFingerprint)) {
                return true
            }
        }

        return false
    }
}
