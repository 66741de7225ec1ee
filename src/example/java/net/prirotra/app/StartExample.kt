package net.prirotra.app

import android.content.pm.Signature
import android.content.pm.SigningInfo
import androidx.credentials.provider.CallingAppInfo
import java.security.MessageDigest
import net.prirotra.app.autofill.AutofillStart
import net.prirotra.app.credentialprovider.OriginVerifier
import net.prirotra.app.credentialprovider.PasskeyStart
import net.prirotra.app.credentialprovider.RpSites
import net.prirotra.app.nativevaultmanager.BridgeStart
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.ApiServer

/**
 * The app in its hosts: Robolectric plays Android, this class plays React Native and the JS side.
 * The server stand-in comes up, the bridge module sets a vault up and unlocks it, then the
 * autofill and passkey activities are started as Android would start them, and an app is checked
 * against its relying party's site on this machine. Each step prints what it got.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        ApiServer().use { server ->
            println("server stand-in at ${server.apiUrl}")
            val (module, itemId) = BridgeStart.run(app, server)
            val item = module.vaultStore.getAllItems().first { it.id.toString() == itemId }
            AutofillStart.run(app, itemId, item.manifestId)
            PasskeyStart.run(app)

            val cert = Signature("com.example.app".toByteArray())
            val fingerprint = MessageDigest.getInstance("SHA-256").digest(cert.toByteArray()).joinToString(":") { "%02X".format(it) }
            RpSites.serve(
                "example.test", "/.well-known/assetlinks.json",
                """[{"relation":["delegate_permission/common.get_login_creds"],"target":{"namespace":"android_app",""" +
                    """"package_name":"com.example.app","sha256_cert_fingerprints":["$fingerprint"]}}]""",
            )
            val caller = CallingAppInfo("com.example.app", SigningInfo().also { shadowOf(it).setSignatures(arrayOf(cert)) })
            println("OriginVerifier (com.example.app for example.test) -> ${OriginVerifier(app).verifyOrigin(caller, "example.test")}")
        }
    }
}
