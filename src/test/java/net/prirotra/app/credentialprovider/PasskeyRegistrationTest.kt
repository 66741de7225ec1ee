/*
 * Runs the passkey registration screen under Robolectric the way Android's credential manager
 * would. Each test builds a create-credential request from WebAuthn creation options, starts
 * PasskeyRegistrationActivity, works its form and waits with settle. It then checks the activity's
 * result, the passkeys in the VaultStore database and the vault revision the ApiServer reports.
 * setUp unlocks the shared store and trusts the calling package, so the form shows at once for
 * that caller, and the register helper wraps the whole successful path down to the parsed response
 * JSON.
 */
package net.prirotra.app.credentialprovider

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.credentials.CreateCredentialResponse
import android.os.Bundle
import android.service.credentials.CallingAppInfo
import android.service.credentials.CreateCredentialRequest
import android.service.credentials.CredentialProviderService
import android.util.Base64
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import net.prirotra.app.R
import net.prirotra.app.nativevaultmanager.settle
import net.prirotra.app.vaultstore.VaultStore
import net.prirotra.app.vaultstore.addLogin
import net.prirotra.app.vaultstore.connect
import net.prirotra.app.webapi.WebApiService
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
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
import stubs.server.ApiServer

@RunWith(RobolectricTestRunner::class)
class PasskeyRegistrationTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * getInstance hands back the store the activity also uses, so what the screen saves is read
     * back here without reopening anything.
     */
    private val store = VaultStore.getInstance(context)
    private val rp = "example.test"
    private val app = "com.example.app"
    private val server = ApiServer()
    /**
     * Tests read v1/Status through this connection to see how many times the screen synced the
     * vault.
     */
    private val api = server.connect(context)

    @Before
    fun setUp() {
        // The screen refuses to register while the vault is locked, as
        // lockedVaultOrMissingRequestCancels shows after relocking it.
        store.unlockVault(ByteArray(32) { 7 })
        // New items and their passkeys are filed under this manifest id, which the first test
        // reads back from the stored passkey.
        store.personalManifestId = "personal"
        // Only this package is trusted, so a browser caller such as the one in
        // untrustedBrowserIsPromptedAndOnceTrustedSeesForm still gets the trust prompt.
        trustApp(app)
    }

    @After
    fun tearDown() = server.close()

    @Test
    fun registersNewItemWhosePasskeyTheServerHolds() {
        val response = register { it.requireViewById<EditText>(R.id.displayNameInput).setText("Example site") }
        val credentialId = b64(response.getString("rawId"))
        val stored = store.database().getAllPasskeysWithItems().single()
        assertArrayEquals(credentialId, stored.passkey.credentialId)
        // The typed name becomes the item's service name, and the username comes from the options'
        // user.name rather than its displayName.
        assertEquals(listOf("Example site", "alice", "personal"), listOf(stored.serviceName, stored.username, stored.passkey.manifestId))
        val clientData = JSONObject(String(b64(response.getJSONObject("response").getString("clientDataJSON"))))
        // The challenge from the options must come back unchanged in clientDataJSON, together with
        // the create type.
        assertEquals("webauthn.create Y2hhbGxlbmdl", clientData.getString("type") + " " + clientData.getString("challenge"))
        // Revision 1 after the first save shows the screen pushed the new item to the server once,
        // and the clean sync state shows nothing is left pending.
        assertEquals(1L, JSONObject(api.executeRequest("GET", "v1/Status").body).getLong("vaultRevision"))
        assertEquals(false, store.getSyncState().isDirty)
    }

    @Test
    fun mergeAddsPasskeyToChosenItem() {
        // Of these three items only the first both lies on the rp's host (a subdomain of it) and
        // belongs to alice; the second is on another host and the third is bob's, so the merge
        // list holds exactly one row.
        val item = store.addLogin("Example login", "alice", "pw", listOf("https://login.$rp/x"))
        store.addLogin("Other", "alice", "pw", listOf("https://other.test"))
        store.addLogin("Bob's", "bob", "pw", listOf("https://$rp"))
        val response = register {
            val rows = it.requireViewById<LinearLayout>(R.id.existingItemsContainer)
            assertEquals(1, rows.childCount)
            // No passkey exists yet for this rp, so the replace section stays hidden while items
            // are offered.
            assertEquals(View.GONE, it.requireViewById<View>(R.id.existingPasskeysSection).visibility)
            rows.getChildAt(0).performClick()
        }
        val stored = store.database().getAllPasskeysWithItems().single()
        // The new passkey hangs off the chosen item instead of a newly created one.
        assertEquals(item.toString(), stored.passkey.itemId)
        assertArrayEquals(b64(response.getString("rawId")), stored.passkey.credentialId)
    }

    @Test
    fun replaceSwapsChosenPasskeyAndLeavesOneForTheUser() {
        // The first registration gives alice one passkey for the rp, which the second run then
        // offers for replacement.
        register { it.requireViewById<EditText>(R.id.displayNameInput).setText("Example") }
        val old = store.database().getAllPasskeysWithItems().single().passkey
        val response = register {
            val rows = it.requireViewById<LinearLayout>(R.id.existingPasskeysContainer)
            // Rows are labelled with the user's displayName from the options ("Alice"), not the
            // username.
            assertEquals("Alice", rows.getChildAt(0).requireViewById<TextView>(R.id.passkeyDisplayName).text)
            assertEquals(View.GONE, it.requireViewById<View>(R.id.existingItemsSection).visibility)
            rows.getChildAt(0).performClick()
        }
        // Exactly one passkey remains for the rp and alice, so the old one was replaced rather
        // than kept beside the new one.
        val now = store.database().getPasskeysForRpId(rp, "alice", null).single().passkey
        assertEquals(old.itemId, now.itemId)
        assertTrue(old.id != now.id)
        assertArrayEquals(b64(response.getString("rawId")), now.credentialId)
        // Revision 2 means one sync per registration: one for the first, one for the replacement.
        assertEquals(2L, JSONObject(api.executeRequest("GET", "v1/Status").body).getLong("vaultRevision"))
    }

    @Test
    fun failedSyncShowsErrorAndRetryGoesOn() {
        // The sync is pointed at a local address the test expects to fail, so the first save can't
        // reach the server.
        setApiUrl("http://127.0.0.1:9/api")
        val activity = start(caller(app)).get()
        settle { activity.findViewById<View>(R.id.saveButton) != null }
        activity.requireViewById<View>(R.id.saveButton).performClick()
        // After the failed sync the save button turns into Retry, the message explains the failure
        // and nothing is stored locally.
        settle { activity.requireViewById<TextView>(R.id.saveButton).text == "Retry" }
        assertTrue(activity.requireViewById<TextView>(R.id.loadingMessage).text.startsWith("The passkey could not be created"))
        assertTrue(store.database().getAllPasskeysWithItems().isEmpty())
        // With the server's URL back, the same button retries; only this successful sync leads to
        // RESULT_OK and one stored passkey.
        setApiUrl(server.apiUrl)
        activity.requireViewById<View>(R.id.saveButton).performClick()
        settle { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(1, store.database().getAllPasskeysWithItems().size)
    }

    @Test
    fun emptyNameShowsErrorAndStoresNothing() {
        val activity = start(caller(app)).get()
        settle { activity.findViewById<View>(R.id.saveButton) != null }
        // A name of spaces only counts as empty.
        activity.findViewById<EditText>(R.id.displayNameInput).setText("  ")
        activity.findViewById<View>(R.id.saveButton).performClick()
        assertEquals("Enter a name for the passkey", activity.findViewById<EditText>(R.id.displayNameInput).error)
        assertTrue(store.database().getAllPasskeysWithItems().isEmpty())
        // The error leaves the screen open so the user can correct the name.
        assertTrue(!activity.isFinishing)
    }

    @Test
    fun untrustedBrowserIsPromptedAndOnceTrustedSeesForm() {
        // A browser caller with a web origin is not among the trusted apps, so the screen asks
        // before showing the form.
        val activity = start(caller("org.example.browser", "https://$rp")).get()
        settle { activity.findViewById<View>(R.id.errorActionButton)?.visibility == View.VISIBLE }
        assertEquals("Trust this app?", activity.findViewById<TextView>(R.id.errorTitle).text)
        // Trusting it from the prompt leads straight on to the form, showing the rp id and the
        // username from the options.
        activity.findViewById<View>(R.id.errorActionButton).performClick()
        settle { activity.findViewById<View>(R.id.websiteText) != null }
        assertEquals(rp, activity.findViewById<TextView>(R.id.websiteText).text)
        assertEquals("alice", activity.findViewById<TextView>(R.id.usernameText).text)
    }

    @Test
    fun lockedVaultOrMissingRequestCancels() {
        store.lockVault()
        val activity = start(caller(app)).get()
        // The locked-vault message is already shown after setup, with no settle needed.
        assertEquals("Unlock your vault in the app first.", activity.findViewById<TextView>(R.id.errorMessage).text)
        activity.findViewById<View>(R.id.closeButton).performClick()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
        // Started without the request extra, the activity finishes during setup.
        val bare = Robolectric.buildActivity(PasskeyRegistrationActivity::class.java).setup().get()
        assertTrue(bare.isFinishing)
    }

    @Test
    fun onlyUncreatableAlgorithmsCancelAndStoreNothing() {
        // The only algorithm offered is one the screen can't create a key for, so it cancels;
        // revision 0 shows no sync was attempted.
        val activity = start(caller(app), listOf(-257)).get()
        settle { activity.isFinishing }
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        assertTrue(store.database().getAllPasskeysWithItems().isEmpty())
        assertEquals(0L, JSONObject(api.executeRequest("GET", "v1/Status").body).getLong("vaultRevision"))
    }

    /** Registers through the form from a trusted app: [fill] the form, then Save; the response JSON. */
    private fun register(fill: (Activity) -> Unit): JSONObject {
        val activity = start(caller(app)).get()
        // The form shows up only once the screen has loaded, so this waits for the save button
        // before filling it in.
        settle { activity.findViewById<View>(R.id.saveButton) != null }
        fill(activity)
        activity.requireViewById<View>(R.id.saveButton).performClick()
        settle { activity.isFinishing }
        val result = shadowOf(activity)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        // The created credential travels in the result intent as a CreateCredentialResponse whose
        // data bundle holds the response JSON.
        val response = result.resultIntent.getParcelableExtra(
            CredentialProviderService.EXTRA_CREATE_CREDENTIAL_RESPONSE, CreateCredentialResponse::class.java)!!
        return JSONObject(response.data.getString(PasskeyRegistrationActivity.KEY_RESPONSE_JSON)!!)
    }

    private fun setApiUrl(url: String) =
        context.getSharedPreferences(WebApiService.PREFS_NAME, Context.MODE_PRIVATE).edit().putString(WebApiService.KEY_API_URL, url).commit()

    private fun b64(text: String) = Base64.decode(text, Base64.URL_SAFE)

    /**
     * By default both algorithms are offered; Kotlin's list toString joins the generated objects
     * as "[{..}, {..}]", which is a valid JSON array.
     */
    private fun start(caller: CallingAppInfo, algs: List<Int> = listOf(-257, -7)) = startRegistration(caller,
        """{"challenge":"Y2hhbGxlbmdl","rp":{"id":"$rp","name":"Example"},"user":{"id":"dXNlcjE","name":"alice","displayName":"Alice"},
            "pubKeyCredParams":${algs.map { "{\"type\":\"public-key\",\"alg\":$it}" }}}""")

    /**
     * Each package is signed by a certificate named after itself, matching what trustApp records,
     * so only the package trusted in setUp passes the trust check.
     */
    private fun caller(pkg: String, origin: String? = null) = CallingAppInfo(pkg, signedBy(pkg), origin)
}

/** Android's credential manager's part: starts the registration screen for [caller] with the WebAuthn creation [options]. */
fun startRegistration(caller: CallingAppInfo, options: String): ActivityController<PasskeyRegistrationActivity> {
    // The WebAuthn options travel in the request's data bundle under the key the activity reads.
    val data = Bundle().apply { putString(PasskeyRegistrationActivity.KEY_REQUEST_JSON, options) }
    val request = CreateCredentialRequest(caller, "androidx.credentials.TYPE_PUBLIC_KEY_CREDENTIAL", data)
    val intent = Intent(RuntimeEnvironment.getApplication(), PasskeyRegistrationActivity::class.java)
        .putExtra(CredentialProviderService.EXTRA_CREATE_CREDENTIAL_REQUEST, request)
    // setup takes the activity through create, start and resume, so it begins handling the request
    // before the controller is returned.
    return Robolectric.buildActivity(PasskeyRegistrationActivity::class.java, intent).setup()
}
