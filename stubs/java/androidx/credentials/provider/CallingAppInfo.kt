// Stand-in for androidx.credentials' CallingAppInfo: the caller's package, signers and claimed origin.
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

    /** The claimed origin if the allowlist names this package with the SHA-256 of each current signer. */
    fun getOrigin(privilegedAllowlist: String): String? {
        val apps = JSONObject(privilegedAllowlist).getJSONArray("apps")
        val signers = signingInfo.apkContentsSigners.map { s -> MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02X".format(it) } }
        for (i in 0 until apps.length()) {
            val app = apps.getJSONObject(i)
            if (app.optString("type") != "android") continue
            val info = app.getJSONObject("info")
            if (info.getString("package_name") != packageName) continue
            val signatures = info.getJSONArray("signatures")
            val listed = List(signatures.length()) { signatures.getJSONObject(it).getString("cert_fingerprint_sha256").replace(":", "").uppercase() }
            if (signers.isNotEmpty() && listed.containsAll(signers)) return origin
        }
        return null
    }
}
