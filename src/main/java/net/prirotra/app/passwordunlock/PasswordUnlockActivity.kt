/*
 * Asks for the master password, derives the unlock key with Argon2 on a worker thread and opens
 * the key chain stored on the device. In normal mode it then opens the session and the VaultStore
 * with the vault encryption key. In return-key mode it opens neither and only proves the password.
 * On success, both modes return RESULT_OK with the base64 unlock key. A rejected password counts
 * toward MAX_ATTEMPTS, and any other error finishes at once through the shared finishWithError.
 */
package net.prirotra.app.passwordunlock

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import net.prirotra.app.R
import net.prirotra.app.nativevaultmanager.NativeVaultManager
import net.prirotra.app.nativevaultmanager.VaultKeyStorage
import net.prirotra.app.nativevaultmanager.b64
import net.prirotra.app.pinunlock.PinUnlockActivity.Companion.finishWithError
import net.prirotra.app.rustcore.JnaInitializer
import net.prirotra.app.vaultstore.AppError
import net.prirotra.app.vaultstore.VaultStore
import org.json.JSONObject
import uniffi.prirotra_core.KeyChainException

/** Unlocks with the master password, or with [EXTRA_RETURN_KEY] hands back its unlock key; fails as PinUnlockActivity. */
class PasswordUnlockActivity : Activity() {
	companion object {
		const val EXTRA_TITLE = "net.prirotra.app.passwordunlock.EXTRA_TITLE"
		const val EXTRA_SUBTITLE = "net.prirotra.app.passwordunlock.EXTRA_SUBTITLE"
		const val EXTRA_DESCRIPTION = "net.prirotra.app.passwordunlock.EXTRA_DESCRIPTION"
		const val EXTRA_RETURN_KEY = "net.prirotra.app.passwordunlock.EXTRA_RETURN_KEY"
		/**
		 * The result extra, unlike the request extras, has no package prefix.
		 */
		const val EXTRA_UNLOCK_KEY = "unlockKey"
		const val MAX_ATTEMPTS = 5

		/**
		 * Once this many attempts or fewer remain, the message shows the count instead of the
		 * plain "incorrect" text.
		 */
		private const val WARN_AT_REMAINING = 3
	}

	/**
	 * The count is kept only in this instance and is not saved in the bundle, so a new or
	 * recreated activity starts again at zero.
	 */
	private var failedAttempts = 0
	private lateinit var passwordView: EditText
	private lateinit var errorView: TextView
	private lateinit var unlockButton: Button

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_password_unlock)
		passwordView = findViewById(R.id.passwordEditText)
		errorView = findViewById(R.id.errorTextView)
		unlockButton = findViewById(R.id.unlockButton)
		// Each extra overrides a default string resource.
		findViewById<TextView>(R.id.titleTextView).text = intent.getStringExtra(EXTRA_TITLE) ?: getString(R.string.password_unlock_title)
		findViewById<TextView>(R.id.subtitleTextView).text = intent.getStringExtra(EXTRA_SUBTITLE) ?: getString(R.string.password_unlock_subtitle)
		findViewById<TextView>(R.id.infoExplanationText).apply {
			text = intent.getStringExtra(EXTRA_DESCRIPTION) ?: getString(R.string.password_description)
			visibility = View.VISIBLE
		}
		unlockButton.setOnClickListener { unlock() }
		// A cancel carries no error extras, which lets the caller tell it apart from a failure.
		findViewById<View>(R.id.cancelButton).setOnClickListener {
			setResult(RESULT_CANCELED)
			finish()
		}
	}

	/** Off the main thread: Argon2 takes a while. */
	private fun unlock() {
		val password = passwordView.text.toString()
		// An empty password is ignored and the button stays enabled.
		if (password.isEmpty()) return
		// Disabled so a second tap can't start another derivation. Only a rejected password
		// enables it again, because every other outcome finishes the activity.
		unlockButton.isEnabled = false
		errorView.text = ""
		// Read on the main thread before the worker starts.
		val returnKey = intent.getBooleanExtra(EXTRA_RETURN_KEY, false)
		Thread {
			// runCatching captures every exception from derivation or opening. The result is
			// posted back because the views may only be touched on the UI thread.
			val result = runCatching { unlockWith(password, returnKey) }
			runOnUiThread { onResult(result) }
		}.start()
	}

	private fun unlockWith(password: String, returnKey: Boolean): ByteArray {
		// The native core must be loaded before deriveKey and openKeyChain.
		JnaInitializer.ensureInitialized()
		val settings = getSharedPreferences(NativeVaultManager.PREFS_NAME, MODE_PRIVATE)
		// Without stored params, the AppError code NO_KEY_DERIVATION_PARAMS becomes the finish
		// code in onResult.
		val params = JSONObject(
			settings.getString(NativeVaultManager.KEY_DERIVATION_PARAMS, null)
				?: throw AppError("NO_KEY_DERIVATION_PARAMS", "No unlock key derivation params are stored"),
		)
		val keyStorage = VaultKeyStorage(this)
		// encryptionSettings goes through get().toString(), so a JSON object is passed on
		// serialised; deriveKey adds the algorithm as its type.
		val unlockKey = VaultKeyStorage.deriveKey(password, params.getString("salt"), params.getString("encryptionType"), params.get("encryptionSettings").toString())
		// A wrong password shows up here as KeyChainException.UnlockKeyRejected, which onResult
		// counts as a failed attempt.
		val keys = keyStorage.openKeyChain(unlockKey)
		if (!returnKey) {
			// The session takes the vault encryption key and also keeps the key chain, unlike a
			// PIN unlock.
			keyStorage.openSession(keys.vaultEncryptionKey, keys)
			VaultStore.getInstance(this).unlockVault(keys.vaultEncryptionKey)
		}
		return unlockKey
	}

	private fun onResult(result: Result<ByteArray>) {
		// With no exception, success returns the base64 unlock key and finishes.
		val error = result.exceptionOrNull() ?: return run {
			setResult(RESULT_OK, Intent().putExtra(EXTRA_UNLOCK_KEY, b64(result.getOrThrow())))
			finish()
		}
		if (error !is KeyChainException.UnlockKeyRejected) {
			// An AppError keeps its own code; anything else is reported as PASSWORD_UNLOCK_ERROR.
			val code = (error as? AppError)?.code ?: "PASSWORD_UNLOCK_ERROR"
			return finishWithError(errorView, code, getString(R.string.password_unlock_error, error.message ?: error.toString()))
		}
		// With MAX_ATTEMPTS 5, the first rejection leaves 4 and shows "incorrect". The second
		// leaves 3 and shows the warning with 3. The fifth leaves 0 and finishes with
		// MAX_ATTEMPTS_REACHED.
		val remaining = MAX_ATTEMPTS - ++failedAttempts
		if (remaining <= 0) return finishWithError(errorView, "MAX_ATTEMPTS_REACHED", getString(R.string.password_unlock_max_attempts_reached))
		errorView.text = if (remaining <= WARN_AT_REMAINING) {
			getString(R.string.password_unlock_attempts_warning, remaining)
		} else {
			getString(R.string.password_unlock_incorrect)
		}
		// Clears the field and enables the button again for the next try.
		passwordView.setText("")
		unlockButton.isEnabled = true
	}
}
