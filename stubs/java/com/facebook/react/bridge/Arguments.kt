// Stand-in for React Native's Arguments.
package com.facebook.react.bridge

object Arguments {
    @JvmStatic
    fun createMap(): WritableMap = WritableMap()

    @JvmStatic
    fun createArray(): WritableArray = WritableArray()
}
