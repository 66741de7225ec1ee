package net.prirotra.app.utils

import android.content.Context
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

/**
 * Local store of user-trusted apps.
 *
 * Entries are bound to the app's signing certificates, not just its package name: a different
 * APK signed with another key does not match.
 *
 * Persisted as a single JSON array in the PriroTraPrefs SharedPreferences file.
 */
object TrustedAppStore {
    private const val TAG = "PriroTraAutofill"
    private const val PREFS_NAME = "PriroTraPrefs"
    private const val PREF_KEY = "trusted_apps"

    /**
     * A trusted app, bound to the signing certificate fingerprints in [certFingerprints].
     */
    data class TrustedApp(val packageName: String, val certFingerprints: Set<String>, val label: String)

    /**
     * Locks on the object. trust and remove call list while holding the same reentrant lock, so
     * read-modify-write cannot interleave.
     */
    @Synchronized
    fun list(context: Context): List<TrustedApp> {
        val raw = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(PREF_KEY, null)
        if (raw == null) return emptyList()
        return try {
            // Malformed JSON is caught below. Elements that are not objects, or that fail
            // validation, are skipped individually.
            val array = JSONArray(raw)
            (0 until array.length()).mapNotNull { array.optJSONObject(it)?.toTrustedApp() }
        } catch (e: Exception) {
            // An unreadable value is treated as no trusted apps.
            Log.w(TAG, "Trusted apps preference is not readable, ignoring it", e)
            emptyList()
        }
    }

    /** True if [packageName] is trusted for this exact signing certificate. */
    fun isTrusted(context: Context, packageName: String, signers: AppSigners): Boolean = list(context).any { it.packageName == packageName && it.certFingerprints == signers.current }

    /** Persist [packageName] as trusted for [signers], replacing any prior entry. */
    @Synchronized
    fun trust(context: Context, packageName: String, signers: AppSigners, label: String) {
        // Drops any older entry first, so each package has at most one entry and a re-trust
        // replaces its fingerprints.
        val updated = list(context)
            .filterNot { it.packageName == packageName } + TrustedApp(packageName, signers.current, label)
        save(context, updated)
    }

    @Synchronized
    fun remove(context: Context, packageName: String) {
        // Rewrites the list even when the package was not present.
        save(context, list(context).filterNot { it.packageName == packageName })
    }

    /**
     * Trusted apps as a JSON array string `[{"packageName": …, "certFingerprints": […],
     * "label": …}, …]`. Empty array when none are trusted.
     */
    fun listJson(context: Context): String {
        val apps = list(context)
        return JSONArray(apps.map { it.toJson() }).toString()
    }

    /**
     * Not synchronized itself, so it relies on callers holding the lock. apply() writes to disk
     * asynchronously.
     */
    private fun save(context: Context, apps: List<TrustedApp>) {
        val json = JSONArray(apps.map { it.toJson() }).toString()
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(PREF_KEY, json)
            .apply()
    }

    private fun TrustedApp.toJson(): JSONObject = JSONObject()
        .put("packageName", packageName)
        .put("certFingerprints", JSONArray(certFingerprints.toList()))
        .put("label", label)

    private fun JSONObject.toTrustedApp(): TrustedApp? {
        val packageName = optString("packageName")
        val fingerprints = optJSONArray("certFingerprints")?.let { arr ->
            (0 until arr.length()).map { arr.optString(it) }
        } ?: emptyList()
        // One empty fingerprint discards the whole entry. Entries without a package or
        // certificates are dropped, not kept.
        if (packageName.isEmpty() || fingerprints.isEmpty() || fingerprints.any { it.isEmpty() }) return null
        // Duplicate fingerprints collapse in the set, and a missing label falls back to the
        // package name.
        return TrustedApp(packageName, fingerprints.toSet(), optString("label", packageName))
    }
}
