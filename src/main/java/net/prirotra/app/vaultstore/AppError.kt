package net.prirotra.app.vaultstore

/**
 * An error the app reports to its callers, with a stable [code] that JS and the screens branch
 * on.
 */
class AppError(
    val code: String,
    override val message: String,
    val isAuthenticationError: Boolean = false,
    val isVersionError: Boolean = false,
    val isNetworkError: Boolean = false,
    cause: Throwable? = null,
) : Exception(message, cause)
