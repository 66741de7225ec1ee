// Stand-in for React Native's WritableMap: a map that goes back to JavaScript, kept in a LinkedHashMap.
package com.facebook.react.bridge

class WritableMap {
    private val values = LinkedHashMap<String, Any?>()

    fun putBoolean(key: String, value: Boolean) { values[key] = value }

    fun putString(key: String, value: String?) { values[key] = value }

    fun putDouble(key: String, value: Double) { values[key] = value }

    fun putInt(key: String, value: Int) { values[key] = value }

    fun putNull(key: String) { values[key] = null }

    fun putMap(key: String, value: WritableMap?) { values[key] = value }

    fun putArray(key: String, value: WritableArray?) { values[key] = value }

    fun toHashMap(): HashMap<String, Any?> = HashMap(values)

    override fun toString(): String = values.toString()
}
