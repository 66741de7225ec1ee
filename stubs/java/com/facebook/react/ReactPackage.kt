// Stand-in for React Native's ReactPackage.
package com.facebook.react

import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

interface ReactPackage {
    /**
     * Declares no createViewManagers, which React Native's ReactPackage also has.
     */
    fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>
}
