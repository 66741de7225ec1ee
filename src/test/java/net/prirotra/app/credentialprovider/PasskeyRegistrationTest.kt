package net.prirotra.app.credentialprovider

import android.app.Activity
import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Bundle
import android.os.Looper
import android.service.credentials.CallingAppInfo
import android.service.credentials.CreateCredentialRequest
import android.view.View
import android.widget.EditText
import android.widget.TextView
import net.prirotra.app.R
import net.prirotra.app.utils.AppSigners
import net.prirotra.app.utils.TrustedAppStore
import net.prirotra.app.vaultstore.VaultStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class PasskeyRegistrationTest {
    private val context = RuntimeEnvironment.getApplication()
    private val store = VaultStore.getInstance(context)
    private val rp = "example.test"
    private val app = "com.example.app"

    @Before
    fun unlock() {
        store.unlockVault(ByteArray(32) { 7 })
        store.prefs.edit().putString(PasskeyFormFragment.PERSONAL_MANIFEST_ID, "personal").commit()
    }

    @Test
    fun emptyNameShowsErrorAndStoresNothing() {
        trust(app)
        val activity = start(caller(app)).get()
        waitFor { activity.findViewById<View>(R.id.saveButton) != null }
        activity.findViewById<EditText>(R.id.displayNameInput).setText("  ")
        activity.findViewById<View>(R.id.saveButton).performClick()
        assertEquals("Enter a name for the passkey", activity.findViewById<EditText>(R.id.displayNameInput).error)
        assertTrue(store.database().getAllPasskeysWithItems().isEmpty())
        assertTrue(!activity.isFinishing)
    }

    @Test
    fun untrustedBrowserIsPromptedAndOnceTrustedSeesForm() {
        val activity = start(caller("org.example.browser", "https://$rp")).get()
        waitFor { activity.findViewById<View>(R.id.errorActionButton)?.visibility == View.VISIBLE }
        assertEquals("Trust this app?", activity.findViewById<TextView>(R.id.errorTitle).text)
        activity.findViewById<View>(R.id.errorActionButton).performClick()
        waitFor { activity.findViewById<View>(R.id.websiteText) != null }
        assertEquals(rp, activity.findViewById<TextView>(R.id.websiteText).text)
        assertEquals("alice", activity.findViewById<TextView>(R.id.usernameText).text)
    }

    @Test
    fun lockedVaultOrMissingRequestCancels() {
        store.lockVault()
        val activity = start(caller(app)).get()
        assertEquals("Unlock your vault in the app first.", activity.findViewById<TextView>(R.id.errorMessage).text)
        activity.findViewById<View>(R.id.closeButton).performClick()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
        val bare = Robolectric.buildActivity(PasskeyRegistrationActivity::class.java).setup().get()
        assertTrue(bare.isFinishing)
    }

    private fun start(caller: CallingAppInfo, json: String = options()): ActivityController<PasskeyRegistrationActivity> {
        val data = Bundle().apply { putString(PasskeyRegistrationActivity.KEY_REQUEST_JSON, json) }
        val request = CreateCredentialRequest(caller, "androidx.credentials.TYPE_PUBLIC_KEY_CREDENTIAL", data)
        val intent = Intent(context, PasskeyRegistrationActivity::class.java)
            .putExtra(PasskeyRegistrationActivity.EXTRA_CREATE_REQUEST, request)
        return Robolectric.buildActivity(PasskeyRegistrationActivity::class.java, intent).setup()
    }

    private fun options(user: String = "alice") =
        """{"challenge":"Y2hhbGxlbmdl","rp":{"id":"$rp","name":"Example"},"user":{"id":"dXNlcjE","name":"$user","displayName":"Alice"},
            "pubKeyCredParams":[{"type":"public-key","alg":-7}]}"""

    private fun signingInfo(cert: String) = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(cert.toByteArray()))) }

    private fun caller(pkg: String, origin: String? = null) = CallingAppInfo(pkg, signingInfo(pkg), origin)

    private fun trust(pkg: String) = TrustedAppStore.trust(context, pkg, AppSigners.from(signingInfo(pkg))!!, pkg)

    /** Runs the main looper until [done] holds, while the screen's background work goes on. */
    private fun waitFor(done: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }
}
