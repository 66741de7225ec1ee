/*
 * Resolves the picked item from the intent extras in the unlocked vault and returns its fill
 * result without showing anything. Missing extras, a missing or locked store and an unknown item
 * each set a canceled result and finish early. An exception at any step is caught and also yields
 * a canceled result, after which the single finish at the end runs.
 */
package net.prirotra.app.autofill

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.view.autofill.AutofillId
import net.prirotra.app.autofill.models.FieldType
import net.prirotra.app.autofill.utils.AutofillDatasetBuilder
import net.prirotra.app.autofill.utils.AutofillFieldExtras
import net.prirotra.app.vaultstore.VaultStore
import net.prirotra.app.vaultstore.models.Item

/**
 * Autofill picker dataset Intent target.
 *
 * Shows no UI: it returns the fill result for the picked item, or a canceled
 * result if the extras are missing, the vault is locked, the item is not found
 * or anything fails.
 */
class AutofillFillActivity : Activity() {
	companion object {
		private const val TAG = "PriroTraAutofill"
		const val EXTRA_ITEM_ID = "net.prirotra.app.autofill.EXTRA_ITEM_ID"
		const val EXTRA_MANIFEST_ID = "net.prirotra.app.autofill.EXTRA_MANIFEST_ID"
		const val EXTRA_AUTOFILL_IDS = "net.prirotra.app.autofill.EXTRA_AUTOFILL_IDS"
		const val EXTRA_FIELD_TYPES = "net.prirotra.app.autofill.EXTRA_FIELD_TYPES"
		const val EXTRA_COPY_TOTP = "net.prirotra.app.autofill.EXTRA_COPY_TOTP"
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		try {
			val itemId = intent.getStringExtra(EXTRA_ITEM_ID)
			val manifestId = intent.getStringExtra(EXTRA_MANIFEST_ID)
			// A null from read, for missing or mismatched field extras, is handled the same as a
			// missing item or manifest id.
			val fieldPairs: List<Pair<AutofillId, FieldType>>? = AutofillFieldExtras.read(
				intent,
				EXTRA_AUTOFILL_IDS,
				EXTRA_FIELD_TYPES,
			)
			if (itemId == null || manifestId == null || fieldPairs == null) {
				Log.w(TAG, "AutofillFillActivity: missing or mismatched extras, finishing")
				setResult(RESULT_CANCELED)
				finish()
				return
			}

			// getExistingInstance is used, not a creating call, so an absent store cancels instead
			// of opening the vault.
			val store = VaultStore.getExistingInstance()
			if (store == null || !store.isVaultUnlocked()) {
				Log.w(TAG, "AutofillFillActivity: vault not available, finishing")
				setResult(RESULT_CANCELED)
				finish()
				return
			}

			// Both ids are compared case-insensitively and the first match is used.
			val pickedItem: Item? = store.getAllItems().firstOrNull {
				it.id.toString().equals(itemId, ignoreCase = true) &&
					it.manifestId.equals(manifestId, ignoreCase = true)
			}
			if (pickedItem == null) {
				Log.w(TAG, "AutofillFillActivity: item not found, finishing")
				setResult(RESULT_CANCELED)
				finish()
				return
			}

			// When the extra is absent, the TOTP is not copied.
			val copyTotp = intent.getBooleanExtra(EXTRA_COPY_TOTP, false)
			setResult(
				RESULT_OK,
				AutofillDatasetBuilder.createPickedItemResult(
					this,
					store,
					pickedItem,
					fieldPairs,
					copyTotp,
				),
			)
		} catch (e: Exception) {
			// If building the result throws, setResult(RESULT_OK) was never reached, so the caller
			// gets a canceled result instead.
			Log.e(TAG, "AutofillFillActivity error", e)
			setResult(RESULT_CANCELED)
		}
		// Reached after success and after a caught exception. The early-return paths call finish
		// themselves.
		finish()
	}
}
