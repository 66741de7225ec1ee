package net.prirotra.app.utils

/**
 * App metadata constants used across the PriroTra app.
 */
object AppInfo {
    /**
     * Minimum required server version for this app.
     */
    const val MIN_SERVER_VERSION = "0.31.0-alpha"

    /**
     * Default API URL.
     */
    const val DEFAULT_API_URL = "https://app.prirotra.com/api"

    /**
     * Default Client URL.
     */
    const val DEFAULT_CLIENT_URL = "https://app.prirotra.com"
}
