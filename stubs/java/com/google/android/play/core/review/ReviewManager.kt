// Stand-in for Play's in-app review ReviewManager.
package com.google.android.play.core.review

import android.app.Activity
import com.google.android.gms.tasks.Task

interface ReviewManager {
    fun requestReviewFlow(): Task<ReviewInfo>

    fun launchReviewFlow(activity: Activity, reviewInfo: ReviewInfo): Task<Void?>
}
