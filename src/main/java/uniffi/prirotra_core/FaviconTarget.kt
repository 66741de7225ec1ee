package uniffi.prirotra_core

/**
 * The URL to fetch a favicon from, and the source it was chosen from.
 */
data class FaviconTarget (
    var `url`: kotlin.String, 
    var `source`: kotlin.String
) {
    /**
     * The empty companion lets callers attach extension functions to this type.
     */
    companion object
}
