package net.prirotra.app.credentialprovider

import android.app.Application
import android.credentials.CreateCredentialResponse
import android.service.credentials.CallingAppInfo
import android.service.credentials.CredentialProviderService
import android.util.Base64
import android.view.View
import android.widget.TextView
import java.util.Arrays
import net.prirotra.app.R
import net.prirotra.app.nativevaultmanager.settle
import net.prirotra.app.vaultstore.VaultStore
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/**
 * The start's part for passkeys, played as Android's credential manager would: a browser that the
 * user hasn't trusted yet asks to register a passkey for example.com; the user trusts it and saves
 * the form. The result, the credential id and the item the passkey went to are printed.
 */
object PasskeyStart {
    fun run(app: Application) {
        val caller = CallingAppInfo("org.example.browser", signedBy("browser-cert"), "https://example.com")
        val options = """{"challenge":"c3RhcnQtY2hhbGxlbmdl","rp":{"id":"example.com","name":"Example"},
            "user":{"id":"YWRh","name":"ada","displayName":"Ada"},"pubKeyCredParams":[{"type":"public-key","alg":-7}]}"""
        val activity = startRegistration(caller, options).get()

        settle { activity.findViewById<View>(R.id.errorActionButton)?.visibility == View.VISIBLE }
        println("PasskeyRegistrationActivity -> ${activity.requireViewById<TextView>(R.id.errorTitle).text} (trusting org.example.browser)")
        activity.requireViewById<View>(R.id.errorActionButton).performClick()
        settle { activity.findViewById<View>(R.id.saveButton) != null }
        activity.requireViewById<View>(R.id.saveButton).performClick()
        settle { activity.isFinishing }

        val response = shadowOf(activity).resultIntent?.getParcelableExtra(
            CredentialProviderService.EXTRA_CREATE_CREDENTIAL_RESPONSE, CreateCredentialResponse::class.java)
        val json = JSONObject(response?.data?.getString(PasskeyRegistrationActivity.KEY_RESPONSE_JSON) ?: "{}")
        val credentialId = json.optString("rawId")
        val stored = VaultStore.getInstance(app).database().getAllPasskeysWithItems().firstOrNull {
            Arrays.equals(it.passkey.credentialId, Base64.decode(credentialId, Base64.URL_SAFE))
        }
        println("PasskeyRegistrationActivity -> result ${shadowOf(activity).resultCode}, credential id $credentialId, " +
            "item ${stored?.passkey?.itemId} \"${stored?.serviceName}\"")
    }
}
