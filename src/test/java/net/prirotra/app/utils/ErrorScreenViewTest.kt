/*
 * Robolectric tests that drive the shared error screen layout inside a plain Activity. One test
 * covers the blocked-origin screen: its texts, which views are hidden, the details toggle, copying
 * the details and closing. The other covers the trust prompt shown for an untrusted app: accepting
 * it stores the trust before the callback runs and switches the screen to a loading state. All
 * checks go through the helpers at the end of the class, which look views up by id.
 */
package net.prirotra.app.utils

import android.app.Activity
import android.content.ClipboardManager
import android.view.View
import android.widget.TextView
import net.prirotra.app.R
import net.prirotra.app.credentialprovider.OriginBlockedScreen
import net.prirotra.app.credentialprovider.OriginVerifier.OriginResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ErrorScreenViewTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val app = "com.example.app"

    @Test
    fun blockedScreenShowsReasonBehindDetailsAndCloses() {
        var closed = false
        OriginBlockedScreen.show(activity, app, "https://example.test/login", "not linked") { closed = true }
        assertEquals("Passkey request blocked", text(R.id.errorTitle))
        // Only the host of the site URL is shown in the message, not the full URL.
        assertEquals("$app is not allowed to use passkeys for example.test.", text(R.id.errorText))
        // Before the toggle is clicked, the message, details, app card and action button are all
        // hidden.
        assertEquals(listOf(View.GONE, View.GONE, View.GONE, View.GONE),
            listOf(R.id.errorMessage, R.id.errorDetailsContainer, R.id.errorAppCard, R.id.errorActionButton).map(::visibility))
        click(R.id.errorDetailsToggle)
        assertEquals(View.VISIBLE, visibility(R.id.errorDetailsContainer))
        assertEquals("Hide details", text(R.id.errorDetailsToggle))
        // The details list the reason, the app and the full site, one per line.
        assertEquals("Reason: not linked\nApp: $app\nSite: https://example.test/login", text(R.id.errorDetailsText))
        click(R.id.errorDetailsCopyButton)
        val clip = activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        // The copy button puts exactly the visible details text on the clipboard.
        assertEquals(text(R.id.errorDetailsText), clip.getItemAt(0).text)
        click(R.id.errorDetailsToggle)
        assertEquals(View.GONE, visibility(R.id.errorDetailsContainer))
        click(R.id.closeButton)
        assertTrue(closed)
        OriginBlockedScreen.show(activity, null, "example.test", "no caller") {}
        // When there is no calling app, the screen falls back to a generic message. The site here
        // has no scheme.
        assertEquals("An unknown error occurred.", text(R.id.errorText))
    }

    @Test
    fun trustPromptStoresAppShowsLoadingAndGoesOn() {
        val signers = AppSigners(listOf("AB".repeat(32)), false)
        var trusted = false
        var closed = false
        TrustedAppPrompt.showOnErrorScreen(activity, OriginResult.UntrustedApp(app, signers), "https://example.test/x",
            onClose = { closed = true }, onTrusted = { trusted = TrustedAppStore.isTrusted(activity, app, signers) })
        assertEquals("Trust this app?", text(R.id.errorTitle))
        assertEquals("An app that is not recognised wants to use your credentials for example.test.", text(R.id.errorMessage))
        assertEquals(listOf(View.GONE, View.GONE, View.VISIBLE, View.GONE),
            listOf(R.id.errorText, R.id.errorDetailsToggle, R.id.errorAppCard, R.id.loadingIndicator).map(::visibility))
        // With no separate label, the app card shows the package name as both its label and its
        // package.
        assertEquals(listOf(app, app), listOf(R.id.appCardLabel, R.id.appCardPackage).map(::text))
        assertEquals("Trust $app", text(R.id.errorActionButton))
        click(R.id.errorActionButton)
        assertTrue(trusted)
        assertEquals(View.GONE, visibility(R.id.errorActionButton))
        // After trust is granted, the action button is replaced by the loading indicator.
        assertEquals(View.VISIBLE, visibility(R.id.loadingIndicator))
        click(R.id.closeButton)
        assertTrue(closed)
    }

    /**
     * requireViewById throws if the id is not in the activity's layout, so a missing view fails
     * the test directly.
     */
    private fun text(id: Int) = activity.requireViewById<TextView>(id).text.toString()

    private fun visibility(id: Int) = activity.requireViewById<View>(id).visibility

    private fun click(id: Int) = activity.requireViewById<View>(id).performClick()
}
