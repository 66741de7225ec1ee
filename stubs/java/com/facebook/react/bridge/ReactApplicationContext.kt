// Stand-in for React Native's ReactApplicationContext: the current activity and the activity event listeners.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import java.util.concurrent.CopyOnWriteArrayList

open class ReactApplicationContext(base: Context) : ContextWrapper(base) {
    /**
     * Set directly here; React Native tracks it from the host's lifecycle.
     */
    var currentActivity: Activity? = null

    private val listeners = CopyOnWriteArrayList<ActivityEventListener>()

    fun addActivityEventListener(listener: ActivityEventListener) { listeners.add(listener) }

    fun removeActivityEventListener(listener: ActivityEventListener) { listeners.remove(listener) }

    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) =
        listeners.forEach { it.onActivityResult(activity, requestCode, resultCode, data) }
}
