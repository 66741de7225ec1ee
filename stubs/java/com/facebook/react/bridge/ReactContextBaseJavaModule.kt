// Stand-in for React Native's ReactContextBaseJavaModule: a native module that keeps its context.
package com.facebook.react.bridge

import android.app.Activity

abstract class ReactContextBaseJavaModule(private val reactContext: ReactApplicationContext) : NativeModule {
    val reactApplicationContext: ReactApplicationContext get() = reactContext

    val currentActivity: Activity? get() = reactContext.currentActivity
}
