/*
 * Models one SQLite cell as a sealed class, so a `when` over it can cover the null, integer, real,
 * text and blob cases without an else branch.
 */
package uniffi.prirotra_core

/**
 * A single SQLite cell value.
 */
sealed class SqlValue {
    object Null : SqlValue()
    data class Integer(
        val v1: kotlin.Long, 
    ) : SqlValue() {
        companion object
    }
    data class Real(
        val v1: kotlin.Double, 
    ) : SqlValue() {
        companion object
    }
    data class Text(
        val v1: kotlin.String, 
    ) : SqlValue() {
        companion object
    }
    data class Blob(
        val v1: kotlin.ByteArray, 
    ) : SqlValue() {
        companion object
    }
    companion object
}
