// Stand-in for React Native's com.facebook.react.bridge.ActivityEventListener: what a module hears
// of the activity results that the host activity forwards.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Intent

interface ActivityEventListener {
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?)
}
