package net.prirotra.app.autofill

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.autofill.AutofillId
import net.prirotra.app.autofill.models.FieldType
import net.prirotra.app.autofill.models.UnverifiedPage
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

    fun run(itemId: String, manifestId: String) {
        val fill = Robolectric.buildActivity(AutofillFillActivity::class.java, autofillIntent(AutofillFillActivity::class.java, itemId, manifestId, fields)).create().get()
        println("AutofillFillActivity -> result ${shadowOf(fill).resultCode}, values ${values(shadowOf(fill).resultIntent)}")

        val confirmIntent = autofillIntent(AutofillConfirmFillActivity::class.java, itemId, manifestId, fields)
        UnverifiedPage("com.example.app", "https://com.example.app", false, null).putInto(confirmIntent)
        val confirm = Robolectric.buildActivity(AutofillConfirmFillActivity::class.java, confirmIntent).setup().get()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        println("AutofillConfirmFillActivity (link com.example.app) -> result ${shadowOf(confirm).resultCode}, values ${values(shadowOf(confirm).resultIntent)}")
    }

    /** The dataset's values by field type. */
    private fun values(result: Intent?) = datasetValues(result)?.mapKeys { (id) -> fields.toMap()[id] }
}
