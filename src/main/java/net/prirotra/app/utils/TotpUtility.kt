package net.prirotra.app.utils

import uniffi.prirotra_core.generateTotpCode

/**
 * Utilities for generating TOTP codes from shared secrets.
 */
object TotpUtility {
    private const val DEFAULT_ALGORITHM = "SHA1"
    private const val DEFAULT_PERIOD = 30
    private const val DEFAULT_DIGITS = 6

    /**
     * Generate a TOTP code from a shared secret at a specific time.
     * @param secret The shared secret/seed
     * @param timeSeconds The time in seconds (default: current time)
     * @param period The period in seconds (default: 30)
     * @param digits The number of digits in the code (default: 6)
     * @param algorithm The algorithm to use (default: SHA1)
     * @return The TOTP code
     */
    fun generateTotpCode(
        secret: String,
        timeSeconds: Long = System.currentTimeMillis() / 1000L,
        period: Int = DEFAULT_PERIOD,
        digits: Int = DEFAULT_DIGITS,
        algorithm: String = DEFAULT_ALGORITHM,
    ): String {
        // Argument order here is algorithm, digits, period. Negative values clamp to 0 before
        // toUInt(), because -1 would otherwise wrap to 4294967295.
        return generateTotpCode(secret, timeSeconds, algorithm, digits.coerceAtLeast(0).toUInt(), period.coerceAtLeast(0).toUInt())
    }
}
