package net.prirotra.app.utils

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Bundle
import android.util.Log
import java.security.MessageDigest

/**
 * SHA-256 fingerprints of the signing certificates of a package (one entry per certificate when key rotation applies).
 *
 * [hasMultipleSigners] is carried along in [toBundle].
 */
data class AppSigners(val history: List<String>, val hasMultipleSigners: Boolean) {

    /** The currently-active fingerprints: the whole history if multi-signed, otherwise the last entry. */
    val current: Set<String> get() = if (hasMultipleSigners) history.toSet() else setOf(history.last())

    /** Serializes for storage as a token's signer binding. */
    fun toBundle(): Bundle = Bundle().apply {
        putStringArrayList(KEY_HISTORY, ArrayList(history))
        putBoolean(KEY_MULTIPLE_SIGNERS, hasMultipleSigners)
    }

    companion object {
        private const val TAG = "AppSigners"
        private const val KEY_HISTORY = "history"
        private const val KEY_MULTIPLE_SIGNERS = "multipleSigners"

        /**
         * Builds the fingerprint record from a package's parsed [SigningInfo], or returns null when no
         * fingerprints are available. Uses [SigningInfo.getSigningCertificateHistory] for a single signer
         * and falls back to [SigningInfo.getApkContentsSigners] when there are multiple signers or no
         * history is available.
         */
        fun from(signingInfo: SigningInfo): AppSigners? {
            val multiple = signingInfo.hasMultipleSigners()
            // Rotation history is read only for a single signer; with multiple signers, or when
            // history is null, the APK contents signers are used.
            val certs = (if (multiple) null else signingInfo.signingCertificateHistory)
                ?: signingInfo.apkContentsSigners
            val history = certs.orEmpty().map { fingerprint(it) }
            // Returning null on no fingerprints keeps the same non-empty rule for `current`.
            return if (history.isEmpty()) null else AppSigners(history, multiple)
        }

        /** Builds the fingerprint record from the locally installed and visible package. */
        @Suppress("DEPRECATION")
        fun installed(context: Context, packageName: String): AppSigners? = try {
            val pm = context.packageManager
            val signingInfo = pm
                .getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                .signingInfo ?: return null
            from(signingInfo)
        } catch (e: PackageManager.NameNotFoundException) {
            // Expected for an app that is not installed or not visible to this one.
            Log.d(TAG, "Package $packageName not visible or not installed")
            null
        }

        /** Rebuilds from a token's signer bundle, or null if absent/empty. */
        fun fromBundle(bundle: Bundle?): AppSigners? {
            // An empty list is treated as absent, so a rebuilt record never has an empty history,
            // which would make `current` throw on `last()`.
            val history = bundle?.getStringArrayList(KEY_HISTORY)?.takeIf { it.isNotEmpty() } ?: return null
            // A bundle without the flag reads as false, meaning single signer.
            return AppSigners(history, bundle.getBoolean(KEY_MULTIPLE_SIGNERS))
        }

        /** SHA-256 fingerprint of a certificate, uppercase hex. */
        private fun fingerprint(cert: Signature): String {
            val hash = MessageDigest.getInstance("SHA-256").digest(cert.toByteArray())
            // "%02X" pads each byte to two digits, so 0x0A gives "0A" and a 32-byte digest gives
            // 64 characters.
            return hash.joinToString("") { "%02X".format(it) }
        }
    }
}
