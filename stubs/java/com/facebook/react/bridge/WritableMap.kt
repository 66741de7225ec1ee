// Stand-in for React Native's WritableMap.
package com.facebook.react.bridge

class WritableMap {
    private val values = LinkedHashMap<String, Any?>()

    fun putBoolean(key: String, value: Boolean) { values[key] = value }

    fun putString(key: String, value: String?) { values[key] = value }

    fun putDouble(key: String, value: Double) { values[key] = value }

    fun putInt(key: String, value: Int) { values[key] = value }

    fun putNull(key: String) { values[key] = null }

    /**
     * Shallow copy: nested maps stay WritableMap objects, unlike React Native, which turns them
     * into HashMaps.
     */
    fun toHashMap(): HashMap<String, Any?> = HashMap(values)

    override fun toString(): String = values.toString()
}
