// Stand-in for React Native's ReactApplicationContext: the application context with the
// activity that React Native currently shows, and the activity event listeners of its modules, to
// which the host activity forwards its activity results (onActivityResult).
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import java.util.concurrent.CopyOnWriteArrayList

open class ReactApplicationContext(base: Context) : ContextWrapper(base) {
    var currentActivity: Activity? = null

    private val activityEventListeners = CopyOnWriteArrayList<ActivityEventListener>()

    fun addActivityEventListener(listener: ActivityEventListener) {
        activityEventListeners.add(listener)
    }

    fun removeActivityEventListener(listener: ActivityEventListener) {
        activityEventListeners.remove(listener)
    }

    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        activityEventListeners.forEach { it.onActivityResult(activity, requestCode, resultCode, data) }
    }
}
