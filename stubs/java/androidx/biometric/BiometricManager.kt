// Stand-in for androidx.biometric's BiometricManager: the platform's BiometricManager answers.
package androidx.biometric

import android.content.Context

/**
 * Relies on the platform call added in API 30; androidx's own class also answers on older
 * releases.
 */
class BiometricManager private constructor(private val context: Context) {
    object Authenticators {
        const val BIOMETRIC_STRONG = android.hardware.biometrics.BiometricManager.Authenticators.BIOMETRIC_STRONG
    }

    fun canAuthenticate(authenticators: Int): Int =
        context.getSystemService(android.hardware.biometrics.BiometricManager::class.java)?.canAuthenticate(authenticators)
            ?: BIOMETRIC_ERROR_NO_HARDWARE

    companion object {
        const val BIOMETRIC_SUCCESS = android.hardware.biometrics.BiometricManager.BIOMETRIC_SUCCESS
        const val BIOMETRIC_ERROR_NO_HARDWARE = android.hardware.biometrics.BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE

        @JvmStatic
        fun from(context: Context) = BiometricManager(context)
    }
}
