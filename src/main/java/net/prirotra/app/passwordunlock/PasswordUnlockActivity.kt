package net.prirotra.app.passwordunlock

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.util.Base64
import net.prirotra.app.R
import net.prirotra.app.nativevaultmanager.NativeVaultManager
import net.prirotra.app.nativevaultmanager.VaultKeyStorage
import net.prirotra.app.pinunlock.PinUnlockActivity
import net.prirotra.app.rustcore.JnaInitializer
import net.prirotra.app.vaultstore.AppError
import net.prirotra.app.vaultstore.VaultStore
import org.json.JSONObject
import uniffi.prirotra_core.KeyChainException
import uniffi.prirotra_core.argon2DeriveKey
import uniffi.prirotra_core.openKeyChainWithUnlockKey

/**
 * Unlocks with the master password.
 *
 * The core's Argon2 derives the unlock key from the password with the stored unlock key derivation
 * params (JSON: base64 `salt`, `encryptionType`, `encryptionSettings`), and the unlock key opens
 * the account's key chain. A wrong password is refused, warning of the attempts left near the end;
 * after [MAX_ATTEMPTS] the screen gives up.
 *
 * With [EXTRA_RETURN_KEY] the unlock key comes back in [EXTRA_UNLOCK_KEY] (base64) and the vault
 * stays as it is; otherwise the key chain's vault key becomes the session key and opens the vault.
 * Finishes with RESULT_OK, or RESULT_CANCELED with [EXTRA_ERROR_CODE] and [EXTRA_ERROR_MESSAGE]
 * when it failed (without them when the user left).
 */
class PasswordUnlockActivity : Activity() {
	companion object {
		const val EXTRA_TITLE = "net.prirotra.app.passwordunlock.EXTRA_TITLE"
		const val EXTRA_SUBTITLE = "net.prirotra.app.passwordunlock.EXTRA_SUBTITLE"
		const val EXTRA_DESCRIPTION = "net.prirotra.app.passwordunlock.EXTRA_DESCRIPTION"
		const val EXTRA_RETURN_KEY = "net.prirotra.app.passwordunlock.EXTRA_RETURN_KEY"
		const val EXTRA_UNLOCK_KEY = "unlockKey"
		const val EXTRA_ERROR_CODE = PinUnlockActivity.EXTRA_ERROR_CODE
		const val EXTRA_ERROR_MESSAGE = PinUnlockActivity.EXTRA_ERROR_MESSAGE
		const val MAX_ATTEMPTS = 5

		/** From this many attempts left on, a wrong password warns of them. */
		private const val WARN_AT_REMAINING = 3
	}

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
		findViewById<TextView>(R.id.titleTextView).text =
			intent.getStringExtra(EXTRA_TITLE) ?: getString(R.string.password_unlock_title)
		findViewById<TextView>(R.id.subtitleTextView).text =
			intent.getStringExtra(EXTRA_SUBTITLE) ?: getString(R.string.password_unlock_subtitle)
		intent.getStringExtra(EXTRA_DESCRIPTION)?.let {
			findViewById<TextView>(R.id.infoExplanationText).apply {
				text = it
				visibility = View.VISIBLE
			}
		}
		unlockButton.setOnClickListener { unlock() }
		findViewById<View>(R.id.cancelButton).setOnClickListener {
			setResult(RESULT_CANCELED)
			finish()
		}
	}

	/** Derives and checks off the main thread (Argon2 takes a while), then answers on it. */
	private fun unlock() {
		val password = passwordView.text.toString()
		if (password.isEmpty()) return
		unlockButton.isEnabled = false
		errorView.text = ""
		val returnKey = intent.getBooleanExtra(EXTRA_RETURN_KEY, false)
		Thread {
			val result = runCatching { unlockWith(password, returnKey) }
			runOnUiThread { onResult(result) }
		}.start()
	}

	/** The unlock key of [password], after it opened the key chain (and, unless [returnKey], the vault). */
	private fun unlockWith(password: String, returnKey: Boolean): ByteArray {
		JnaInitializer.ensureInitialized()
		val settings = getSharedPreferences(NativeVaultManager.PREFS_NAME, MODE_PRIVATE)
		val params = JSONObject(
			settings.getString("unlockKeyDerivationParams", null)
				?: throw AppError("NO_KEY_DERIVATION_PARAMS", "No unlock key derivation params are stored"),
		)
		val hierarchy = JSONObject(
			settings.getString(NativeVaultManager.KEY_HIERARCHY, null)
				?: throw AppError("NO_KEY_CHAIN", "No key chain is stored on this device"),
		)
		val kdf = JSONObject(params.get("encryptionSettings").toString()).put("type", params.getString("encryptionType"))
		val unlockKey = argon2DeriveKey(password, Base64.getDecoder().decode(params.getString("salt")), kdf.toString())
		val keys = openKeyChainWithUnlockKey(
			unlockKey,
			hierarchy.getString("encryptedAccountKey"),
			hierarchy.getString("encryptedVek"),
			hierarchy.optString("encryptedAccountPrivateKey").ifEmpty { null },
		)
		if (!returnKey) {
			VaultKeyStorage.keyChain = keys
			VaultKeyStorage(this).store(VaultKeyStorage.SESSION, keys.vaultEncryptionKey)
			VaultStore.getInstance(this).unlockVault(keys.vaultEncryptionKey)
		}
		return unlockKey
	}

	private fun onResult(result: Result<ByteArray>) {
		val error = result.exceptionOrNull()
		when {
			error == null -> {
				setResult(RESULT_OK, Intent().putExtra(EXTRA_UNLOCK_KEY, Base64.getEncoder().encodeToString(result.getOrThrow())))
				finish()
			}
			error is KeyChainException.UnlockKeyRejected -> {
				failedAttempts++
				val remaining = MAX_ATTEMPTS - failedAttempts
				if (remaining <= 0) {
					return fail("MAX_ATTEMPTS_REACHED", getString(R.string.password_unlock_max_attempts_reached))
				}
				errorView.text = if (remaining <= WARN_AT_REMAINING) {
					getString(R.string.password_unlock_attempts_warning, remaining)
				} else {
					getString(R.string.password_unlock_incorrect)
				}
				passwordView.setText("")
				unlockButton.isEnabled = true
			}
			else -> fail(
				(error as? AppError)?.code ?: "PASSWORD_UNLOCK_ERROR",
				getString(R.string.password_unlock_error, error.message ?: error.toString()),
			)
		}
	}

	private fun fail(code: String, message: String) {
		errorView.text = message
		setResult(RESULT_CANCELED, Intent().putExtra(EXTRA_ERROR_CODE, code).putExtra(EXTRA_ERROR_MESSAGE, message))
		finish()
	}
}
