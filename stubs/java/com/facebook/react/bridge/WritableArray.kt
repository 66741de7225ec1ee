// Stand-in for React Native's WritableArray: an array that goes back to JavaScript.
package com.facebook.react.bridge

class WritableArray : ReadableArray() {
    fun pushString(value: String?) { values.add(value) }

    fun pushMap(value: WritableMap?) { values.add(value) }

    fun pushDouble(value: Double) { values.add(value) }

    fun pushBoolean(value: Boolean) { values.add(value) }
}
