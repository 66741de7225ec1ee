// Stand-in for androidx.credentials' CallingAppInfo (Google's Maven isn't reachable here): the
// caller's package, signing info and claimed origin, and getOrigin matching a privileged-apps
// allowlist.
package androidx.credentials.provider

import android.content.pm.SigningInfo
import java.security.MessageDigest
import org.json.JSONObject

class CallingAppInfo(
    val packageName: String,
    val signingInfo: SigningInfo,
    private val origin: String? = null,
) {
    val isOriginPopulated: Boolean get() = origin != null

    /**
     * The claimed origin when the allowlist names this package with a SHA-256 fingerprint of each
     * of its current signers; null otherwise. A malformed allowlist throws.
     */
    fun getOrigin(privilegedAllowlist: String): String? {
        val apps = JSONObject(privilegedAllowlist).getJSONArray("apps")
        val signers = signingInfo.apkContentsSigners.map { fingerprint(it.toByteArray()) }
        for (i in 0 until apps.length()) {
            val app = apps.getJSONObject(i)
            if (app.optString("type") != "android") continue
            val info = app.getJSONObject("info")
            if (info.getString("package_name") != packageName) continue
            val signatures = info.getJSONArray("signatures")
            val listed = (0 until signatures.length()).map {
                signatures.getJSONObject(it).getString("cert_fingerprint_sha256").replace(":", "").uppercase()
            }.toSet()
            if (signers.isNotEmpty() && listed.containsAll(signers)) return origin
        }
        return null
    }

    private fun fingerprint(cert: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(cert).joinToString("") { "%02X".format(it) }
}
