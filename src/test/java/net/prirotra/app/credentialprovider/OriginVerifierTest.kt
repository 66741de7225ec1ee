/*
 * Robolectric tests for OriginVerifier.verifyOrigin, which returns Success with an origin and a
 * flag, UntrustedApp with the package and signers, or Failure. The RpSites stub serves each RP's
 * well-known files and is cleared after every test. Callers are built as CallingAppInfo from a
 * package, a certificate taken from signedBy and an optional browser origin. The tests cover
 * native apps checked against asset links, browsers that need trust or a bundled privileged entry,
 * and origins on other sites accepted through the RP's /.well-known/webauthn list. Across these
 * cases the Success flag is false for native apps and true for browsers.
 */
package net.prirotra.app.credentialprovider

import android.content.pm.SigningInfo
import android.util.Base64
import androidx.credentials.provider.CallingAppInfo
import net.prirotra.app.credentialprovider.OriginVerifier.OriginResult
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.sites.RpSites

@RunWith(RobolectricTestRunner::class)
class OriginVerifierTest {
    private val context = RuntimeEnvironment.getApplication()
    private val verifier = OriginVerifier(context)
    private val rp = "example.test"
    private val app = "com.example.app"

    /**
     * Clearing keeps files served by one test from affecting the next.
     */
    @After
    fun clearSites() = RpSites.clear()

    private fun verify(caller: CallingAppInfo?, rpId: String = rp) = verifier.verifyOrigin(caller, rpId)

    private fun fails(caller: CallingAppInfo?, rpId: String = rp) = assertTrue(verify(caller, rpId) is OriginResult.Failure)

    private fun untrusted(caller: CallingAppInfo) = assertTrue(verify(caller) is OriginResult.UntrustedApp)

    @Test
    fun nativeAppListedInAssetLinksIsVerified() {
        // The RP lists the package with two certificates, "other" and the app's own. A match on
        // either one verifies the app, and the origin is the app's facetId.
        RpSites.linkApp(rp, app, "other", app)
        assertEquals(OriginResult.Success(facetId(app), false), verify(caller(app)))
    }

    @Test
    fun nativeAppNotListedOrWithoutAssetLinksIsUntrusted() {
        // Listed with another certificate, listed with a relation other than the login one, or not
        // listed at all: each case is untrusted.
        RpSites.linkApp(rp, app, "other-cert")
        untrusted(caller(app))
        RpSites.linkApp(rp, app, app, relation = "delegate_permission/common.share_location")
        untrusted(caller(app))
        RpSites.clear()
        // The result carries the package and the caller's certificate history as hex.
        val result = verify(caller(app)) as OriginResult.UntrustedApp
        assertEquals(app, result.packageName)
        assertEquals(listOf(certHex(app)), result.signers.history)
    }

    @Test
    fun unreadableAssetLinksFailAndTrustedAppSkipsLookup() {
        // A 500 from assetlinks.json, or an unreachable RP, gives Failure rather than
        // UntrustedApp.
        RpSites.serve(rp, "/.well-known/assetlinks.json", "[]", status = 500)
        fails(caller(app))
        fails(caller(app), "unreachable.test")
        trustApp(app)
        // Once the app is trusted, the lookup is skipped, so even an unreachable RP succeeds. A
        // caller with a rotated certificate still fails.
        assertEquals(OriginResult.Success(facetId(app), false), verify(caller(app), "unreachable.test"))
        fails(caller(app, cert = "rotated"), "unreachable.test")
    }

    @Test
    fun callerWithoutSignaturesFails() {
        // A null caller, or one with empty SigningInfo, fails.
        fails(null)
        fails(CallingAppInfo(app, SigningInfo()))
    }

    @Test
    fun trustedBrowserGetsItsOriginForItsRp() {
        val browser = "org.example.browser"
        // A browser is untrusted until it is trusted. After that it succeeds with its origin. A
        // public-suffix RP ID (co.uk), an http origin, or an RP the origin is not under all fail.
        // A different certificate makes the browser untrusted again.
        untrusted(caller(browser, "https://login.$rp"))
        trustApp(browser)
        assertEquals(OriginResult.Success("https://login.$rp", true), verify(caller(browser, "https://login.$rp")))
        fails(caller(browser, "https://example.co.uk"), "co.uk")
        fails(caller(browser, "http://login.$rp"))
        fails(caller(browser, "https://login.$rp"), "other.test")
        untrusted(caller(browser, "https://login.$rp", cert = "other"))
    }

    @Test
    fun originOnAnotherSitePassesOnlyWhenTheRpListsIt() {
        trustApp("org.example.browser")
        val shop = caller("org.example.browser", "https://shop.other.test/cart")
        fails(shop)
        // An origin on another site passes only while the RP's webauthn file lists it. The Success
        // keeps the caller's full origin string.
        RpSites.serve(rp, "/.well-known/webauthn", """{"origins":["https://elsewhere.test","https://shop.other.test"]}""")
        assertEquals(OriginResult.Success("https://shop.other.test/cart", true), verify(shop))
        // The same list fails when served as text/plain.
        RpSites.serve(rp, "/.well-known/webauthn", """{"origins":["https://shop.other.test"]}""", contentType = "text/plain")
        fails(shop)
        // A body longer than 65536 bytes fails even though it lists the origin.
        RpSites.serve(rp, "/.well-known/webauthn", """{"origins":["https://shop.other.test"],"pad":"${"x".repeat(65536)}"}""")
        fails(shop)
    }

    @Test
    fun bundledPrivilegedBrowserNeedsItsListedCertificate() {
        val chrome = "com.android.chrome"
        // The bundled browser succeeds without trustApp while it has its listed certificate, and
        // is untrusted with any other.
        assertEquals(OriginResult.Success("https://$rp", true), verify(caller(chrome, "https://$rp")))
        untrusted(caller(chrome, "https://$rp", cert = "other"))
    }

    /**
     * The certificate defaults to the package name, so each package gets its own. Passing cert
     * models another or rotated signing key.
     */
    private fun caller(pkg: String, origin: String? = null, cert: String = pkg) = CallingAppInfo(pkg, signedBy(cert), origin)

    /**
     * The expected native-app origin is "android:apk-key-hash:" followed by the URL-safe,
     * unwrapped, unpadded base64 of certSha256(cert).
     */
    private fun facetId(cert: String) =
        "android:apk-key-hash:" + Base64.encodeToString(certSha256(cert), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
}
