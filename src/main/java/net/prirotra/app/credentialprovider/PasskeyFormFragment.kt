/*
 * Shows the form for a WebAuthn creation request passed in its arguments, then stores the new
 * passkey one of three ways: as a new item, by replacing a stored passkey, or by adding it to an
 * existing item. onCreateView picks the signing algorithm, fills in the site, user and name, and
 * lists both kinds of target. save checks the input and launches the work on the activity's
 * coroutine scope. Each flow makes the credential with newPasskey, writes it to the vault
 * database, persists it and ends the activity with the registration response. Every view change
 * made from the background goes through ui, which posts it to the main thread.
 */
package net.prirotra.app.credentialprovider

import android.app.Fragment
import android.os.Bundle
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import net.prirotra.app.R
import net.prirotra.app.vaultstore.ItemWithCredentialInfo
import net.prirotra.app.vaultstore.PasskeyWithItem
import net.prirotra.app.vaultstore.VaultStore
import net.prirotra.app.webapi.WebApiService
import org.json.JSONArray
import org.json.JSONObject
import uniffi.prirotra_core.NewPasskey
import uniffi.prirotra_core.VaultException
import uniffi.prirotra_core.passkeyCreate
import uniffi.prirotra_core.passkeyPickAlgorithm

/**
 * The passkey registration form: the site and user of the WebAuthn creation options, the name of
 * a new item, and the stored passkeys (replace) and items (merge) the passkey may go to instead.
 */
class PasskeyFormFragment : Fragment() {
    /**
     * B64 is URL-safe base64 with no padding and no line breaks. It is used for decoding user.id
     * and for every binary field of the response.
     */
    companion object {
        const val ARG_REQUEST_JSON = "requestJson"
        const val ARG_ORIGIN = "origin"
        private const val B64 = Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
    }

    /**
     * The store is fetched again on each access, so it needs the fragment to be attached to its
     * activity. The web API service is created on first use.
     */
    internal val vaultStore: VaultStore get() = VaultStore.getInstance(activity)
    internal val webApiService: WebApiService by lazy { WebApiService(activity.applicationContext) }

    /**
     * The cast throws ClassCastException if the fragment is hosted by any other activity.
     */
    private val registration get() = activity as PasskeyRegistrationActivity
    /**
     * The request is parsed once, on first use. A missing argument or bad JSON throws here, and rp
     * and user throw JSONException when those objects are absent.
     */
    private val request by lazy { JSONObject(arguments.getString(ARG_REQUEST_JSON)!!) }
    private val rp by lazy { request.getJSONObject("rp") }
    private val rpId by lazy { rp.getString("id") }
    /**
     * Empty strings become null so that fallbacks can apply. For example, rp {"id":"example.com"}
     * gives a null rpName, so the name input is prefilled with "example.com".
     */
    private val rpName by lazy { rp.optString("name").ifEmpty { null } }
    private val user by lazy { request.getJSONObject("user") }
    private val userName by lazy { user.optString("name").ifEmpty { null } }
    private val siteUrl get() = "https://$rpId"

    /**
     * The algorithm is set in onCreateView before Save can be tapped. The row handlers in addRows
     * keep at most one of the two targets non-null at any time.
     */
    private var algorithm = 0L
    private var replaceTarget: PasskeyWithItem? = null
    private var mergeTarget: ItemWithCredentialInfo? = null
    private lateinit var root: View
    /**
     * This holds the rows of both lists, so a tap in either list can clear the selection in both.
     */
    private val rows = mutableListOf<View>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        root = inflater.inflate(R.layout.fragment_passkey_form, container, false)
        val params = request.optJSONArray("pubKeyCredParams") ?: JSONArray()
        // Only entries of type "public-key" are considered, and a missing list counts as empty.
        // For example, [{"type":"public-key","alg":-7}] hands [-7] to passkeyPickAlgorithm.
        val requested = List(params.length()) { params.getJSONObject(it) }.filter { it.optString("type") == "public-key" }
        // When no algorithm can be picked, the VaultException cancels the activity and returns the
        // bare layout, skipping the rest of the setup.
        algorithm = try {
            passkeyPickAlgorithm(requested.map { it.getLong("alg") })
        } catch (e: VaultException) {
            registration.cancelAndFinish()
            return root
        }
        root.requireViewById<TextView>(R.id.websiteText).text = rpId
        root.requireViewById<TextView>(R.id.usernameText).text = userName
        root.requireViewById<EditText>(R.id.displayNameInput).setText(rpName ?: rpId)

        val db = vaultStore.database()
        // Passkeys already stored for this rp and user become replace candidates. Items for this
        // rp that hold no passkey become merge candidates.
        val passkeys = db.getPasskeysForRpId(rpId, userName, null).map(::PasskeyWithItem)
        addRows(inflater, R.id.existingPasskeysSection, R.id.existingPasskeysContainer, passkeys) { p, selected ->
            replaceTarget = p.takeIf { selected }
            // The title is the passkey's display name. The subtitle joins service name and
            // username with " · " and skips whichever is null.
            listOfNotNull(p.displayName, listOfNotNull(p.serviceName, p.username).joinToString(" · "))
        }
        val items = db.getItemsWithoutPasskeyForRpId(rpId, rpName, userName)
            .map(::ItemWithCredentialInfo)
        addRows(inflater, R.id.existingItemsSection, R.id.existingItemsContainer, items) { item, selected ->
            mergeTarget = item.takeIf { selected }
            // The title falls back to the item id. The subtitle uses the username, then the email,
            // then an empty string.
            listOf(item.serviceName ?: item.itemId, item.username ?: item.email ?: "")
        }
        root.requireViewById<Button>(R.id.saveButton).setOnClickListener { save() }
        root.requireViewById<Button>(R.id.cancelButton).setOnClickListener { registration.cancelAndFinish() }
        return root
    }

    /**
     * Lists [targets] in the container, the section hidden when there are none. [bind] gives a
     * row's two texts; called again on a tap, it takes or drops the target. One row at a time is
     * selected across both lists.
     */
    private fun <T> addRows(
        inflater: LayoutInflater,
        sectionId: Int,
        containerId: Int,
        targets: List<T>,
        bind: (T, Boolean) -> List<String>,
    ) {
        // A section with no targets is hidden entirely.
        root.requireViewById<View>(sectionId).visibility = if (targets.isEmpty()) View.GONE else View.VISIBLE
        val container = root.requireViewById<LinearLayout>(containerId)
        for (target in targets) {
            val row = inflater.inflate(R.layout.item_existing_passkey, container, false)
            val (title, subtitle) = bind(target, false)
            row.requireViewById<TextView>(R.id.passkeyDisplayName).text = title
            row.requireViewById<TextView>(R.id.passkeySubtitle).text = subtitle
            row.setOnClickListener {
                // Tapping the active row deselects it, and tapping any other row selects that row.
                // Both targets are cleared first, and then bind sets only this row's target when
                // it is selected.
                val select = !row.isActivated
                replaceTarget = null
                mergeTarget = null
                rows.forEach { it.isActivated = false }
                row.isActivated = select
                bind(target, select)
            }
            rows += row
            container.addView(row)
        }
    }

    /** Save (or Retry): a new item needs a name; the flow runs in the background. */
    private fun save() {
        val input = root.requireViewById<EditText>(R.id.displayNameInput)
        val name = input.text.toString().trim()
        // A name is required only when the passkey will become a new item. Replace and merge go
        // ahead with whatever the input holds.
        if (replaceTarget == null && mergeTarget == null && name.isEmpty()) {
            input.error = getString(R.string.passkey_error_empty_name)
            return
        }
        // The targets are copied before the launch, so later taps can't change what the running
        // flow uses.
        val replace = replaceTarget
        val merge = mergeTarget
        // Save stays disabled while the flow runs, so it can't be started twice.
        showBusy(R.string.passkey_syncing)
        registration.scope.launch {
            try {
                saveClickedFlow(replace, merge, name)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Any other failure shows its message and turns Save into an enabled Retry button.
                // Tapping it calls save again with the current input and selection.
                ui {
                    val message = root.requireViewById<TextView>(R.id.loadingMessage)
                    message.text = getString(R.string.passkey_creation_failed, e.message ?: e.toString())
                    val button = root.requireViewById<Button>(R.id.saveButton)
                    button.setText(R.string.passkey_retry_button)
                    button.isEnabled = true
                }
            }
        }
    }

    /**
     * The steps run in this order, and the caller gets a response only after the database write
     * and persistAndMarkDirty have returned. An exception at any step reaches the handler in save,
     * and no response is sent.
     */
    internal suspend fun createPasskeyFlow(itemName: String) {
        createPasskeySync()
        ui { showBusy(R.string.passkey_creating) }
        val (passkey, response) = newPasskey()
        vaultStore.database().createItemWithPasskey(
            vaultStore.requirePersonalManifestId(), UUID.randomUUID().toString(), itemName, siteUrl, userName, passkey, null)
        vaultStore.persistAndMarkDirty()
        createPasskeyMutation()
        ui { registration.finishWithResponse(response) }
    }

    /**
     * This follows the same order as the create flow, but adds the passkey to the target item in
     * the target's own manifest.
     */
    internal suspend fun mergePasskeyFlow(target: ItemWithCredentialInfo) {
        mergePasskeySync()
        ui { showBusy(R.string.passkey_saving) }
        val (passkey, response) = newPasskey()
        vaultStore.database().addPasskeyToItem(target.itemId, target.manifestId, passkey, siteUrl, null)
        vaultStore.persistAndMarkDirty()
        mergePasskeyMutation()
        ui { registration.finishWithResponse(response) }
    }

    /**
     * This follows the same order as the create flow, but overwrites the chosen passkey by its id
     * in the target's manifest.
     */
    internal suspend fun replacePasskeyFlow(target: PasskeyWithItem) {
        replacePasskeySync()
        ui { showBusy(R.string.passkey_replacing) }
        val (passkey, response) = newPasskey()
        vaultStore.database().replacePasskey(target.passkeyId, target.manifestId, passkey, siteUrl, null)
        vaultStore.persistAndMarkDirty()
        replacePasskeyMutation()
        ui { registration.finishWithResponse(response) }
    }

    /**
     * A new credential from the core, as the passkey to store and the registration response
     * JSON (WebAuthn PublicKeyCredential) for the caller. The credential id is the passkey id's
     * 16 bytes.
     */
    private fun newPasskey(): Pair<NewPasskey, String> {
        // The 16 bytes are the UUID's high 64 bits and then its low 64 bits, big-endian, which is
        // ByteBuffer's default. So the stored passkey id string and the credential id encode the
        // same UUID.
        val id = UUID.randomUUID()
        val credentialId = ByteBuffer.allocate(16).putLong(id.mostSignificantBits).putLong(id.leastSignificantBits).array()
        val creation = passkeyCreate(credentialId, rpId, algorithm, true, false, null)
        // The user handle is user.id decoded from base64url, or null when it is absent. The
        // display name falls back to userName and then to rpId.
        val passkey = NewPasskey(
            id.toString(),
            credentialId,
            rpId,
            user.optString("id").ifEmpty { null }?.let { Base64.decode(it, B64) },
            creation.publicKeyJwk,
            creation.privateKeyJwk,
            creation.prfSecret,
            user.optString("displayName").ifEmpty { userName ?: rpId },
        )
        // The challenge is copied exactly as it arrived. The origin is the one that the activity's
        // verification produced.
        val clientData = JSONObject()
            .put("type", "webauthn.create")
            .put("challenge", request.getString("challenge"))
            .put("origin", arguments.getString(ARG_ORIGIN))
            .put("crossOrigin", false)
        // id and rawId hold the same base64url string, and the caller matches that string against
        // the stored credential id.
        val response = JSONObject()
            .put("id", b64(credentialId))
            .put("rawId", b64(credentialId))
            .put("type", "public-key")
            .put("authenticatorAttachment", "platform")
            .put("response", JSONObject()
                .put("clientDataJSON", b64(clientData.toString().toByteArray()))
                .put("attestationObject", b64(creation.attestationObject))
                .put("authenticatorData", b64(creation.authenticatorData))
                .put("publicKey", b64(creation.publicKeySpki))
                .put("publicKeyAlgorithm", algorithm)
                .put("transports", JSONArray().put("internal").put("hybrid")))
            .put("clientExtensionResults", JSONObject().put("credProps", JSONObject().put("rk", true)))
        return passkey to response.toString()
    }

    /**
     * This encodes with the unpadded URL-safe flags, matching what WebAuthn expects.
     */
    private fun b64(bytes: ByteArray) = Base64.encodeToString(bytes, B64)

    /**
     * Shows a progress message and disables Save until the flow finishes or a failure turns the
     * button into Retry.
     */
    private fun showBusy(messageId: Int) {
        root.requireViewById<TextView>(R.id.loadingMessage).apply {
            setText(messageId)
            visibility = View.VISIBLE
        }
        root.requireViewById<Button>(R.id.saveButton).isEnabled = false
    }

    /**
     * Flows run on Dispatchers.IO, so every view change must be posted to the main thread through
     * this.
     */
    private fun ui(block: () -> Unit) = registration.runOnUiThread(block)
}
