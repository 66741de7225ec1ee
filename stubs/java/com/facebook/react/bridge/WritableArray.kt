// Stand-in for React Native's WritableArray.
package com.facebook.react.bridge

class WritableArray : ReadableArray() {
    fun pushString(value: String?) { values.add(value) }

    fun pushMap(value: WritableMap?) { values.add(value) }
}
