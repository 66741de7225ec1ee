/*
 * Builds an activity's error screen from one Content value: show inflates the layout, fills or
 * hides each part by whether its field is null, and wires the details toggle, copy, action and
 * close buttons. showLoading then swaps the action button for the spinner on that same layout, so
 * it needs show to have run first on that activity.
 */
package net.prirotra.app.utils

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import net.prirotra.app.R

/**
 * Full-screen error state of an activity (layout "activity_loading"): a heading or message, the
 * reason behind a details toggle, an optional app card and action, and a close button.
 */
object ErrorScreenView {
    /**
     * Shown as the action button; onClick runs on every tap of that button.
     */
    data class Action(val label: String, val onClick: () -> Unit)

    data class AppCard(val label: String, val packageName: String, val icon: Drawable) {
        /** Fills the "app_card" views found under [view]. */
        fun bindTo(view: View) {
            view.requireViewById<ImageView>(R.id.appCardIcon).setImageDrawable(icon)
            view.requireViewById<TextView>(R.id.appCardLabel).text = label
            view.requireViewById<TextView>(R.id.appCardPackage).text = packageName
        }
    }

    /**
     * Only title is required; each null field hides its view, and a null reason also hides the
     * details toggle.
     */
    data class Content(
        val heading: String? = null,
        val message: CharSequence? = null,
        val title: String,
        val reason: String? = null,
        val action: Action? = null,
        val appCard: AppCard? = null,
    )

    /** Replaces the activity's content with the error screen for [content]. */
    fun show(activity: Activity, content: Content, onClose: () -> Unit) {
        /**
         * Inflating the layout again discards any earlier error screen and its click listeners
         * before the new content is filled in.
         */
        activity.setContentView(R.layout.activity_loading)
        activity.requireViewById<View>(R.id.loadingIndicator).visibility = View.GONE
        activity.requireViewById<TextView>(R.id.errorTitle).text = content.title
        setTextOrHide(activity, R.id.errorText, content.heading)
        setTextOrHide(activity, R.id.errorMessage, content.message)

        val card = activity.requireViewById<View>(R.id.errorAppCard)
        card.visibility = if (content.appCard == null) View.GONE else View.VISIBLE
        content.appCard?.bindTo(card)

        val toggle = activity.requireViewById<Button>(R.id.errorDetailsToggle)
        val details = activity.requireViewById<View>(R.id.errorDetailsContainer)
        /**
         * Details start collapsed on every show; with a null reason the toggle is hidden, so the
         * collapsed details can't be opened.
         */
        toggle.visibility = if (content.reason == null) View.GONE else View.VISIBLE
        details.visibility = View.GONE
        activity.requireViewById<TextView>(R.id.errorDetailsText).text = content.reason
        toggle.setText(R.string.common_show_details)
        toggle.setOnClickListener {
            // Reads the current visibility instead of keeping a flag, so each tap flips it: GONE
            // becomes VISIBLE with the hide label, and back.
            val open = details.visibility != View.VISIBLE
            details.visibility = if (open) View.VISIBLE else View.GONE
            toggle.setText(if (open) R.string.common_hide_details else R.string.common_show_details)
        }
        activity.requireViewById<View>(R.id.errorDetailsCopyButton).setOnClickListener {
            val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // The clip's label is the title and its text is the reason, which is null when no
            // reason was given.
            clipboard.setPrimaryClip(ClipData.newPlainText(content.title, content.reason))
        }

        val action = activity.requireViewById<Button>(R.id.errorActionButton)
        action.visibility = if (content.action == null) View.GONE else View.VISIBLE
        action.text = content.action?.label
        /**
         * The safe call makes a tap do nothing when there is no action, besides the button being
         * hidden.
         */
        action.setOnClickListener { content.action?.onClick?.invoke() }
        activity.requireViewById<View>(R.id.closeButton).setOnClickListener { onClose() }
    }

    /** Swaps the error screen's action button for the loading indicator. */
    fun showLoading(activity: Activity) {
        activity.requireViewById<View>(R.id.errorActionButton).visibility = View.GONE
        activity.requireViewById<View>(R.id.loadingIndicator).visibility = View.VISIBLE
    }

    /**
     * Only null hides the view; an empty string still leaves it visible.
     */
    private fun setTextOrHide(activity: Activity, id: Int, value: CharSequence?) {
        val view = activity.requireViewById<TextView>(id)
        view.text = value
        view.visibility = if (value == null) View.GONE else View.VISIBLE
    }
}
