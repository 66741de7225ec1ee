// Stand-in for React Native's NativeModule: what a ReactPackage hands to React Native.
package com.facebook.react.bridge

interface NativeModule {
    fun getName(): String
}
