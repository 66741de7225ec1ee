package net.prirotra.app.autofill

import android.app.AlertDialog
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.service.autofill.Dataset
import android.view.autofill.AutofillId
import android.view.autofill.AutofillManager
import net.prirotra.app.autofill.models.FieldType
import net.prirotra.app.autofill.models.UnverifiedPage
import net.prirotra.app.autofill.utils.AutofillFieldExtras
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * The start's part for autofill, played as Android's autofill framework would: it picks the item
 * for a username and a password field through AutofillFillActivity, then fills it into an app that
 * the item doesn't name yet through AutofillConfirmFillActivity, choosing "link". Each result is
 * printed.
 */
object AutofillStart {
    private val fields = listOf(AutofillId(1) to FieldType.USERNAME, AutofillId(2) to FieldType.PASSWORD)

    fun run(app: Application, itemId: String, manifestId: String) {
        val fill = Robolectric.buildActivity(AutofillFillActivity::class.java, intent(app, AutofillFillActivity::class.java, itemId, manifestId)).create().get()
        println("AutofillFillActivity -> result ${shadowOf(fill).resultCode}, values ${values(shadowOf(fill).resultIntent)}")

        val confirmIntent = intent(app, AutofillConfirmFillActivity::class.java, itemId, manifestId)
        UnverifiedPage("com.example.app", "https://com.example.app", false, null).putInto(confirmIntent)
        val confirm = Robolectric.buildActivity(AutofillConfirmFillActivity::class.java, confirmIntent).setup().get()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        println("AutofillConfirmFillActivity (link com.example.app) -> result ${shadowOf(confirm).resultCode}, values ${values(shadowOf(confirm).resultIntent)}")
    }

    private fun intent(app: Application, activity: Class<*>, itemId: String, manifestId: String): Intent {
        val intent = Intent(app, activity)
            .putExtra(AutofillFillActivity.EXTRA_ITEM_ID, itemId)
            .putExtra(AutofillFillActivity.EXTRA_MANIFEST_ID, manifestId)
        AutofillFieldExtras.put(intent, AutofillFillActivity.EXTRA_AUTOFILL_IDS, AutofillFillActivity.EXTRA_FIELD_TYPES, fields)
        return intent
    }

    /** The dataset's values by field type. */
    private fun values(result: Intent?): Map<FieldType, String>? {
        val dataset = result?.getParcelableExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT, Dataset::class.java) ?: return null
        return dataset.fieldIds.zip(dataset.fieldValues).associate { (id, value) ->
            fields.first { it.first == id }.second to value!!.textValue.toString()
        }
    }
}
