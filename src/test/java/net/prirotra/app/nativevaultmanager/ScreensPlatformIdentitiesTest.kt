/*
 * Drives the native screens and device calls behind NativeVaultManager under Robolectric. A plain
 * host activity is made the React context's current activity, so the module can start screens for
 * a result. The screen helper then plays Android's part: it starts the recorded intent, lets the
 * test act on the screen and feeds the result back through onActivityResult, which settles the
 * TestPromise. The tests cover PIN set-up and lockout, password unlock and its attempt limits, the
 * expiring clipboard, device queries, the QR scanner's result and passkey identities in the
 * credential registry.
 */
package net.prirotra.app.nativevaultmanager

import android.app.Activity
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.credentials.registry.provider.RegistryManager
import com.facebook.react.bridge.Promise
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.CaptureActivity
import com.journeyapps.barcodescanner.CaptureManager
import java.time.Duration
import java.util.Base64
import net.prirotra.app.R
import net.prirotra.app.credentialprovider.certHex
import net.prirotra.app.credentialprovider.signedBy
import net.prirotra.app.passwordunlock.PasswordUnlockActivity
import net.prirotra.app.pinunlock.PinUnlockActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.ApiServer
import uniffi.prirotra_core.NewPasskey
import uniffi.prirotra_core.argon2DeriveKey

@RunWith(RobolectricTestRunner::class)
class ScreensPlatformIdentitiesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val module = BridgeHost.freshModule()
    /**
     * Without a current activity the module can't start its screens and rejects with NO_ACTIVITY,
     * as the end of the password test shows.
     */
    private val host = Robolectric.buildActivity(Activity::class.java).setup().get().also { module.reactApplicationContext.currentActivity = it }
    private val vaultKey = ByteArray(32) { it.toByte() }

    /** Android's part: starts the screen that [start] asks for, lets [user] act on it and hands its result back. */
    private inline fun <reified T : Activity> screen(start: (Promise) -> Unit, user: (T) -> Unit = {}) = TestPromise().also { promise ->
        start(promise)
        // The intent the module started is taken from the host, and its class is checked before
        // the screen is built from it.
        val started = shadowOf(host).nextStartedActivityForResult
        assertEquals(T::class.java.name, started.intent.component?.className)
        val activity = Robolectric.buildActivity(T::class.java, started.intent).setup().get()
        user(activity)
        settle { activity.isFinishing }
        // The original request code is passed back so the module matches the result to the waiting
        // promise.
        module.reactApplicationContext.onActivityResult(host, started.requestCode, shadowOf(activity).resultCode, shadowOf(activity).resultIntent)
    }

    private fun enter(activity: Activity, pin: String) = pin.forEach {
        // Each digit is clicked through its button, found by the resource name btn followed by the
        // digit.
        activity.findViewById<View>(activity.resources.getIdentifier("btn$it", "id", activity.packageName)).performClick()
    }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun typePassword(activity: Activity, password: String) {
        activity.findViewById<EditText>(R.id.passwordEditText).setText(password)
        activity.findViewById<View>(R.id.unlockButton).performClick()
        // The password check runs in the background, so this waits until the screen closes or
        // re-enables its button.
        settle { activity.isFinishing || activity.findViewById<View>(R.id.unlockButton).isEnabled }
    }

    @Test
    fun pinSetUpUnlocksTheVaultAndTheLastWrongPinLocksIt() {
        fun pin(user: (PinUnlockActivity) -> Unit = {}) = screen({ module.showPinUnlock(it) }, user)
        // PIN set-up is refused while the vault is locked.
        assertEquals("VAULT_LOCKED", screen<PinUnlockActivity>({ module.showPinSetup(it) }).code)
        module.vaultStore.unlockVault(vaultKey)
        assertEquals(true, screen<PinUnlockActivity>({ module.showPinSetup(it) }) {
            assertEquals(app.getString(R.string.pin_setup_title), text(it, R.id.titleTextView))
            enter(it, "123456")
            assertEquals(app.getString(R.string.pin_confirm_title), text(it, R.id.titleTextView))
            enter(it, "654321")
            // A confirmation that differs goes back to the set-up step with an error, and no PIN
            // is enabled yet.
            assertEquals(app.getString(R.string.pin_mismatch), text(it, R.id.errorTextView))
            assertEquals(app.getString(R.string.pin_setup_title), text(it, R.id.titleTextView))
            assertFalse(PinUnlockActivity.isEnabled(app))
            // "24681" and a backspace leave "2468", four filled dots; "10" completes "246810", and
            // entering it again confirms.
            enter(it, "24681")
            it.findViewById<View>(R.id.btnBackspace).performClick()
            val dots = it.findViewById<LinearLayout>(R.id.pinDotsContainer)
            assertEquals(4, (0 until dots.childCount).count { i -> shadowOf(dots.getChildAt(i).background).createdFromResId == R.drawable.pin_dot_filled })
            enter(it, "10")
            enter(it, "246810")
        }.value)
        assertEquals(true, resolved { module.isPinEnabled(it) })

        // Clearing the key from memory locks the vault, so the PIN screen must restore exactly the
        // same vault key.
        ok { module.clearEncryptionKeyFromMemory(it) }
        assertEquals(true, pin { enter(it, "246810") }.value)
        assertArrayEquals(vaultKey, module.vaultStore.vaultKey)

        assertEquals("PIN_LOCKED", pin {
            enter(it, "111111")
            // The first wrong PIN leaves 4 attempts; three more leave 1, and the fifth wrong entry
            // locks the PIN.
            assertEquals("Incorrect PIN. 4 attempts remaining.", text(it, R.id.errorTextView))
            repeat(3) { _ -> enter(it, "111111") }
            assertEquals("Incorrect PIN. 1 attempts remaining.", text(it, R.id.errorTextView))
            enter(it, "018642")
        }.code)
        // Locking out turns the PIN off; the screen keeps rejecting with PIN_LOCKED until the PIN
        // is removed, after which it reports it isn't enabled.
        assertEquals(false, resolved { module.isPinEnabled(it) })
        assertEquals("PIN_LOCKED", pin().code)
        ok { module.removeAndDisablePin(it) }
        assertEquals("PIN_NOT_ENABLED", pin().code)
    }

    @Test
    fun passwordScreenUnlocksWithTheRightPasswordAndStopsAfterTooManyWrongOnes() {
        // No key derivation parameters are stored yet, so a typed password can't be checked.
        assertEquals("NO_KEY_DERIVATION_PARAMS", screen<PasswordUnlockActivity>({ module.showPasswordUnlock(null, null, null, it) }) { typePassword(it, "any") }.code)
        val salt = "0123456789abcdef".toByteArray()
        val settings = """{"iterations":1,"memorySize":1024,"parallelism":1}"""
        // Argon2id with very low cost settings keeps the derivation quick; logging in with the
        // derived key makes it this account's unlock key.
        val unlockKey = argon2DeriveKey("correct horse", salt, JSONObject(settings).put("type", "Argon2id").toString())
        ApiServer().use { module.logIn(it, unlockKey) }
        val params = JSONObject().put("salt", Base64.getEncoder().encodeToString(salt)).put("encryptionType", "Argon2id").put("encryptionSettings", settings)
        // The stored salt and settings let the screen derive the unlock key from a typed password.
        ok { module.storeUnlockKeyDerivationParams(params.toString(), it) }

        assertEquals(true, screen<PasswordUnlockActivity>({ module.showPasswordUnlock(null, null, "Needed to export", it) }) {
            assertEquals(app.getString(R.string.password_unlock_title), text(it, R.id.titleTextView))
            assertEquals(app.getString(R.string.password_unlock_subtitle), text(it, R.id.subtitleTextView))
            assertEquals("Needed to export", text(it, R.id.infoExplanationText))
            typePassword(it, "wrong horse")
            // The first wrong password shows no count; the next three count down 3, 2, 1 before
            // the right one unlocks.
            assertEquals("Incorrect password.", text(it, R.id.errorTextView))
            for (left in 3 downTo 1) {
                typePassword(it, "wrong horse")
                assertEquals("Incorrect password. $left attempts remaining.", text(it, R.id.errorTextView))
            }
            typePassword(it, "correct horse")
        }.value)
        assertEquals(true, resolved { module.isVaultUnlocked(it) })

        // This variant hands back the derived unlock key in Base64 instead of unlocking, and shows
        // its own title and description.
        assertEquals(Base64.getEncoder().encodeToString(unlockKey), screen<PasswordUnlockActivity>({ module.showPasswordUnlockForKey("Confirm", null, null, it) }) {
            assertEquals("Confirm", text(it, R.id.titleTextView))
            assertEquals(app.getString(R.string.password_description), text(it, R.id.infoExplanationText))
            typePassword(it, "correct horse")
        }.value)
        // MAX_ATTEMPTS wrong passwords in a row end the screen with a reject rather than another
        // try.
        assertEquals("MAX_ATTEMPTS_REACHED", screen<PasswordUnlockActivity>({ module.showPasswordUnlockForKey(null, null, null, it) }) { a ->
            repeat(PasswordUnlockActivity.MAX_ATTEMPTS) { typePassword(a, "wrong") }
        }.code)
        assertEquals("USER_CANCELED", screen<PasswordUnlockActivity>({ module.showPasswordUnlockForKey(null, null, null, it) }) {
            it.findViewById<View>(R.id.cancelButton).performClick()
        }.code)

        // With no current activity the PIN screen can't be started at all.
        module.reactApplicationContext.currentActivity = null
        assertEquals("NO_ACTIVITY", rejected { module.showPinUnlock(it) })
    }

    @Test
    fun clipboardHoldsTheTextUntilItsTimeIsUp() {
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        fun clip() = clipboard.primaryClip?.getItemAt(0)?.text
        // With a 1.5-second life and the sensitive flag, the clip carries the sensitive extra and
        // survives 1400 ms but is gone at 1500 ms.
        ok { module.copyToClipboardWithExpiration("s3cret", 1.5, true, it) }
        assertEquals("s3cret", clip())
        assertTrue(clipboard.primaryClipDescription!!.extras.getBoolean(ClipDescription.EXTRA_IS_SENSITIVE))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400))
        assertEquals("s3cret", clip())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertTrue(clip().isNullOrEmpty())

        ok { module.copyToClipboardWithExpiration("code", 1.0, false, it) }
        // A clip not marked sensitive carries no extras at all.
        assertNull(clipboard.primaryClipDescription!!.extras)
        // With a zero duration, the text is still there after 2 seconds, even though the 1-second
        // timer from "code" would have fallen within them.
        ok { module.copyToClipboardWithExpiration("other", 0.0, false, it) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals("other", clip())
    }

    @Test
    fun platformCallsAnswerFromTheDevice() {
        val pm = shadowOf(app.packageManager)
        // The package's signing certificate and install time are set so the module's answers can
        // be predicted.
        pm.getInternalMutablePackageInfo(app.packageName).apply {
            signingInfo = signedBy("app signing certificate")
            firstInstallTime = 1_700_000_000_000L
        }
        // The fingerprint is the uppercase hex SHA-256 of the certificate bytes, and the install
        // date comes back in milliseconds as a Double.
        assertEquals(certHex("app signing certificate"), resolved { module.getSigningKeyFingerprint(it) })
        assertEquals(1.7e12, resolved<Double> { module.getAppInstallDate(it) }, 0.0)

        assertEquals(false, resolved { module.isFoldable(it) })
        // The hinge angle sensor feature is what makes the device count as foldable.
        pm.setSystemFeature(PackageManager.FEATURE_SENSOR_HINGE_ANGLE, true)
        assertEquals(true, resolved { module.isFoldable(it) })

        assertEquals(false, resolved { module.isIgnoringBatteryOptimizations(it) })
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        assertEquals(true, resolved { module.isIgnoringBatteryOptimizations(it) })
        // The request opens the system battery-optimisation settings for this package.
        ok { module.requestIgnoreBatteryOptimizations(it) }
        shadowOf(app).nextStartedActivity.let {
            assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, it.action)
            assertEquals("package:${app.packageName}", it.dataString)
        }

        assertEquals(false, resolved { module.isAppReviewAvailable(it) })
        assertEquals("REVIEW_UNAVAILABLE", rejected { module.requestAppReview(it) })
        // Review becomes available only once a package with this name is installed.
        pm.installPackage(PackageInfo().apply { packageName = "com.android.vending" })
        assertEquals(true, resolved { module.isAppReviewAvailable(it) })
        assertEquals(true, resolved { module.requestAppReview(it) })
    }

    @Test
    fun scanResolvesWithWhatTheCameraReads() {
        val promise = TestPromise().also { module.scanQRCode(null, null, it) }
        val started = shadowOf(host).nextStartedActivityForResult
        assertEquals(CaptureActivity::class.java.name, started.intent.component?.className)
        // The camera screen can't run here: the host hands back the scanner's result for a QR code it read.
        val read = CaptureManager.resultIntent(BarcodeResult(Result("otpauth://totp/a?secret=JBSWY3DP", null, null, BarcodeFormat.QR_CODE), null), null)
        module.reactApplicationContext.onActivityResult(host, started.requestCode, Activity.RESULT_OK, read)
        // The promise resolves with the scanned text as read.
        assertEquals("otpauth://totp/a?secret=JBSWY3DP", promise.value)
    }

    @Test
    fun credentialManagerHoldsOneIdentityPerPasskeyUntilRemoved() {
        module.vaultStore.unlockVault(vaultKey)
        // Two items each get a passkey, with credential ids of byte 0 and 1 and the rp ids a.test
        // and b.test.
        listOf("a.test", "b.test").forEachIndexed { i, rp ->
            module.vaultStore.database().createItemWithPasskey("personal", "7a2b3c4d-2222-4b4b-8c8c-00000000000$i", rp, "https://$rp", "bo",
                NewPasskey("p-$i", byteArrayOf(i.toByte()), rp, null, "pub", "priv", null, "Bo"), null)
        }
        assertEquals(true, resolved { module.registerCredentialIdentities(it) })
        // Passkeys are registered as one entry with id "passkeys" whose credentials are a JSON
        // array holding one object per passkey.
        val passkeys = RegistryManager.registered(app.packageName).single { it.id == "passkeys" }
        val ids = JSONArray(String(passkeys.credentials)).let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("rpId") } }
        assertEquals(listOf("a.test", "b.test"), ids.sorted())

        ok { module.removeCredentialIdentities(it) }
        // Removal clears every registry entry of the app, and with the vault locked registering is
        // refused.
        assertTrue(RegistryManager.registered(app.packageName).isEmpty())
        ok { module.clearEncryptionKeyFromMemory(it) }
        assertEquals("VAULT_LOCKED", rejected { module.registerCredentialIdentities(it) })
    }
}
