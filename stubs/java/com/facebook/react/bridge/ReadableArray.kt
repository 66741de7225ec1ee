// Stand-in for React Native's ReadableArray, over a List.
package com.facebook.react.bridge

/**
 * Holds only size and toArrayList, without React Native's typed getters.
 */
open class ReadableArray(protected val values: MutableList<Any?> = ArrayList()) {
    fun size(): Int = values.size

    fun toArrayList(): ArrayList<Any?> = ArrayList(values)

    override fun toString(): String = values.toString()

    companion object {
        @JvmStatic
        fun of(vararg values: Any?): ReadableArray = ReadableArray(values.toMutableList())
    }
}
