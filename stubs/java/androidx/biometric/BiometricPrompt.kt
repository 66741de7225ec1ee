// Stand-in for androidx.biometric's BiometricPrompt: the device's sensor and its dialog, which
// Robolectric lacks. The host (the start, the tests) plays the user: userAnswer is what the next
// prompt hears, success handing back the prompt's CryptoObject as the device would.
package androidx.biometric

import androidx.fragment.app.FragmentActivity
import java.util.concurrent.Executor
import javax.crypto.Cipher

class BiometricPrompt(
    private val activity: FragmentActivity,
    private val executor: Executor,
    private val callback: AuthenticationCallback,
) {
    class PromptInfo(val title: CharSequence, val negativeButtonText: CharSequence) {
        class Builder {
            private var title: CharSequence = ""
            private var negativeButtonText: CharSequence = ""

            fun setTitle(title: CharSequence) = apply { this.title = title }

            fun setNegativeButtonText(text: CharSequence) = apply { negativeButtonText = text }

            fun build() = PromptInfo(title, negativeButtonText)
        }
    }

    class CryptoObject(val cipher: Cipher?)

    class AuthenticationResult(val cryptoObject: CryptoObject?)

    abstract class AuthenticationCallback {
        open fun onAuthenticationSucceeded(result: AuthenticationResult) {}

        open fun onAuthenticationError(errorCode: Int, errString: CharSequence) {}

        open fun onAuthenticationFailed() {}
    }

    fun authenticate(info: PromptInfo, crypto: CryptoObject) {
        val answer = userAnswer
        executor.execute {
            when {
                activity.isFinishing -> callback.onAuthenticationError(ERROR_CANCELED, "Canceled")
                answer == ANSWER_SUCCESS -> callback.onAuthenticationSucceeded(AuthenticationResult(crypto))
                else -> callback.onAuthenticationError(ERROR_USER_CANCELED, "${info.title}: canceled by the user")
            }
        }
    }

    companion object {
        const val ERROR_CANCELED = 5
        const val ERROR_USER_CANCELED = 10
        const val ERROR_NEGATIVE_BUTTON = 13
        const val ANSWER_SUCCESS = 0
        const val ANSWER_CANCEL = 1

        /** What the user does at the next prompt. */
        @Volatile
        @JvmStatic
        var userAnswer = ANSWER_SUCCESS
    }
}
