/*
 * Runs a six-digit keypad in two modes. Setup takes the open VaultStore's vault key, asks for the
 * PIN twice and has the core encrypt the key under it with a fresh salt. The salt, the ciphertext
 * and a zero failure count go into the "PriroTraPin" preferences. Unlock has the core decrypt with
 * the entered PIN. A failure goes through pinRegisterFailure, whose count is persisted and whose
 * locked flag ends the screen. A success resets the count, opens the session with the vault key
 * only and unlocks the VaultStore. Every failure finishes as RESULT_CANCELED with a code through
 * finishWithError, which PasswordUnlockActivity also uses.
 */
package net.prirotra.app.pinunlock

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import java.util.Base64
import net.prirotra.app.R
import net.prirotra.app.nativevaultmanager.VaultKeyStorage
import net.prirotra.app.nativevaultmanager.b64
import net.prirotra.app.rustcore.JnaInitializer
import net.prirotra.app.vaultstore.VaultStore
import uniffi.prirotra_core.VaultException
import uniffi.prirotra_core.pinDecrypt
import uniffi.prirotra_core.pinEncrypt
import uniffi.prirotra_core.pinGenerateSalt
import uniffi.prirotra_core.pinIsLocked
import uniffi.prirotra_core.pinRegisterFailure

/** Sets a PIN up (the core encrypts the vault key under it) or unlocks with it; fails with [EXTRA_ERROR_CODE]. */
class PinUnlockActivity : Activity() {
	companion object {
		const val EXTRA_MODE = "net.prirotra.app.pinunlock.EXTRA_MODE"
		const val MODE_SETUP = "setup"
		const val MODE_UNLOCK = "unlock"
		const val EXTRA_ERROR_CODE = "errorCode"
		const val EXTRA_ERROR_MESSAGE = "errorMessage"
		/**
		 * Sets both the number of dots and the length at which a PIN is submitted.
		 */
		private const val PIN_LENGTH = 6
		private const val KEY_SALT = "salt"
		private const val KEY_ENCRYPTED = "encryptedVaultKey"
		private const val KEY_FAILED = "failedAttempts"

		private fun prefs(context: Context) = context.getSharedPreferences("PriroTraPin", Context.MODE_PRIVATE)

		/**
		 * True only when a PIN ciphertext is stored and the core does not judge the stored failure
		 * count to be locked.
		 */
		fun isEnabled(context: Context): Boolean {
			JnaInitializer.ensureInitialized()
			val prefs = prefs(context)
			return prefs.contains(KEY_ENCRYPTED) && !pinIsLocked(prefs.getInt(KEY_FAILED, 0).toUInt())
		}

		/**
		 * Clears the salt, the ciphertext and the failure count together.
		 */
		fun disable(context: Context) = prefs(context).edit().clear().apply()

		/**
		 * Shows the message, then returns RESULT_CANCELED with the code and message as extras so
		 * the caller can act on them.
		 */
		internal fun Activity.finishWithError(errorView: TextView, code: String, message: String) {
			errorView.text = message
			setResult(RESULT_CANCELED, Intent().putExtra(EXTRA_ERROR_CODE, code).putExtra(EXTRA_ERROR_MESSAGE, message))
			finish()
		}
	}

	/**
	 * Lazy so the preferences are fetched on first use, after the activity has a context.
	 */
	private val prefs by lazy { prefs(this) }
	/**
	 * Holds up to PIN_LENGTH digits and is emptied as soon as it is full.
	 */
	private val entered = StringBuilder()
	private var setup = false

	/** In setup, the PIN waiting for its confirmation. */
	private var firstPin: String? = null
	private lateinit var dots: LinearLayout
	private lateinit var errorView: TextView

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_pin_unlock)
		// The native core must be loaded before pinIsLocked and the other core calls below.
		JnaInitializer.ensureInitialized()
		setup = intent.getStringExtra(EXTRA_MODE) == MODE_SETUP
		dots = findViewById(R.id.pinDotsContainer)
		errorView = findViewById(R.id.errorTextView)
		val size = resources.getDimensionPixelSize(R.dimen.pin_dot_size)
		val spacing = resources.getDimensionPixelSize(R.dimen.pin_dot_spacing)
		repeat(PIN_LENGTH) {
			dots.addView(View(this), LinearLayout.LayoutParams(size, size).apply { setMargins(spacing, 0, spacing, 0) })
		}
		// A button's list index is its digit: btn0 is at index 0 and enters 0.
		listOf(R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5, R.id.btn6, R.id.btn7, R.id.btn8, R.id.btn9)
			.forEachIndexed { digit, id -> findViewById<View>(id).setOnClickListener { onDigit(digit) } }
		findViewById<View>(R.id.btnBackspace).setOnClickListener {
			if (entered.isNotEmpty()) entered.setLength(entered.length - 1)
			showDots()
		}
		when {
			// Setup is checked before any stored PIN, so it replaces an existing PIN, but it needs
			// an unlocked vault to have a key to encrypt.
			setup && VaultStore.getInstance(this).vaultKey == null -> failLocked()
			setup -> showStep(R.string.pin_setup_title, R.string.pin_setup_description)
			!prefs.contains(KEY_ENCRYPTED) -> fail("PIN_NOT_ENABLED", "No PIN is set up")
			// A locked PIN fails at once, before any digit can be tried.
			pinIsLocked(failedAttempts()) -> fail("PIN_LOCKED", getString(R.string.pin_locked_max_attempts))
			else -> showStep(R.string.pin_unlock_vault, R.string.pin_enter_to_unlock)
		}
	}

	private fun failedAttempts() = prefs.getInt(KEY_FAILED, 0).toUInt()

	private fun showStep(title: Int, subtitle: Int) {
		findViewById<TextView>(R.id.titleTextView).setText(title)
		findViewById<TextView>(R.id.subtitleTextView).setText(subtitle)
		showDots()
	}

	private fun showDots() {
		for (i in 0 until dots.childCount) {
			dots.getChildAt(i).setBackgroundResource(if (i < entered.length) R.drawable.pin_dot_filled else R.drawable.pin_dot_empty)
		}
	}

	private fun onDigit(digit: Int) {
		if (entered.length >= PIN_LENGTH) return
		entered.append(digit)
		showDots()
		// The PIN is submitted only when the sixth digit arrives.
		if (entered.length < PIN_LENGTH) return
		val pin = entered.toString()
		// The buffer is emptied before handling, so the next entry starts blank whether the step
		// succeeds or returns early.
		entered.setLength(0)
		if (setup) onSetupPin(pin) else onUnlockPin(pin)
	}

	/** A mismatch of the confirmation starts over. */
	private fun onSetupPin(pin: String) {
		val first = firstPin
		if (first == null) {
			firstPin = pin
			errorView.text = ""
			return showStep(R.string.pin_confirm_title, R.string.pin_confirm_description)
		}
		// On a mismatch the first PIN is dropped, so the user sets both entries again from the
		// start.
		if (first != pin) {
			firstPin = null
			errorView.setText(R.string.pin_mismatch)
			return showStep(R.string.pin_setup_title, R.string.pin_setup_description)
		}
		// The vault key is read again, because the vault may have locked since onCreate.
		val vaultKey = VaultStore.getInstance(this).vaultKey ?: return failLocked()
		try {
			// Each setup gets a new salt.
			val salt = pinGenerateSalt()
			val encrypted = pinEncrypt(pin, salt, vaultKey)
			// Storing a new PIN also resets the failure count to 0.
			prefs.edit().putString(KEY_SALT, b64(salt)).putString(KEY_ENCRYPTED, b64(encrypted)).putInt(KEY_FAILED, 0).apply()
		} catch (e: VaultException) {
			return fail("PIN_SETUP_ERROR", e.message ?: e.toString())
		}
		succeed()
	}

	private fun onUnlockPin(pin: String) {
		val vaultKey = try {
			val decoder = Base64.getDecoder()
			// onCreate already made sure a ciphertext exists; a missing value would decode from ""
			// to an empty array.
			pinDecrypt(pin, decoder.decode(prefs.getString(KEY_SALT, "")), decoder.decode(prefs.getString(KEY_ENCRYPTED, "")))
		} catch (e: VaultException) {
			// Any VaultException counts as a wrong PIN. The core returns the new count, whether it
			// is now locked and how many attempts remain.
			val failure = pinRegisterFailure(failedAttempts())
			// The count is saved before the lock check so it carries over to isEnabled and to the
			// next onCreate.
			prefs.edit().putInt(KEY_FAILED, failure.failedAttempts.toInt()).apply()
			if (failure.locked) return fail("PIN_LOCKED", getString(R.string.pin_locked_max_attempts))
			errorView.text = getString(R.string.pin_incorrect_attempts_remaining, failure.attemptsRemaining.toInt())
			return showDots()
		}
		// A correct PIN resets the stored failure count.
		prefs.edit().putInt(KEY_FAILED, 0).apply()
		try {
			// No key chain is passed here, so only the vault key is held for the session.
			VaultKeyStorage(this).openSession(vaultKey)
			VaultStore.getInstance(this).unlockVault(vaultKey)
		} catch (e: Exception) {
			return fail("VAULT_UNLOCK_ERROR", e.message ?: e.toString())
		}
		succeed()
	}

	private fun succeed() {
		setResult(RESULT_OK)
		finish()
	}

	/**
	 * Used when setup has no vault key because the vault is not unlocked.
	 */
	private fun failLocked() = fail("VAULT_LOCKED", getString(R.string.error_unlock_vault_first))

	private fun fail(code: String, message: String) = finishWithError(errorView, code, message)
}
