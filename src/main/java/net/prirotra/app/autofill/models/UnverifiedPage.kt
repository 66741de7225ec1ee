package net.prirotra.app.autofill.models

import android.content.Intent
import android.os.Bundle
import net.prirotra.app.utils.AppSigners

/**
 * A page/domain on a record that does not verify, waiting for the user's decision.
 *
 * [signers] is the signer set of the page's app. It travels on the launch intent (via
 * [putInto]/[from]) instead of being re-read from the package. It may be null.
 */
data class UnverifiedPage(
    val packageName: String,
    val site: String,
    val isBrowser: Boolean,
    val signers: AppSigners?,
) {
    /** The site itself for a browser, [appInfo] otherwise. */
    fun openAppTarget(appInfo: String?): String? = if (isBrowser) site else appInfo

    /** Writes the page onto the autofill-flow launch intent. */
    fun putInto(intent: Intent) {
        val bundle = Bundle()
        bundle.putString(KEY_PACKAGE_NAME, packageName)
        bundle.putString(KEY_SITE, site)
        bundle.putBoolean(KEY_IS_BROWSER, isBrowser)
        // Null signers are stored as a null bundle, which is handed to AppSigners.fromBundle as
        // null on read.
        bundle.putBundle(KEY_SIGNERS, signers?.toBundle())
        intent.putExtra(EXTRA_PAGE, bundle)
    }

    companion object {
        private const val EXTRA_PAGE = "net.prirotra.app.autofill.EXTRA_UNVERIFIED_PAGE"
        private const val KEY_PACKAGE_NAME = "packageName"
        private const val KEY_SITE = "site"
        private const val KEY_IS_BROWSER = "isBrowser"
        private const val KEY_SIGNERS = "signers"

        /** Reads the page a flow launched with; null when absent or its package name or site is empty. */
        fun from(intent: Intent): UnverifiedPage? {
            // All fields sit in one nested bundle under a single extra, so their short keys cannot
            // clash with other extras on the same intent.
            val bundle = intent.getBundleExtra(EXTRA_PAGE) ?: return null
            val packageName = bundle.getString(KEY_PACKAGE_NAME)
            val site = bundle.getString(KEY_SITE)
            // A page written with an empty package name or site reads back as null rather than as
            // a page, so callers see it the same as no page at all.
            if (packageName.isNullOrEmpty() || site.isNullOrEmpty()) return null
            return UnverifiedPage(
                packageName = packageName,
                site = site,
                isBrowser = bundle.getBoolean(KEY_IS_BROWSER),
                signers = AppSigners.fromBundle(bundle.getBundle(KEY_SIGNERS)),
            )
        }
    }
}
