/*
 * Answers a create-credential request from Android's credential manager. onCreate pulls the
 * request JSON and rp id out of the intent, cancels when any of them is missing, and shows an
 * error screen when the vault isn't unlocked. verify then runs the origin check on the IO scope
 * and, back on the main thread, shows the form, a trust prompt or a blocked screen. Every path
 * ends in finishWithResponse or cancelAndFinish, which set the result before finishing.
 */
package net.prirotra.app.credentialprovider

import android.content.Intent
import android.credentials.CreateCredentialResponse
import android.os.Bundle
import android.service.credentials.CreateCredentialRequest
import android.service.credentials.CredentialProviderService
import androidx.credentials.provider.CallingAppInfo
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import net.prirotra.app.R
import net.prirotra.app.utils.ErrorScreenView
import net.prirotra.app.utils.TrustedAppPrompt
import net.prirotra.app.vaultstore.VaultStore
import org.json.JSONObject

/**
 * Registers a passkey for Android's credential manager: checks the caller of the
 * CreateCredentialRequest in the intent with [OriginVerifier], then shows
 * [PasskeyFormFragment], which hands the registration back through [finishWithResponse].
 */
class PasskeyRegistrationActivity : FragmentActivity() {
    /**
     * These are the androidx credentials bundle keys that carry the request and response JSON.
     */
    companion object {
        const val KEY_REQUEST_JSON = "androidx.credentials.BUNDLE_KEY_REQUEST_JSON"
        const val KEY_RESPONSE_JSON = "androidx.credentials.BUNDLE_KEY_REGISTRATION_RESPONSE_JSON"
    }

    /** Background work of this screen; UI updates go through runOnUiThread. */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_passkey_registration_container)

        val request = intent.getParcelableExtra(CredentialProviderService.EXTRA_CREATE_CREDENTIAL_REQUEST, CreateCredentialRequest::class.java)
        val requestJson = request?.data?.getString(KEY_REQUEST_JSON)
        // runCatching turns malformed JSON or a missing rp or id into a null, so the check below
        // cancels instead of crashing.
        val rpId = requestJson?.let { runCatching { JSONObject(it).getJSONObject("rp").getString("id") }.getOrNull() }
        if (request == null || requestJson == null || rpId == null) {
            cancelAndFinish()
            return
        }
        // Comparing with != true treats both a missing store instance and a locked vault as
        // locked.
        if (VaultStore.getExistingInstance()?.isVaultUnlocked() != true) {
            ErrorScreenView.show(
                this,
                ErrorScreenView.Content(
                    title = getString(R.string.passkey_error_title),
                    message = getString(R.string.error_unlock_vault_first),
                ),
                ::cancelAndFinish,
            )
            return
        }
        val caller = request.callingAppInfo
        // The platform's CallingAppInfo is rebuilt as the androidx type that OriginVerifier takes,
        // keeping package name, signing info and origin.
        val callingAppInfo = CallingAppInfo(caller.packageName, caller.signingInfo, caller.origin)
        verify(callingAppInfo, rpId, requestJson)
    }

    override fun onDestroy() {
        // Cancelling first stops any verification or save still running. A save in progress sees
        // this as CancellationException.
        scope.cancel()
        super.onDestroy()
    }

    /** Checks the caller off the main thread, then shows the form, the trust prompt or the refusal. */
    private fun verify(callingAppInfo: CallingAppInfo, rpId: String, requestJson: String) {
        scope.launch {
            val result = OriginVerifier(this@PasskeyRegistrationActivity).verifyOrigin(callingAppInfo, rpId)
            runOnUiThread {
                val activity = this@PasskeyRegistrationActivity
                when (result) {
                    is OriginVerifier.OriginResult.Success -> showForm(requestJson, result.origin)
                    is OriginVerifier.OriginResult.UntrustedApp ->
                        TrustedAppPrompt.showOnErrorScreen(activity, result, "https://$rpId", ::cancelAndFinish) {
                            // Once the user trusts the app, verification starts over, so the form
                            // is only ever reached through a Success result.
                            verify(callingAppInfo, rpId, requestJson)
                        }
                    is OriginVerifier.OriginResult.Failure ->
                        OriginBlockedScreen.show(activity, callingAppInfo.packageName, "https://$rpId", result.reason, ::cancelAndFinish)
                }
            }
        }
    }

    private fun showForm(requestJson: String, origin: String) {
        // Setting the container layout again comes before the fragment is added, so it replaces
        // whatever screen was showing before.
        setContentView(R.layout.activity_passkey_registration_container)
        val fragment = PasskeyFormFragment().apply {
            arguments = Bundle().apply {
                putString(PasskeyFormFragment.ARG_REQUEST_JSON, requestJson)
                putString(PasskeyFormFragment.ARG_ORIGIN, origin)
            }
        }
        // PasskeyFormFragment is a framework Fragment, so it is added with the framework
        // fragmentManager and not the support one.
        fragmentManager.beginTransaction().replace(R.id.fragmentContainer, fragment).commit()
    }

    /** Returns [responseJson] to the caller as the platform CreateCredentialResponse. */
    internal fun finishWithResponse(responseJson: String) {
        // The JSON goes under KEY_RESPONSE_JSON, the key that credential manager callers read the
        // registration response from.
        val response = CreateCredentialResponse(Bundle().apply { putString(KEY_RESPONSE_JSON, responseJson) })
        setResult(RESULT_OK, Intent().putExtra(CredentialProviderService.EXTRA_CREATE_CREDENTIAL_RESPONSE, response))
        finish()
    }

    /**
     * Used for every refusal, error and cancel: the caller gets RESULT_CANCELED and no response.
     */
    internal fun cancelAndFinish() {
        setResult(RESULT_CANCELED)
        finish()
    }
}
