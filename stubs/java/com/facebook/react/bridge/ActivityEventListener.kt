// Stand-in for React Native's ActivityEventListener.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Intent

interface ActivityEventListener {
    /**
     * React Native's listener also declares onNewIntent; this one has only activity results.
     */
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?)
}
