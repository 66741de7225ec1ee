package net.prirotra.app.utils

import android.content.Context
import org.robolectric.RuntimeEnvironment
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TrustedAppStoreTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val signers = AppSigners(listOf("AA", "BB"), hasMultipleSigners = false)
    private val rotated = AppSigners(listOf("AA", "CC"), hasMultipleSigners = false)

    @Test
    fun trustRetrustRemoveAndList() {
        TrustedAppStore.trust(context, "com.example.browser", signers, "Browser")
        assertTrue(TrustedAppStore.isTrusted(context, "com.example.browser", signers))
        // Bound to the current signer: another key doesn't match.
        assertFalse(TrustedAppStore.isTrusted(context, "com.example.browser", rotated))

        TrustedAppStore.trust(context, "com.example.browser", rotated, "Browser 2")
        assertEquals(1, TrustedAppStore.list(context).size)
        assertTrue(TrustedAppStore.isTrusted(context, "com.example.browser", rotated))
        assertFalse(TrustedAppStore.isTrusted(context, "com.example.browser", signers))

        TrustedAppStore.trust(context, "com.example.other", signers, "Other")
        val listed = JSONArray(TrustedAppStore.listJson(context))
        assertEquals(2, listed.length())
        assertEquals("Browser 2", listed.getJSONObject(0).getString("label"))

        TrustedAppStore.remove(context, "com.example.browser")
        assertEquals(listOf("com.example.other"), TrustedAppStore.list(context).map { it.packageName })
    }

    @Test
    fun malformedEntriesAreDropped() {
        val prefs = context.getSharedPreferences("PriroTraPrefs", Context.MODE_PRIVATE)
        prefs.edit().putString(
            "trusted_apps",
            """[{"packageName":"ok","certFingerprints":["BB"]},{"packageName":"","certFingerprints":["BB"]},""" +
                """{"packageName":"empty","certFingerprints":["BB",""]},{"packageName":"none"},7]""",
        ).commit()
        val apps = TrustedAppStore.list(context)
        assertEquals(listOf("ok"), apps.map { it.packageName })
        assertEquals("ok", apps[0].label)

        prefs.edit().putString("trusted_apps", "not json").commit()
        assertTrue(TrustedAppStore.list(context).isEmpty())
    }
}
