package net.prirotra.app.utils

import android.app.Activity
import android.graphics.drawable.Drawable
import android.view.View

// SKELETON (issue 5 fills it).
object ErrorScreenView {
    data class Action(val label: String, val onClick: () -> Unit)

    data class AppCard(val label: String, val packageName: String, val icon: Drawable) {
        fun bindTo(view: View): Unit = TODO("issue 5")
    }

    data class Content(
        val heading: String? = null,
        val message: CharSequence? = null,
        val title: String,
        val reason: String? = null,
        val action: Action? = null,
        val appCard: AppCard? = null,
    )

    fun show(activity: Activity, content: Content, onClose: () -> Unit): Unit = TODO("issue 5")

    fun showLoading(activity: Activity): Unit = TODO("issue 5")
}
