// Stand-in for React Native's ReactApplicationContext: the application context with the
// activity that React Native currently shows.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

open class ReactApplicationContext(base: Context) : ContextWrapper(base) {
    var currentActivity: Activity? = null
}
