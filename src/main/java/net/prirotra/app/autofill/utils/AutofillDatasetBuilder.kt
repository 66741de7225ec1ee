/*
 * Builds the reply that hands a picked vault item back to Android autofill. Each requested field
 * gets the item's matching text inside one Dataset, and the dataset goes into the result intent
 * under AutofillManager's authentication-result extra. The TOTP code is worked out at most once,
 * and only when a TOTP field or the copy option asks for it.
 */
package net.prirotra.app.autofill.utils

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.service.autofill.Dataset
import android.view.autofill.AutofillId
import android.view.autofill.AutofillManager
import android.view.autofill.AutofillValue
import net.prirotra.app.autofill.models.FieldType
import net.prirotra.app.utils.TotpUtility
import net.prirotra.app.vaultstore.VaultStore
import net.prirotra.app.vaultstore.models.Item

object AutofillDatasetBuilder {
    /** The reply with [item]'s value for each field; with [copyTotp] its current TOTP code is also copied. */
    @Suppress("DEPRECATION")
    fun createPickedItemResult(context: Context, store: VaultStore, item: Item, fieldPairs: List<Pair<AutofillId, FieldType>>, copyTotp: Boolean): Intent {
        // Being lazy, this skips the database lookup and code generation for replies that don't
        // need a code. Only the item's first stored TOTP entry is used, and the result is null
        // when the item has none.
        val totpCode by lazy {
            store.database().getTotpCodesForItem(item.id.toString(), item.manifestId).firstOrNull()?.let {
                TotpUtility.generateTotpCode(it.secretKey, period = it.period.toInt(), digits = it.digits.toInt(), algorithm = it.algorithm)
            }
        }
        val dataset = Dataset.Builder()
        for ((id, type) in fieldPairs) {
            // A null value hits the continue below, so that field is left out of the dataset. For
            // example, an item with no email leaves an EMAIL field unfilled while its other fields
            // are still set.
            val value = when (type) {
                FieldType.USERNAME -> item.username
                FieldType.PASSWORD -> item.password
                FieldType.EMAIL -> item.email
                FieldType.TOTP -> totpCode
            } ?: continue
            dataset.setValue(id, AutofillValue.forText(value))
        }
        // The clip is labelled with the item's name, or "TOTP" when the item has none. No clip is
        // set when there is no code.
        if (copyTotp) totpCode?.let { context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText(item.name ?: "TOTP", it)) }
        return Intent().putExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT, dataset.build())
    }
}
