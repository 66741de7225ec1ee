/*
 * Looks up the picked vault item named in the intent extras and returns its fill result to the
 * autofill caller, first asking the user when the requesting package is not already tied to the
 * item. onCreate checks the extras and that the vault is unlocked, then either fills right away or
 * builds a dialog. The dialog's buttons lead to fill, linkAndFill or cancelAndFinish, and each of
 * these sets a result and finishes. linkAndFill writes the package name into the item's URLs,
 * fills, and then starts a sync that keeps running after the activity is gone.
 */
package net.prirotra.app.autofill

import android.os.Bundle
import android.util.Log
import android.view.autofill.AutofillId
import androidx.fragment.app.FragmentActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import net.prirotra.app.R
import net.prirotra.app.autofill.models.FieldType
import net.prirotra.app.autofill.models.UnverifiedPage
import net.prirotra.app.autofill.utils.AutofillDatasetBuilder
import net.prirotra.app.autofill.utils.AutofillFieldExtras
import net.prirotra.app.autofill.utils.BrowserAllowlist
import net.prirotra.app.utils.TrustedAppPrompt
import net.prirotra.app.vaultstore.VaultStore
import net.prirotra.app.vaultstore.models.Item
import net.prirotra.app.webapi.WebApiService

/**
 * Fills a picked item into a page that isn't already matched to it.
 *
 * If the requesting app is declared in the item's URLs, or is a trusted browser, the
 * item is filled right away. Otherwise a prompt is shown: for a browser the user can
 * trust it, for an app the user can link its package name to the item (then synced
 * in the background), skip and fill once, or cancel.
 */
class AutofillConfirmFillActivity : FragmentActivity() {
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		val itemId = intent.getStringExtra(AutofillFillActivity.EXTRA_ITEM_ID)
		val manifestId = intent.getStringExtra(AutofillFillActivity.EXTRA_MANIFEST_ID)
		val fieldPairs = AutofillFieldExtras.read(
			intent,
			AutofillFillActivity.EXTRA_AUTOFILL_IDS,
			AutofillFillActivity.EXTRA_FIELD_TYPES,
		)
		val page = UnverifiedPage.from(intent)

		// A null page counts the same as a missing id, so the activity cancels instead of filling
		// with partial data.
		if (itemId == null || manifestId == null || fieldPairs == null || page == null) {
			Log.w(TAG, "AutofillConfirmFillActivity: missing or mismatched extras, finishing")
			cancelAndFinish()
			return
		}

		// A store that exists but is locked is treated like no store at all. The item must match
		// both id and manifestId, compared case-insensitively, and the first match wins.
		val store = VaultStore.getExistingInstance()?.takeIf { it.isVaultUnlocked() }
		val item = store?.getAllItems()?.firstOrNull {
			it.id.toString().equals(itemId, ignoreCase = true) &&
				it.manifestId.equals(manifestId, ignoreCase = true)
		}
		if (store == null || item == null) {
			Log.w(TAG, "AutofillConfirmFillActivity: vault locked or item not found, finishing")
			cancelAndFinish()
			return
		}

		val packageName = page.packageName
		val signers = page.signers
		// For an app, the package must equal a trimmed URL entry of the item, e.g. "
		// com.example.app " matches com.example.app. A browser can only pass through the allowlist
		// check, and that check needs signers. A browser's package listed in the URLs never skips
		// the prompt.
		val packageDeclared = !page.isBrowser && item.urls.any { it.trim() == packageName }
		val packageTrusted = page.isBrowser && signers != null && BrowserAllowlist.isTrustedApp(this, packageName, signers)
		if (packageDeclared || packageTrusted) {
			fill(store, item, fieldPairs)
			return
		}

		val dialog = MaterialAlertDialogBuilder(this)
			.setTitle(getString(R.string.autofill_confirm_fill_title, TrustedAppPrompt.appLabel(this, packageName)))
		if (page.isBrowser) {
			dialog.setMessage(TrustedAppPrompt.message(this, page.site))
				.setView(TrustedAppPrompt.appCardView(this, packageName))
			// Without signers the browser cannot be trusted, so the dialog offers only skip and
			// cancel.
			if (signers != null) {
				dialog.setPositiveButton(TrustedAppPrompt.actionLabel(this, packageName)) { _, _ ->
					TrustedAppPrompt.trust(this, packageName, signers)
					fill(store, item, fieldPairs)
				}
			}
		} else {
			// A null item name is shown as an empty string in the message.
			dialog.setMessage(getString(R.string.link_url_prompt_message, packageName, item.name ?: ""))
				.setPositiveButton(R.string.link_url_prompt_link_action) { _, _ ->
					linkAndFill(store, item, packageName, fieldPairs)
				}
		}
		// Skip fills this one time without linking a package or trusting a browser.
		dialog.setNeutralButton(R.string.link_url_prompt_skip_action) { _, _ ->
			fill(store, item, fieldPairs)
		}
			.setNegativeButton(R.string.common_cancel) { _, _ -> cancelAndFinish() }
			.setOnCancelListener { cancelAndFinish() }
			.show()
	}

	private fun fill(
		store: VaultStore,
		item: Item,
		fieldPairs: List<Pair<AutofillId, FieldType>>,
	) {
		// When the extra is absent, the TOTP is not copied.
		val copyTotp = intent.getBooleanExtra(AutofillFillActivity.EXTRA_COPY_TOTP, false)
		setResult(
			RESULT_OK,
			AutofillDatasetBuilder.createPickedItemResult(this, store, item, fieldPairs, copyTotp),
		)
		// The result is set before finish so that it reaches the caller.
		finish()
	}

	private fun linkAndFill(
		store: VaultStore,
		item: Item,
		packageName: String,
		fieldPairs: List<Pair<AutofillId, FieldType>>,
	) {
		// A failed link is only logged: the fill still goes ahead, and only the sync is skipped.
		val linked = try {
			store.appendUrl(item.id, item.manifestId, packageName)
			true
		} catch (e: Exception) {
			Log.e(TAG, "Failed to link $packageName to the item", e)
			false
		}

		// The fill, and so finish, happens before the sync is started, so the user is not kept
		// waiting for the network.
		fill(store, item, fieldPairs)

		if (linked) pushInBackground(store)
	}

	/** Pushes the just-added URL off this thread; the activity is already finishing. */
	private fun pushInBackground(store: VaultStore) {
		@Suppress("ExtractDependenciesForUnitTests")
		val webApi = WebApiService(applicationContext)
		@Suppress("ExtractDependenciesForUnitTests")
		CoroutineScope(Dispatchers.IO).launch {
			try {
				// withTimeoutOrNull returns null rather than throwing, so a sync longer than 10 s
				// is dropped without a log entry.
				withTimeoutOrNull(SYNC_TIMEOUT_MS) { store.mutateVault(webApi) }
			} catch (e: CancellationException) {
				throw e
			} catch (e: Exception) {
				Log.w(TAG, "Sync after linking failed, the next sync pushes it", e)
			}
		}
	}

	private fun cancelAndFinish() {
		// RESULT_CANCELED tells the caller that nothing is filled.
		setResult(RESULT_CANCELED)
		finish()
	}

	companion object {
		private const val TAG = "PriroTraAutofill"

		/** Time limit for the background sync after linking. */
		private const val SYNC_TIMEOUT_MS = 10_000L
	}
}
