package net.prirotra.app.credentialprovider

import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.util.Base64
import androidx.credentials.provider.CallingAppInfo
import java.security.MessageDigest
import net.prirotra.app.credentialprovider.OriginVerifier.OriginResult
import net.prirotra.app.utils.AppSigners
import net.prirotra.app.utils.TrustedAppStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OriginVerifierTest {
    private val context = RuntimeEnvironment.getApplication()
    private val verifier = OriginVerifier(context)
    private val rp = "example.test"
    private val app = "com.example.app"

    @After
    fun clearSites() = RpSites.clear()

    @Test
    fun nativeAppListedInAssetLinksIsVerified() {
        linkApp(app, "other", app)
        assertEquals(OriginResult.Success(facetId(app), false), verifier.verifyOrigin(caller(app), rp))
    }

    @Test
    fun nativeAppNotListedOrWithoutAssetLinksIsUntrusted() {
        linkApp(app, "other-cert")
        assertTrue(verifier.verifyOrigin(caller(app), rp) is OriginResult.UntrustedApp)
        linkApp(app, app, relation = "delegate_permission/common.share_location")
        assertTrue(verifier.verifyOrigin(caller(app), rp) is OriginResult.UntrustedApp)
        RpSites.clear()
        val result = verifier.verifyOrigin(caller(app), rp) as OriginResult.UntrustedApp
        assertEquals(app, result.packageName)
        assertEquals(listOf(hex(app)), result.signers.history)
    }

    @Test
    fun unreadableAssetLinksFailAndTrustedAppSkipsLookup() {
        RpSites.serve(rp, "/.well-known/assetlinks.json", "[]", status = 500)
        assertTrue(verifier.verifyOrigin(caller(app), rp) is OriginResult.Failure)
        RpSites.serve(rp, "/.well-known/assetlinks.json", "{}")
        assertTrue(verifier.verifyOrigin(caller(app), rp) is OriginResult.Failure)
        assertTrue(verifier.verifyOrigin(caller(app), "unreachable.test") is OriginResult.Failure)
        trust(app)
        assertEquals(OriginResult.Success(facetId(app), false), verifier.verifyOrigin(caller(app), "unreachable.test"))
        assertTrue(verifier.verifyOrigin(caller(app, cert = "rotated"), "unreachable.test") is OriginResult.Failure)
    }

    @Test
    fun callerWithoutSignaturesFails() {
        assertTrue(verifier.verifyOrigin(null, rp) is OriginResult.Failure)
        assertTrue(verifier.verifyOrigin(CallingAppInfo(app, SigningInfo()), rp) is OriginResult.Failure)
    }

    @Test
    fun trustedBrowserGetsItsOriginForItsRp() {
        val browser = "org.example.browser"
        assertTrue(verifier.verifyOrigin(caller(browser, "https://login.$rp"), rp) is OriginResult.UntrustedApp)
        trust(browser)
        assertEquals(OriginResult.Success("https://login.$rp", true), verifier.verifyOrigin(caller(browser, "https://login.$rp"), rp))
        assertTrue(verifier.verifyOrigin(caller(browser, "http://login.$rp"), rp) is OriginResult.Failure)
        assertTrue(verifier.verifyOrigin(caller(browser, "https://login.$rp"), "other.test") is OriginResult.Failure)
        assertTrue(verifier.verifyOrigin(caller(browser, "https://login.$rp", cert = "other"), rp) is OriginResult.UntrustedApp)
    }

    @Test
    fun originOnAnotherSitePassesOnlyWhenTheRpListsIt() {
        trust("org.example.browser")
        val shop = caller("org.example.browser", "https://shop.other.test/cart")
        assertTrue(verifier.verifyOrigin(shop, rp) is OriginResult.Failure)
        RpSites.serve(rp, "/.well-known/webauthn", """{"origins":["https://elsewhere.test","https://shop.other.test"]}""")
        assertEquals(OriginResult.Success("https://shop.other.test/cart", true), verifier.verifyOrigin(shop, rp))
        RpSites.serve(rp, "/.well-known/webauthn", """{"origins":["https://shop.other.test"]}""", contentType = "text/plain")
        assertTrue(verifier.verifyOrigin(shop, rp) is OriginResult.Failure)
        RpSites.serve(rp, "/.well-known/webauthn", """{"origins":["https://shop.other.test"],"pad":"${"x".repeat(65536)}"}""")
        assertTrue(verifier.verifyOrigin(shop, rp) is OriginResult.Failure)
    }

    @Test
    fun bundledPrivilegedBrowserNeedsItsListedCertificate() {
        val chrome = "com.android.chrome"
        assertEquals(OriginResult.Success("https://$rp", true), verifier.verifyOrigin(caller(chrome, "https://$rp"), rp))
        assertTrue(verifier.verifyOrigin(caller(chrome, "https://$rp", cert = "other"), rp) is OriginResult.UntrustedApp)
    }

    private fun linkApp(pkg: String, vararg certs: String, relation: String = "delegate_permission/common.get_login_creds") {
        val fingerprints = certs.joinToString(",") { "\"" + hex(it).chunked(2).joinToString(":") + "\"" }
        RpSites.serve(rp, "/.well-known/assetlinks.json", """[{"relation":["$relation"],"target":{"namespace":"web","site":"https://$rp"}},
            {"relation":["$relation"],"target":{"namespace":"android_app","package_name":"$pkg","sha256_cert_fingerprints":[$fingerprints]}}]""")
    }

    private fun caller(pkg: String, origin: String? = null, cert: String = pkg) =
        CallingAppInfo(pkg, SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(cert.toByteArray()))) }, origin)

    private fun trust(pkg: String) = TrustedAppStore.trust(context, pkg, AppSigners.from(caller(pkg).signingInfo)!!, pkg)

    private fun sha256(cert: String) = MessageDigest.getInstance("SHA-256").digest(cert.toByteArray())

    private fun hex(cert: String) = sha256(cert).joinToString("") { "%02X".format(it) }

    private fun facetId(cert: String) =
        "android:apk-key-hash:" + Base64.encodeToString(sha256(cert), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
}
