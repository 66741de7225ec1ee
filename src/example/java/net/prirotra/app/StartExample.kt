package net.prirotra.app

import androidx.credentials.provider.CallingAppInfo
import net.prirotra.app.autofill.AutofillStart
import net.prirotra.app.credentialprovider.OriginVerifier
import net.prirotra.app.credentialprovider.PasskeyStart
import net.prirotra.app.credentialprovider.signedBy
import net.prirotra.app.nativevaultmanager.BridgeStart
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.server.ApiServer
import stubs.sites.RpSites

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
            val (itemId, manifestId) = BridgeStart.run(server)
            AutofillStart.run(itemId, manifestId)
            PasskeyStart.run(app)

            RpSites.linkApp("example.test", "com.example.app", "com.example.app")
            val caller = CallingAppInfo("com.example.app", signedBy("com.example.app"))
            println("OriginVerifier (com.example.app for example.test) -> ${OriginVerifier(app).verifyOrigin(caller, "example.test")}")
        }
    }
}
