/*
 * Robolectric tests for AutofillFillActivity, which takes an item id, a manifest id and parallel
 * field ids and types, and returns a Dataset as its result. Setup unlocks the vault and adds a
 * decoy login plus the picked login, which has a website and a TOTP secret. fill runs only
 * create() and requires the activity to finish there, so each decision is made while the activity
 * is being created. The helpers at the end build the framework's intent, which
 * AutofillConfirmFillActivityTest also uses, and read the returned dataset back as a map from
 * field id to text.
 */
package net.prirotra.app.autofill

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.service.autofill.Dataset
import android.view.autofill.AutofillId
import android.view.autofill.AutofillManager
import net.prirotra.app.autofill.models.FieldType
import net.prirotra.app.utils.TotpUtility
import net.prirotra.app.vaultstore.TEST_KEY
import net.prirotra.app.vaultstore.VaultStore
import net.prirotra.app.vaultstore.addLogin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AutofillFillActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = VaultStore.getInstance(app)
    /**
     * Three fields with ids 1 to 3. They are typed username, password and TOTP, so each value kind
     * is filled.
     */
    private val fields = listOf(AutofillId(1) to FieldType.USERNAME, AutofillId(2) to FieldType.PASSWORD, AutofillId(3) to FieldType.TOTP)
    private val secret = "JBFHX9CSUMMI2IFV"
    private lateinit var picked: String

    @Before
    fun setUp() {
        store.unlockVault(TEST_KEY)
        // A decoy, so the returned values must come from the picked id and not from the only item
        // present.
        store.addLogin("Other", "bob", "other-pw")
        picked = store.addLogin("Shop", "alice", "s3cret", listOf("https://shop.example"), secret).toString()
    }

    private fun fill(itemId: String = picked, fieldPairs: List<Pair<AutofillId, FieldType>>? = fields): Pair<Int, Intent?> {
        // The id is passed upper-cased while UUID.toString gives lowercase, so the activity must
        // still find the item. EXTRA_COPY_TOTP asks for the code to be copied to the clipboard as
        // well.
        val intent = autofillIntent(AutofillFillActivity::class.java, itemId.uppercase(), "personal", fieldPairs)
            .putExtra(AutofillFillActivity.EXTRA_COPY_TOTP, true)
        val activity = Robolectric.buildActivity(AutofillFillActivity::class.java, intent).create().get()
        // The activity must finish during create(). A test that left it open would read a
        // meaningless result code.
        assertTrue(activity.isFinishing)
        return shadowOf(activity).resultCode to shadowOf(activity).resultIntent
    }

    @Test
    fun returnsThePickedItemsValuesAndCopiesTheTotpCodeWhenAsked() {
        // Codes taken before and after the fill both count as valid. This keeps the test passing
        // if the TOTP period rolls over during the fill.
        val before = TotpUtility.generateTotpCode(secret)
        val (code, result) = fill()
        val totp = setOf(before, TotpUtility.generateTotpCode(secret))
        assertEquals(Activity.RESULT_OK, code)
        val values = datasetValues(result)!!
        // The TOTP field is removed before the exact comparison because its value is checked
        // against the set of valid codes.
        assertEquals(mapOf(AutofillId(1) to "alice", AutofillId(2) to "s3cret"), values - AutofillId(3))
        assertTrue(values[AutofillId(3)] in totp)
        // The clipboard holds the same code, because EXTRA_COPY_TOTP was true.
        assertTrue(app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString() in totp)
    }

    @Test
    fun cancelsForMissingExtrasALockedVaultOrAnUnknownItem() {
        // The vault is locked last, so the first two cases run against an unlocked vault and fail
        // only because of missing extras or an id no item has.
        assertEquals(Activity.RESULT_CANCELED, fill(fieldPairs = null).first)
        assertEquals(Activity.RESULT_CANCELED, fill(itemId = "00000000-0000-0000-0000-000000000000").first)
        store.lockVault()
        assertEquals(Activity.RESULT_CANCELED, fill().first)
    }
}

/** Android's autofill framework's intent for [activity]: the picked item and the fields to fill. */
fun autofillIntent(activity: Class<*>, itemId: String, manifestId: String, fields: List<Pair<AutofillId, FieldType>>?): Intent =
    Intent(RuntimeEnvironment.getApplication(), activity)
        .putExtra(AutofillFillActivity.EXTRA_ITEM_ID, itemId)
        .putExtra(AutofillFillActivity.EXTRA_MANIFEST_ID, manifestId)
        .apply {
            // With null fields both extras are left out, which is how the missing-extras case is
            // built.
            if (fields != null) {
                // Ids and types go in as two parallel extras in the same order, with types given
                // by enum name.
                putParcelableArrayListExtra(AutofillFillActivity.EXTRA_AUTOFILL_IDS, ArrayList(fields.map { it.first }))
                putExtra(AutofillFillActivity.EXTRA_FIELD_TYPES, fields.map { it.second.name }.toTypedArray())
            }
        }

/** The values of the dataset that [result] hands to the autofill framework, by field id. */
fun datasetValues(result: Intent?): Map<AutofillId, String>? =
    result?.getParcelableExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT, Dataset::class.java)?.let { dataset ->
        dataset.fieldIds.zip(dataset.fieldValues.map { it!!.textValue.toString() }).toMap()
    }
