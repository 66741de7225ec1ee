package uniffi.prirotra_core

/**
 * Result set with column names and rows of values.
 */
data class SqlResult (
    var columns: List<kotlin.String>, 
    var rows: List<List<SqlValue>>
) {
    /**
     * The empty companion lets callers attach extension functions to the result type.
     */
    companion object
}
