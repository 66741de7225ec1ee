// Stand-in for androidx.biometric's BiometricPrompt, which Robolectric lacks: the host plays the user (userAnswer).
package androidx.biometric

import androidx.fragment.app.FragmentActivity
import java.util.concurrent.Executor
import javax.crypto.Cipher

class BiometricPrompt(
    private val activity: FragmentActivity,
    private val executor: Executor,
    private val callback: AuthenticationCallback,
) {
    data class PromptInfo(val title: CharSequence = "", val subtitle: CharSequence? = null, val negativeButtonText: CharSequence = "") {
        class Builder {
            private var info = PromptInfo()

            fun setTitle(title: CharSequence) = apply { info = info.copy(title = title) }

            fun setSubtitle(subtitle: CharSequence?) = apply { info = info.copy(subtitle = subtitle) }

            fun setNegativeButtonText(text: CharSequence) = apply { info = info.copy(negativeButtonText = text) }

            fun build() = info
        }
    }

    class CryptoObject(val cipher: Cipher?)

    class AuthenticationResult(val cryptoObject: CryptoObject?)

    abstract class AuthenticationCallback {
        open fun onAuthenticationSucceeded(result: AuthenticationResult) {}

        open fun onAuthenticationError(errorCode: Int, errString: CharSequence) {}
    }

    /**
     * No prompt is shown: userAnswer, read when this is called, decides the outcome. Any answer
     * other than ANSWER_SUCCESS gives ERROR_USER_CANCELED, never the ERROR_NEGATIVE_BUTTON that
     * androidx sends for the negative button. Success hands back the given crypto object
     * unchanged.
     */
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
