// Stand-in for React Native's ReadableArray: an array that comes from JavaScript, over a List.
package com.facebook.react.bridge

open class ReadableArray(protected val values: MutableList<Any?> = ArrayList()) {
    fun size(): Int = values.size

    fun isNull(index: Int): Boolean = values[index] == null

    fun getString(index: Int): String? = values[index] as String?

    fun getDouble(index: Int): Double = (values[index] as Number).toDouble()

    fun getInt(index: Int): Int = (values[index] as Number).toInt()

    fun getBoolean(index: Int): Boolean = values[index] as Boolean

    fun toArrayList(): ArrayList<Any?> = ArrayList(values)

    override fun toString(): String = values.toString()

    companion object {
        /** An array as JavaScript would hand it over. */
        @JvmStatic
        fun of(vararg values: Any?): ReadableArray = ReadableArray(values.toMutableList())
    }
}
