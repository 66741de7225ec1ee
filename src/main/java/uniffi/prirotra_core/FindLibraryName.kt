package uniffi.prirotra_core

/**
 * The name JNA looks up (libprirotra_core.so on Linux and Android). A system property
 * uniffi.component.<componentName>.libraryOverride replaces it, e.g. with a full path.
 */
internal fun findLibraryName(componentName: String): String {
    val libOverride = System.getProperty("uniffi.component.$componentName.libraryOverride")
    if (libOverride != null) {
        return libOverride
    }
    return "prirotra_core"
}
