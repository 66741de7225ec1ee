package net.prirotra.app.utils

import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.net.Uri
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import net.prirotra.app.R
import net.prirotra.app.credentialprovider.OriginVerifier

/**
 * Shared end-user prompt for trusting an unrecognized app.
 *
 * Shows the requesting site, the app's icon and package name alongside a single
 * trust action, persisting the caller's signers on confirm.
 */
object TrustedAppPrompt {
    private const val TAG = "TrustedAppPrompt"

    /** Human-readable name of the app, falling back to its package name. */
    fun appLabel(context: Context, packageName: String): String {
        val pm = context.packageManager
        return try {
            // Any failure, for example the package not being installed, falls back to the raw
            // package name.
            pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString()
        } catch (e: Throwable) {
            packageName
        }
    }

    /** The app's icon, falling back to the platform default activity icon. */
    fun appIcon(context: Context, packageName: String): Drawable {
        val pm = context.packageManager
        // Fetched before the try so the catch branch always has an icon to return.
        val fallback = pm.getDefaultActivityIcon()
        return try {
            pm.getApplicationIcon(packageName)
        } catch (e: Throwable) {
            fallback
        }
    }

    /** Label for the single trust action, naming the app. */
    fun actionLabel(context: Context, packageName: String): String = context.getString(
        R.string.autofill_trust_app,
        appLabel(context, packageName),
    )

    /** Caption naming the requesting site. The host is bolded so it stands out. */
    fun message(context: Context, site: String): CharSequence {
        val host = Uri.parse(site).host ?: site
        val styled = SpannableString(host).apply {
            setSpan(StyleSpan(Typeface.BOLD), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        val template = context.getString(R.string.autofill_trust_app_message)
        // Custom format() instead of getString(id, args), which returns a plain String and would
        // drop the bold span on the host.
        return format(template, styled)
    }

    /** Info card describing the same app as [appLabel]/[appIcon], for the trust screen. */
    fun appCard(context: Context, packageName: String): ErrorScreenView.AppCard = ErrorScreenView.AppCard(
        appLabel(context, packageName),
        packageName,
        appIcon(context, packageName),
    )

    /**
     * The app-info card as a self-contained view, for embedding inside the trust dialog
     * under its message. Uses the "app_card" layout.
     */
    fun appCardView(context: Context, packageName: String): View {
        val gap = context.resources.getDimensionPixelSize(R.dimen.dialog_content_padding)
        // Half the gap on top and none at the bottom, so the card sits close under the message.
        val container = FrameLayout(context).apply { setPadding(gap, gap / 2, gap, 0) }
        val card = appCard(context, packageName)
        // With attachToRoot true, inflate returns the container rather than the card's root, so
        // binding goes through the container.
        val view = LayoutInflater.from(context).inflate(R.layout.app_card, container, true)
        card.bindTo(view)
        return container
    }

    /** Persist [signers] for [packageName], bound to its signing certificate. */
    fun trust(context: Context, packageName: String, signers: AppSigners) {
        // The label is captured when trust is granted and is not refreshed later.
        TrustedAppStore.trust(context, packageName, signers, appLabel(context, packageName))
        Log.i(TAG, "User trusted $packageName")
    }

    /**
     * Show the trust confirmation on the activity's error screen. The single action trusts
     * the app, switches to the loading state and calls [onTrusted]; [onClose] is called when
     * the screen is closed.
     */
    fun showOnErrorScreen(
        activity: Activity,
        caller: OriginVerifier.OriginResult.UntrustedApp,
        site: String,
        onClose: () -> Unit,
        onTrusted: () -> Unit,
    ) {
        val action = ErrorScreenView.Action(actionLabel(activity, caller.packageName)) {
            // Trust is saved before onTrusted runs. apply() updates the in-memory preferences at
            // once, so any lookup onTrusted makes already finds the entry.
            trust(activity, caller.packageName, caller.signers)
            // Swap the action button for the in-screen loading state.
            ErrorScreenView.showLoading(activity)
            onTrusted()
        }
        val content = ErrorScreenView.Content(
            message = message(activity, site),
            title = activity.getString(R.string.autofill_trust_app_title),
            action = action,
            appCard = appCard(activity, caller.packageName),
        )
        ErrorScreenView.show(activity, content, onClose)
    }

    // Android string placeholders: numbered (%1$s) plus %%.
    private val PLACEHOLDER = Regex("%(\\d+)\\${'$'}s|%%")

    /**
     * Substitute [args] into an Android string template, expanding `%1$s` (1-based)
     * and `%%`. Placeholders without a matching argument are kept as they are.
     */
    private fun format(template: String, vararg args: CharSequence): CharSequence {
        val out = SpannableStringBuilder()
        var end = 0
        for (match in PLACEHOLDER.findAll(template)) {
            out.append(template, end, match.range.first)
            // Group 1 is empty only for "%%". %2$s with one argument, or %0$s (index -1), has no
            // argument and is kept as written.
            val n = match.groupValues[1]
            out.append(
                when {
                    n.isEmpty() -> "%"
                    else -> args.getOrNull(n.toInt() - 1) ?: match.value
                },
            )
            // range.last is inclusive, so copying resumes just after the placeholder. "Trust %1$s?
            // 100%%" with "example.com" gives "Trust example.com? 100%".
            end = match.range.last + 1
        }
        // Copies the text after the last placeholder, or the whole template when none match.
        out.append(template, end, template.length)
        return out
    }
}
