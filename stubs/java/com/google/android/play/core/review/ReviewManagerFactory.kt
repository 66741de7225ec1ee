// Stand-in for Play's in-app review: granted where the Play Store is installed, launched as an intent for it.
package com.google.android.play.core.review

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import com.google.android.gms.tasks.Task

object ReviewManagerFactory {
    private const val PLAY_STORE = "com.android.vending"

    @JvmStatic
    fun create(context: Context): ReviewManager = object : ReviewManager {
        override fun requestReviewFlow(): Task<ReviewInfo> = try {
            context.packageManager.getPackageInfo(PLAY_STORE, 0)
            Task(ReviewInfo(context.packageName), null)
        } catch (e: PackageManager.NameNotFoundException) {
            Task(null, Exception("The Play Store is not installed", e))
        }

        // Leaves the app for the store listing and completes at once; Play's real flow shows an
        // in-app card.
        override fun launchReviewFlow(activity: Activity, reviewInfo: ReviewInfo): Task<Void?> {
            activity.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${reviewInfo.packageName}")).setPackage(PLAY_STORE),
            )
            return Task(null, null)
        }
    }
}
