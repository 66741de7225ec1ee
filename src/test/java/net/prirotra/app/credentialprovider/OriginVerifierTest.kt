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
import org.robolectric.annotation.ConscryptMode

@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class OriginVerifierTest {
    private val context = RuntimeEnvironment.getApplication()
    private val verifier = OriginVerifier(context)
    private val rp = "example.test"
    private val app = "com.example.app"

    @After
    fun clearSites() = RpSites.clear()

    private fun verify(caller: CallingAppInfo?, rpId: String = rp) = verifier.verifyOrigin(caller, rpId)

    private fun fails(caller: CallingAppInfo?, rpId: String = rp) = assertTrue(verify(caller, rpId) is OriginResult.Failure)

    private fun untrusted(caller: CallingAppInfo) = assertTrue(verify(caller) is OriginResult.UntrustedApp)

    @Test
    fun nativeAppListedInAssetLinksIsVerified() {
        linkApp(app, "other", app)
        assertEquals(OriginResult.Success(facetId(app), false), verify(caller(app)))
    }

    @Test
    fun nativeAppNotListedOrWithoutAssetLinksIsUntrusted() {
        linkApp(app, "other-cert")
        untrusted(caller(app))
        linkApp(app, app, relation = "delegate_permission/common.share_location")
        untrusted(caller(app))
        RpSites.clear()
        val result = verify(caller(app)) as OriginResult.UntrustedApp
        assertEquals(app, result.packageName)
        assertEquals(listOf(hex(app)), result.signers.history)
    }

    @Test
    fun unreadableAssetLinksFailAndTrustedAppSkipsLookup() {
        RpSites.serve(rp, "/.well-known/assetlinks.json", "[]", status = 500)
        fails(caller(app))
        RpSites.serve(rp, "/.well-known/assetlinks.json", "{}")
        fails(caller(app))
        fails(caller(app), "unreachable.test")
        trust(app)
        assertEquals(OriginResult.Success(facetId(app), false), verify(caller(app), "unreachable.test"))
        fails(caller(app, cert = "rotated"), "unreachable.test")
    }

    @Test
    fun callerWithoutSignaturesFails() {
        fails(null)
        fails(CallingAppInfo(app, SigningInfo()))
    }

    @Test
    fun trustedBrowserGetsItsOriginForItsRp() {
        val browser = "org.example.browser"
        untrusted(caller(browser, "https://login.$rp"))
        trust(browser)
        assertEquals(OriginResult.Success("https://login.$rp", true), verify(caller(browser, "https://login.$rp")))
        fails(caller(browser, "https://example.co.uk"), "co.uk")
        fails(caller(browser, "http://login.$rp"))
        fails(caller(browser, "https://login.$rp"), "other.test")
        untrusted(caller(browser, "https://login.$rp", cert = "other"))
    }

    @Test
    fun originOnAnotherSitePassesOnlyWhenTheRpListsIt() {
        trust("org.example.browser")
        val shop = caller("org.example.browser", "https://shop.other.test/cart")
        fails(shop)
        RpSites.serve(rp, "/.well-known/webauthn", """{"origins":["https://elsewhere.test","https://shop.other.test"]}""")
        assertEquals(OriginResult.Success("https://shop.other.test/cart", true), verify(shop))
        RpSites.serve(rp, "/.well-known/webauthn", """{"origins":["https://shop.other.test"]}""", contentType = "text/plain")
        fails(shop)
        RpSites.serve(rp, "/.well-known/webauthn", """{"origins":["https://shop.other.test"],"pad":"${"x".repeat(65536)}"}""")
        fails(shop)
    }

    @Test
    fun bundledPrivilegedBrowserNeedsItsListedCertificate() {
        val chrome = "com.android.chrome"
        assertEquals(OriginResult.Success("https://$rp", true), verify(caller(chrome, "https://$rp")))
        untrusted(caller(chrome, "https://$rp", cert = "other"))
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
