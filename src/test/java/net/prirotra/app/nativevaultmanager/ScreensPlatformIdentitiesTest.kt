package net.prirotra.app.nativevaultmanager

import android.app.Activity
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.credentials.registry.provider.RegistryManager
import com.facebook.react.bridge.ReadableArray
import com.journeyapps.barcodescanner.CaptureActivity
import java.security.MessageDigest
import java.time.Duration
import java.util.Base64
import net.prirotra.app.R
import net.prirotra.app.passwordunlock.PasswordUnlockActivity
import net.prirotra.app.pinunlock.PinUnlockActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uniffi.prirotra_core.NewPasskey
import uniffi.prirotra_core.argon2DeriveKey

/** Jobs 14, 15 and 17 through the module, the host starting the screens it asks for as Android would. */
@RunWith(RobolectricTestRunner::class)
class ScreensPlatformIdentitiesTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var module: NativeVaultManager
    private lateinit var host: Activity
    private val vaultKey = ByteArray(32) { it.toByte() }

    @Before
    fun setUp() {
        module = BridgeHost.freshModule()
        host = Robolectric.buildActivity(Activity::class.java).setup().get()
        module.reactApplicationContext.currentActivity = host
    }

    private fun settle(until: () -> Boolean) {
        repeat(2000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (until()) return
            Thread.sleep(5)
        }
        fail("no answer")
    }

    /** Android's part: starts the screen the module asked for, lets [user] act on it and hands its result back. */
    private fun <T : Activity> screen(cls: Class<T>, user: (T) -> Unit = {}) {
        val started = shadowOf(host).nextStartedActivityForResult
        assertEquals(cls.name, started.intent.component?.className)
        val activity = Robolectric.buildActivity(cls, started.intent).setup().get()
        user(activity)
        settle { activity.isFinishing }
        module.reactApplicationContext.onActivityResult(host, started.requestCode, shadowOf(activity).resultCode, shadowOf(activity).resultIntent)
    }

    private fun enter(activity: Activity, pin: String) = pin.forEach {
        activity.findViewById<View>(listOf(R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5, R.id.btn6, R.id.btn7, R.id.btn8, R.id.btn9)[it - '0']).performClick()
    }

    private fun errorText(activity: Activity) = activity.findViewById<TextView>(R.id.errorTextView).text.toString()

    private fun typePassword(activity: Activity, password: String) {
        activity.findViewById<EditText>(R.id.passwordEditText).setText(password)
        activity.findViewById<View>(R.id.unlockButton).performClick()
        settle { activity.isFinishing || activity.findViewById<View>(R.id.unlockButton).isEnabled }
    }

    @Test
    fun pinSetUpUnlocksTheVaultAndTheLastWrongPinLocksIt() {
        module.vaultStore.unlockVault(vaultKey)
        val setUp = TestPromise().also { module.showPinSetup(it) }
        screen(PinUnlockActivity::class.java) { enter(it, "246810"); enter(it, "246810") }
        assertEquals(true, setUp.value)
        assertEquals(true, resolved { module.isPinEnabled(it) })

        resolved<Any?> { module.clearEncryptionKeyFromMemory(it) }
        val unlocked = TestPromise().also { module.showPinUnlock(it) }
        screen(PinUnlockActivity::class.java) { enter(it, "246810") }
        assertEquals(true, unlocked.value)
        assertArrayEquals(vaultKey, module.vaultStore.vaultKey)
        assertEquals(true, resolved { module.isVaultUnlocked(it) })

        val locked = TestPromise().also { module.showPinUnlock(it) }
        screen(PinUnlockActivity::class.java) {
            enter(it, "111111")
            assertEquals("Incorrect PIN. 4 attempts remaining.", errorText(it))
            repeat(3) { _ -> enter(it, "111111") }
            assertEquals("Incorrect PIN. 1 attempts remaining.", errorText(it))
            enter(it, "246810".reversed())
        }
        assertEquals("PIN_LOCKED", locked.code)
        assertEquals(false, resolved { module.isPinEnabled(it) })
        // Even the right PIN no longer unlocks; removing the PIN disables it for good.
        val again = TestPromise().also { module.showPinUnlock(it) }
        screen(PinUnlockActivity::class.java)
        assertEquals("PIN_LOCKED", again.code)
        resolved<Any?> { module.removeAndDisablePin(it) }
        val none = TestPromise().also { module.showPinUnlock(it) }
        screen(PinUnlockActivity::class.java)
        assertEquals("PIN_NOT_ENABLED", none.code)
    }

    @Test
    fun passwordScreenUnlocksWithTheRightPasswordAndRefusesAWrongOne() {
        val salt = "0123456789abcdef".toByteArray()
        val settings = """{"iterations":1,"memorySize":1024,"parallelism":1}"""
        val unlockKey = argon2DeriveKey("correct horse", salt, JSONObject(settings).put("type", "Argon2id").toString())
        val jwk = JSONObject().put("kty", "oct").put("k", Base64.getUrlEncoder().withoutPadding().encodeToString(unlockKey))
        resolved<Any?> { module.openSessionWithUnlockKey(jwk.toString(), false, it) }
        val params = JSONObject().put("salt", Base64.getEncoder().encodeToString(salt)).put("encryptionType", "Argon2id").put("encryptionSettings", settings)
        resolved<Any?> { module.storeUnlockKeyDerivationParams(params.toString(), it) }
        resolved<Any?> { module.clearEncryptionKeyFromMemory(it) }

        val unlocked = TestPromise().also { module.showPasswordUnlock(null, null, null, it) }
        screen(PasswordUnlockActivity::class.java) {
            assertEquals(app.getString(R.string.password_unlock_title), it.findViewById<TextView>(R.id.titleTextView).text.toString())
            typePassword(it, "wrong horse")
            assertEquals("Incorrect password.", errorText(it))
            typePassword(it, "correct horse")
        }
        assertEquals(true, unlocked.value)
        assertEquals(true, resolved { module.isVaultUnlocked(it) })

        // ForKey hands the unlock key back; a user who leaves cancels.
        val forKey = TestPromise().also { module.showPasswordUnlockForKey("Confirm", null, null, it) }
        screen(PasswordUnlockActivity::class.java) {
            assertEquals("Confirm", it.findViewById<TextView>(R.id.titleTextView).text.toString())
            typePassword(it, "correct horse")
        }
        assertEquals(Base64.getEncoder().encodeToString(unlockKey), forKey.value)
        val left = TestPromise().also { module.showPasswordUnlockForKey(null, null, null, it) }
        screen(PasswordUnlockActivity::class.java) { it.findViewById<View>(R.id.cancelButton).performClick() }
        assertEquals("USER_CANCELED", left.code)

        module.reactApplicationContext.currentActivity = null
        assertEquals("NO_ACTIVITY", rejected { module.showPinUnlock(it) })
    }

    @Test
    fun clipboardHoldsTheTextUntilItsTimeIsUp() {
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        resolved<Any?> { module.copyToClipboardWithExpiration("s3cret", 1.5, true, it) }
        assertEquals("s3cret", clipboard.primaryClip!!.getItemAt(0).text)
        assertTrue(clipboard.primaryClipDescription!!.extras.getBoolean(ClipDescription.EXTRA_IS_SENSITIVE))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400))
        assertEquals("s3cret", clipboard.primaryClip!!.getItemAt(0).text)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertTrue(clipboard.primaryClip?.getItemAt(0)?.text.isNullOrEmpty())

        // Plain copies aren't marked; what was copied since stays.
        resolved<Any?> { module.copyToClipboardWithExpiration("code", 1.0, false, it) }
        assertNull(clipboard.primaryClipDescription!!.extras)
        resolved<Any?> { module.copyToClipboardWithExpiration("other", 0.0, false, it) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals("other", clipboard.primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun platformCallsAnswerFromTheDevice() {
        val pm = shadowOf(app.packageManager)
        val cert = "app signing certificate".toByteArray()
        pm.getInternalMutablePackageInfo(app.packageName).apply {
            signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(cert))) }
            firstInstallTime = 1_700_000_000_000L
        }
        val sha = MessageDigest.getInstance("SHA-256").digest(cert).joinToString("") { "%02X".format(it) }
        assertEquals(sha, resolved { module.getSigningKeyFingerprint(it) })
        assertEquals(1.7e12, resolved<Double> { module.getAppInstallDate(it) }, 0.0)

        assertEquals(false, resolved { module.isFoldable(it) })
        pm.setSystemFeature(PackageManager.FEATURE_SENSOR_HINGE_ANGLE, true)
        assertEquals(true, resolved { module.isFoldable(it) })

        assertEquals(false, resolved { module.isIgnoringBatteryOptimizations(it) })
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        assertEquals(true, resolved { module.isIgnoringBatteryOptimizations(it) })
        resolved<Any?> { module.requestIgnoreBatteryOptimizations(it) }
        shadowOf(app).nextStartedActivity.let {
            assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, it.action)
            assertEquals("package:${app.packageName}", it.dataString)
        }

        // Review: only with the Play Store installed, which then gets the app's page.
        assertEquals(false, resolved { module.isAppReviewAvailable(it) })
        assertEquals("REVIEW_UNAVAILABLE", rejected { module.requestAppReview(it) })
        pm.installPackage(PackageInfo().apply { packageName = "com.android.vending" })
        assertEquals(true, resolved { module.isAppReviewAvailable(it) })
        assertEquals(true, resolved { module.requestAppReview(it) })
        assertEquals("com.android.vending", shadowOf(host).nextStartedActivity.`package`)
    }

    @Test
    fun scanResolvesWithWhatTheCameraReads() {
        CaptureActivity.inFrontOfCamera = "QR_CODE" to "otpauth://totp/a?secret=JBSWY3DP"
        try {
            val scanned = TestPromise().also { module.scanQRCode(null, null, it) }
            screen(CaptureActivity::class.java)
            assertEquals("otpauth://totp/a?secret=JBSWY3DP", scanned.value)
            val other = TestPromise().also { module.scanQRCode(ReadableArray.of("EAN_13"), "Scan", it) }
            screen(CaptureActivity::class.java)
            assertEquals("USER_CANCELED", other.code)
        } finally {
            CaptureActivity.inFrontOfCamera = null
        }
    }

    @Test
    fun credentialManagerHoldsOneIdentityPerPasskeyUntilRemoved() {
        module.vaultStore.unlockVault(vaultKey)
        listOf("a.test", "b.test").forEachIndexed { i, rp ->
            module.vaultStore.database().createItemWithPasskey("personal", "7a2b3c4d-2222-4b4b-8c8c-00000000000$i", rp, "https://$rp", "bo",
                NewPasskey("p-$i", byteArrayOf(i.toByte()), rp, null, "pub", "priv", null, "Bo"), null)
        }
        val registered = TestPromise().also { module.registerCredentialIdentities(it) }
        settle { registered.done }
        assertEquals(true, registered.value)
        val passkeys = RegistryManager.registered(app.packageName).single { it.id == "passkeys" }
        val ids = JSONArray(String(passkeys.credentials)).let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("rpId") } }
        assertEquals(listOf("a.test", "b.test"), ids.sorted())

        val removed = TestPromise().also { module.removeCredentialIdentities(it) }
        settle { removed.done }
        assertTrue(RegistryManager.registered(app.packageName).isEmpty())
        resolved<Any?> { module.clearVault(it) }
        assertEquals("VAULT_LOCKED", rejected { module.registerCredentialIdentities(it) })
    }
}
