/*
 * Robolectric tests for AutofillConfirmFillActivity, which decides whether a login may be filled
 * into a page whose caller is not yet verified. Each test starts from an unlocked vault that holds
 * one login listing a website and the package com.example.shop. The test launches the activity
 * with an UnverifiedPage, optionally presses a dialog button, and then checks the result code
 * together with the stored urls or trust. The store from VaultStore.getInstance and the stub
 * ApiServer are shared by every test. The server is connected before the vault is unlocked, so a
 * link made in a test can be pushed and then read back from a second device.
 */
package net.prirotra.app.autofill

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import android.view.autofill.AutofillId
import java.util.UUID
import net.prirotra.app.autofill.models.FieldType
import net.prirotra.app.autofill.models.UnverifiedPage
import net.prirotra.app.nativevaultmanager.settle
import net.prirotra.app.utils.AppSigners
import net.prirotra.app.utils.TrustedAppStore
import net.prirotra.app.vaultstore.OtherDevice
import net.prirotra.app.vaultstore.TEST_KEY
import net.prirotra.app.vaultstore.VaultStore
import net.prirotra.app.vaultstore.addLogin
import net.prirotra.app.vaultstore.connect
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.server.ApiServer

@RunWith(RobolectricTestRunner::class)
class AutofillConfirmFillActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = VaultStore.getInstance(app)
    /**
     * A single signer entry of 64 hex characters, used for every page, so cases differ only in
     * package and kind of page.
     */
    private val signers = AppSigners(listOf("AB".repeat(32)), false)
    private val server = ApiServer()
    private lateinit var itemId: UUID

    @Before
    fun setUp() {
        server.connect(app)
        store.unlockVault(TEST_KEY)
        // The declared-app test depends on com.example.shop being in this list and com.other.app
        // not being in it.
        itemId = store.addLogin("Shop", "alice", "s3cret", listOf("https://shop.example", "com.example.shop"))
    }

    @After
    fun tearDown() = server.close()

    /**
     * The password field goes into the intent, then the page's extras are added. ShadowAlertDialog
     * is reset so getLatestAlertDialog returns null unless this launch showed a dialog. Idling the
     * main looper after the click runs any posted work before the result is read. If a button is
     * given but no dialog appeared, the test fails on a null dialog.
     */
    private fun confirm(page: UnverifiedPage, button: Int? = null): Activity {
        val intent = autofillIntent(AutofillConfirmFillActivity::class.java, itemId.toString(), "personal", listOf(AutofillId(1) to FieldType.PASSWORD))
        page.putInto(intent)
        ShadowAlertDialog.reset()
        val activity = Robolectric.buildActivity(AutofillConfirmFillActivity::class.java, intent).setup().get()
        button?.let { ShadowAlertDialog.getLatestAlertDialog().getButton(it).performClick() }
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    private fun appPage(pkg: String) = UnverifiedPage(pkg, "https://$pkg", false, signers)
    private fun browser(pkg: String) = UnverifiedPage(pkg, "https://shop.example/login", true, signers)
    /**
     * single() fails the test if the vault ever holds more than one item.
     */
    private fun urls() = store.getAllItems().single().urls
    /**
     * Null means the activity has not finished, for example because it is still showing its
     * dialog.
     */
    private fun Activity.result() = shadowOf(this).resultCode.takeIf { isFinishing }

    @Test
    fun linkAddsTheAppToTheItemFillsAndPushesItInTheBackground() {
        // The positive button links the unknown app to the item and fills.
        assertEquals(Activity.RESULT_OK, confirm(appPage("com.other.app"), AlertDialog.BUTTON_POSITIVE).result())
        // Waits for the background push (revision 1). The lock and unlock then check that the
        // package is still there after a fresh unlock.
        settle { store.getSyncState().revision == 1L }
        store.lockVault()
        store.unlockVault(TEST_KEY)
        assertTrue("com.other.app" in urls())
        // A second device syncing from the same server must see the package, which shows the push
        // reached the server.
        val other = OtherDevice(app)
        assertTrue("com.other.app" in VaultStore(other).apply { unlockVault(TEST_KEY); syncVaultWithServer(server.connect(other)) }.getAllItems().single().urls)
    }

    @Test
    fun aDeclaredAppFillsAtOnceAndOthersAskFirst() {
        assertEquals(Activity.RESULT_OK, confirm(appPage("com.example.shop")).result())
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        // The same package arriving as a browser page is not filled at once, so the activity stays
        // open.
        assertNull(confirm(browser("com.example.shop")).result())
        // Neutral fills without linking and negative cancels. The final urls check shows that
        // neither added the package.
        assertEquals(Activity.RESULT_OK, confirm(appPage("com.other.app"), AlertDialog.BUTTON_NEUTRAL).result())
        assertEquals(Activity.RESULT_CANCELED, confirm(appPage("com.other.app"), AlertDialog.BUTTON_NEGATIVE).result())
        assertEquals(listOf("https://shop.example", "com.example.shop"), urls())
    }

    @Test
    fun aTrustedBrowserFillsAtOnceAndTrustStoresAnUnknownOne() {
        // Trust is registered with the same signers that the page reports.
        TrustedAppStore.trust(app, "org.trusted.browser", signers, "Trusted")
        assertEquals(Activity.RESULT_OK, confirm(browser("org.trusted.browser")).result())
        assertEquals(Activity.RESULT_OK, confirm(browser("org.new.browser"), AlertDialog.BUTTON_POSITIVE).result())
        // Pressing positive for an unknown browser both fills and stores it as trusted under its
        // signers.
        assertTrue(TrustedAppStore.isTrusted(app, "org.new.browser", signers))
    }
}
