package net.prirotra.app.autofill.utils

import android.content.Context
import net.prirotra.app.credentialprovider.OriginVerifier
import net.prirotra.app.utils.AppSigners
import net.prirotra.app.utils.TrustedAppStore
import org.json.JSONObject

/** Which browsers autofill may fill without asking. */
object BrowserAllowlist {
    /** The bundled privileged apps list names [packageName] with one of [signers]' fingerprints, or the user trusted it. */
    fun isTrustedApp(context: Context, packageName: String, signers: AppSigners): Boolean {
        val apps = JSONObject(OriginVerifier.privilegedApps(context)).getJSONArray("apps")
        val fingerprints = signers.current
        for (i in 0 until apps.length()) {
            val info = apps.getJSONObject(i).optJSONObject("info") ?: continue
            if (info.optString("package_name") != packageName) continue
            val signatures = info.optJSONArray("signatures") ?: continue
            for (j in 0 until signatures.length()) {
                val listed = signatures.getJSONObject(j).optString("cert_fingerprint_sha256").replace(":", "").uppercase()
                if (listed in fingerprints) return true
            }
        }
        return TrustedAppStore.isTrusted(context, packageName, signers)
    }
}
