package net.prirotra.app.credentialprovider

import android.app.Activity
import android.net.Uri
import net.prirotra.app.R
import net.prirotra.app.utils.ErrorScreenView
import net.prirotra.app.utils.TrustedAppPrompt

/**
 * Shared "block" screen shown whenever a request is refused without prompting the user.
 *
 * It only depends on the [Activity] it is given.
 */
object OriginBlockedScreen {
    /**
     * Show the blocked screen for a caller attempting [site].
     * The screen also lists the reason, the caller package and the site for debugging purposes.
     */
    fun show(activity: Activity, packageName: String?, site: String, reason: String, onClose: () -> Unit) {
        // A site without a scheme, such as "example.com", parses with a null host, so the raw site
        // string is shown instead.
        val domain = Uri.parse(site).host ?: site
        // With no caller package there is no app label to name, so the generic unknown-error text
        // becomes the heading.
        val message = packageName?.let {
            activity.getString(R.string.passkey_blocked_message, TrustedAppPrompt.appLabel(activity, it), domain)
        } ?: activity.getString(R.string.unknown_error)

        ErrorScreenView.show(
            activity,
            ErrorScreenView.Content(
                heading = message,
                title = activity.getString(R.string.passkey_blocked_title),
                reason = "Reason: $reason\nApp: ${packageName ?: "unknown"}\nSite: $site",
            ),
            onClose,
        )
    }
}
