package net.prirotra.app

import net.prirotra.app.autofill.AutofillStart
import net.prirotra.app.credentialprovider.PasskeyStart
import net.prirotra.app.nativevaultmanager.BridgeStart
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.server.ApiServer

/**
 * The app in its hosts: Robolectric plays Android, this class plays React Native and the JS side.
 * The server stand-in comes up, the bridge module sets a vault up and unlocks it, then the
 * autofill and passkey activities are started as Android would start them. Each step prints what
 * it got.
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
        }
    }
}
