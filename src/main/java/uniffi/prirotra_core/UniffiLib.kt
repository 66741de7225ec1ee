/*
 * Binds Kotlin to the native prirotra_core library through JNA direct mapping. The first time the
 * UniffiLib object is touched, its init block registers the external functions below against the
 * library named by findLibraryName, so each call goes straight to native code with no Kotlin body.
 * The functions fall into groups: per-result-type future functions (cancel, complete, free, poll)
 * that share a Long handle; RustBuffer helpers; handle-based functions for sqlitememorydatabase
 * and vaultsyncsession; and free-standing func entries. Every function except cancel, free and
 * poll takes a UniffiRustCallStatus as its last argument, and the object also holds one lazily
 * built UniffiCleaner.
 */
package uniffi.prirotra_core

import com.sun.jna.Native

/**
 * A Kotlin object, so its init block runs exactly once, under the JVM class-initialization lock,
 * on first access. No external function is usable before that. An exception thrown during init
 * surfaces as an initializer error on that first access and leaves the object unusable for the
 * rest of the class loader's life.
 */
internal object UniffiLib {
    // The Cleaner for the whole library
    internal val CLEANER: UniffiCleaner by lazy { UniffiCleaner.create() }

    /**
     * Registration happens once here rather than per call, so the library is loaded and the
     * externals are bound a single time. If JNA cannot load the library, the error is raised from
     * this block and therefore from whatever first touched UniffiLib.
     */
    init {
        // JNA direct mapping binds by name and does not check argument types. Each Kotlin
        // declaration below must therefore match its native symbol's parameters in order and type;
        // a drifted signature corrupts the call instead of failing with a clear error.
        Native.register(UniffiLib::class.java, findLibraryName(componentName = "prirotra_core"))
    }

    /**
     * The empty body is enough, because calling it is a first access of the object and forces the
     * init block to run. Callers can use it to load the library at a moment they choose, instead
     * of on their first real native call.
     */
    internal fun ensureInitialized() {
    }

    /**
     * Cancel, free and poll take the Long future handle (poll also takes a callback and a Long of
     * data) and no UniffiRustCallStatus. These three signatures therefore have no way to report an
     * error back to Kotlin. Each family has twelve entries, one per suffix, and the suffixes line
     * up across families.
     */
    external fun ffi_prirotra_core_rust_future_cancel_f32(`handle`: Long)
    external fun ffi_prirotra_core_rust_future_cancel_f64(`handle`: Long)
    external fun ffi_prirotra_core_rust_future_cancel_i16(`handle`: Long)
    external fun ffi_prirotra_core_rust_future_cancel_i32(`handle`: Long)
    external fun ffi_prirotra_core_rust_future_cancel_i64(`handle`: Long)
    external fun ffi_prirotra_core_rust_future_cancel_i8(`handle`: Long)
    external fun ffi_prirotra_core_rust_future_cancel_rust_buffer(`handle`: Long)
    external fun ffi_prirotra_core_rust_future_cancel_u16(`handle`: Long)
    external fun ffi_prirotra_core_rust_future_cancel_u32(`handle`: Long)
    external fun ffi_prirotra_core_rust_future_cancel_u64(`handle`: Long)
    external fun ffi_prirotra_core_rust_future_cancel_u8(`handle`: Long)
    external fun ffi_prirotra_core_rust_future_cancel_void(`handle`: Long)
    /**
     * Complete returns the result of a future in the JVM type fixed by its suffix: f32 gives
     * Float, f64 gives Double, and i8, i16, i32, i64 give Byte, Short, Int, Long. In these
     * signatures the status argument is the only place an error can be carried.
     */
    external fun ffi_prirotra_core_rust_future_complete_f32(`handle`: Long, `uniffi_out_err`: UniffiRustCallStatus): Float
    external fun ffi_prirotra_core_rust_future_complete_f64(`handle`: Long, `uniffi_out_err`: UniffiRustCallStatus): Double
    external fun ffi_prirotra_core_rust_future_complete_i16(`handle`: Long, `uniffi_out_err`: UniffiRustCallStatus): Short
    external fun ffi_prirotra_core_rust_future_complete_i32(`handle`: Long, `uniffi_out_err`: UniffiRustCallStatus): Int
    external fun ffi_prirotra_core_rust_future_complete_i64(`handle`: Long, `uniffi_out_err`: UniffiRustCallStatus): Long
    external fun ffi_prirotra_core_rust_future_complete_i8(`handle`: Long, `uniffi_out_err`: UniffiRustCallStatus): Byte
    /**
     * The only complete variant that returns a struct. Any result with no primitive mapping comes
     * back inside this RustBuffer.ByValue, and the caller decodes it.
     */
    external fun ffi_prirotra_core_rust_future_complete_rust_buffer(`handle`: Long, `uniffi_out_err`: UniffiRustCallStatus): RustBuffer.ByValue
    /**
     * JVM has no unsigned primitives, so unsigned results come back in signed types and must be
     * reinterpreted bit for bit, not range-checked. u8 and u16 arrive in a Byte and a Short. A u32
     * of 4294967295 (0xFFFFFFFF) reads as Int -1; convert it with toUInt() to get 4294967295 back.
     */
    external fun ffi_prirotra_core_rust_future_complete_u16(`handle`: Long, `uniffi_out_err`: UniffiRustCallStatus): Short
    external fun ffi_prirotra_core_rust_future_complete_u32(`handle`: Long, `uniffi_out_err`: UniffiRustCallStatus): Int
    /**
     * A u64 rides in a Long the same way: the all-ones value 18446744073709551615 reads as -1L,
     * and toULong() restores it. Comparing such raw Longs with < gives wrong answers for values
     * above 9223372036854775807.
     */
    external fun ffi_prirotra_core_rust_future_complete_u64(`handle`: Long, `uniffi_out_err`: UniffiRustCallStatus): Long
    external fun ffi_prirotra_core_rust_future_complete_u8(`handle`: Long, `uniffi_out_err`: UniffiRustCallStatus): Byte
    /**
     * Returns nothing, so whether the future succeeded can only be read from the status argument.
     */
    external fun ffi_prirotra_core_rust_future_complete_void(`handle`: Long, `uniffi_out_err`: UniffiRustCallStatus)
    /**
     * Free, like cancel, returns nothing and takes no status. Its twelve suffixes mirror the
     * twelve complete functions above, and the handle passed in is the same Long used with poll
     * and complete of that suffix.
     */
    external fun ffi_prirotra_core_rust_future_free_f32(`handle`: Long)
    external fun ffi_prirotra_core_rust_future_free_f64(`handle`: Long)
    external fun ffi_prirotra_core_rust_future_free_i16(`handle`: Long)
    external fun ffi_prirotra_core_rust_future_free_i32(`handle`: Long)
    external fun ffi_prirotra_core_rust_future_free_i64(`handle`: Long)
    external fun ffi_prirotra_core_rust_future_free_i8(`handle`: Long)
    external fun ffi_prirotra_core_rust_future_free_rust_buffer(`handle`: Long)
    external fun ffi_prirotra_core_rust_future_free_u16(`handle`: Long)
    external fun ffi_prirotra_core_rust_future_free_u32(`handle`: Long)
    external fun ffi_prirotra_core_rust_future_free_u64(`handle`: Long)
    external fun ffi_prirotra_core_rust_future_free_u8(`handle`: Long)
    external fun ffi_prirotra_core_rust_future_free_void(`handle`: Long)
    /**
     * callbackData is a plain Long rather than an object reference, so any Kotlin state a callback
     * needs must be looked up from that number. JNA does not keep a strong reference on native
     * code's behalf, so the callback object must stay reachable on the Kotlin side for as long as
     * native code may invoke it.
     */
    external fun ffi_prirotra_core_rust_future_poll_f32(`handle`: Long, `callback`: UniffiRustFutureContinuationCallback, `callbackData`: Long)
    external fun ffi_prirotra_core_rust_future_poll_f64(`handle`: Long, `callback`: UniffiRustFutureContinuationCallback, `callbackData`: Long)
    external fun ffi_prirotra_core_rust_future_poll_i16(`handle`: Long, `callback`: UniffiRustFutureContinuationCallback, `callbackData`: Long)
    external fun ffi_prirotra_core_rust_future_poll_i32(`handle`: Long, `callback`: UniffiRustFutureContinuationCallback, `callbackData`: Long)
    external fun ffi_prirotra_core_rust_future_poll_i64(`handle`: Long, `callback`: UniffiRustFutureContinuationCallback, `callbackData`: Long)
    external fun ffi_prirotra_core_rust_future_poll_i8(`handle`: Long, `callback`: UniffiRustFutureContinuationCallback, `callbackData`: Long)
    external fun ffi_prirotra_core_rust_future_poll_rust_buffer(`handle`: Long, `callback`: UniffiRustFutureContinuationCallback, `callbackData`: Long)
    external fun ffi_prirotra_core_rust_future_poll_u16(`handle`: Long, `callback`: UniffiRustFutureContinuationCallback, `callbackData`: Long)
    external fun ffi_prirotra_core_rust_future_poll_u32(`handle`: Long, `callback`: UniffiRustFutureContinuationCallback, `callbackData`: Long)
    external fun ffi_prirotra_core_rust_future_poll_u64(`handle`: Long, `callback`: UniffiRustFutureContinuationCallback, `callbackData`: Long)
    external fun ffi_prirotra_core_rust_future_poll_u8(`handle`: Long, `callback`: UniffiRustFutureContinuationCallback, `callbackData`: Long)
    external fun ffi_prirotra_core_rust_future_poll_void(`handle`: Long, `callback`: UniffiRustFutureContinuationCallback, `callbackData`: Long)
    /**
     * size is a Long, 64 bits wide, even though JVM arrays index with Int. A buffer larger than
     * 2147483647 bytes could not be copied into a single ByteArray.
     */
    external fun ffi_prirotra_core_rustbuffer_alloc(`size`: Long, `uniffi_out_err`: UniffiRustCallStatus): RustBuffer.ByValue
    /**
     * Takes the buffer struct itself rather than a handle, and unlike the future free functions it
     * takes a status, so a failed release can be reported.
     */
    external fun ffi_prirotra_core_rustbuffer_free(`buf`: RustBuffer.ByValue, `uniffi_out_err`: UniffiRustCallStatus)
    /**
     * The only entry that takes ForeignBytes.ByValue. Bytes held on the JVM side go in here and
     * come back as the RustBuffer.ByValue type that the other calls accept.
     */
    external fun ffi_prirotra_core_rustbuffer_from_bytes(`bytes`: ForeignBytes.ByValue, `uniffi_out_err`: UniffiRustCallStatus): RustBuffer.ByValue
    /**
     * buf is declared by value, so any growth made natively reaches Kotlin only through the
     * returned struct. For example, after reserving 16 additional bytes, callers keep the result
     * rather than the buf they passed in.
     */
    external fun ffi_prirotra_core_rustbuffer_reserve(`buf`: RustBuffer.ByValue, `additional`: Long, `uniffi_out_err`: UniffiRustCallStatus): RustBuffer.ByValue
    /**
     * Clone maps an existing Long handle to a Long, the same type the constructors return and the
     * free and method functions accept as their first argument.
     */
    external fun uniffi_prirotra_core_fn_clone_sqlitememorydatabase(`handle`: Long, `uniffi_out_err`: UniffiRustCallStatus): Long
    external fun uniffi_prirotra_core_fn_clone_vaultsyncsession(`handle`: Long, `uniffi_out_err`: UniffiRustCallStatus): Long
    /**
     * Each constructor takes one RustBuffer.ByValue and returns a bare Long. A failed construction
     * can only be signalled through the status argument.
     */
    external fun uniffi_prirotra_core_fn_constructor_sqlitememorydatabase_from_bytes(`bytes`: RustBuffer.ByValue, `uniffi_out_err`: UniffiRustCallStatus): Long
    external fun uniffi_prirotra_core_fn_constructor_vaultsyncsession_new(`requestJson`: RustBuffer.ByValue, `uniffi_out_err`: UniffiRustCallStatus): Long
    /**
     * Unlike the future free functions, object free takes a status, so a failed release is
     * reportable.
     */
    external fun uniffi_prirotra_core_fn_free_sqlitememorydatabase(`handle`: Long, `uniffi_out_err`: UniffiRustCallStatus)
    external fun uniffi_prirotra_core_fn_free_vaultsyncsession(`handle`: Long, `uniffi_out_err`: UniffiRustCallStatus)
    /**
     * In the func entries, inputs other than Int, Long and Byte are RustBuffer.ByValue. Results
     * are RustBuffer.ByValue except for the few declared as Byte or Long, so structured results
     * must be decoded from a buffer by the caller.
     */
    external fun uniffi_prirotra_core_fn_func_account_signing_key_fingerprint(`encryptedSigningPrivateKey`: RustBuffer.ByValue,`accountKey`: RustBuffer.ByValue,
    `uniffi_out_err`: UniffiRustCallStatus
    ): RustBuffer.ByValue

    /**
     * password, salt and encryptionSettings share one JVM type. Swapping two of them still
     * compiles and is passed through unchecked, so the positional order here must be kept exactly.
     */
    external fun uniffi_prirotra_core_fn_func_argon2_derive_key(`password`: RustBuffer.ByValue,`salt`: RustBuffer.ByValue,`encryptionSettings`: RustBuffer.ByValue,
    `uniffi_out_err`: UniffiRustCallStatus
    ): RustBuffer.ByValue

    /**
     * exportedAt and appVersion are buffers, not numbers. Their encoding is set by what the caller
     * puts in the buffer, not by this declaration.
     */
    external fun uniffi_prirotra_core_fn_func_avex_encrypt(`avux`: RustBuffer.ByValue,`password`: RustBuffer.ByValue,`exportedAt`: RustBuffer.ByValue,`appVersion`: RustBuffer.ByValue,
    `uniffi_out_err`: UniffiRustCallStatus
    ): RustBuffer.ByValue

    external fun uniffi_prirotra_core_fn_func_create_account_key_hierarchy_json(`unlockKey`: RustBuffer.ByValue,
    `uniffi_out_err`: UniffiRustCallStatus
    ): RustBuffer.ByValue

    external fun uniffi_prirotra_core_fn_func_decode_email_source(`source`: RustBuffer.ByValue,
    `uniffi_out_err`: UniffiRustCallStatus
    ): RustBuffer.ByValue

    external fun uniffi_prirotra_core_fn_func_decrypt_manifest_invitation_name(`encryptedName`: RustBuffer.ByValue,`manifestId`: RustBuffer.ByValue,`privateKeyJwk`: RustBuffer.ByValue,
    `uniffi_out_err`: UniffiRustCallStatus
    ): RustBuffer.ByValue

    external fun uniffi_prirotra_core_fn_func_derive_srp_password_hash(`unlockKey`: RustBuffer.ByValue,`encryptionType`: RustBuffer.ByValue,
    `uniffi_out_err`: UniffiRustCallStatus
    ): RustBuffer.ByValue

    external fun uniffi_prirotra_core_fn_func_extract_domain(`url`: RustBuffer.ByValue,
    `uniffi_out_err`: UniffiRustCallStatus
    ): RustBuffer.ByValue

    /**
     * index is a signed 32-bit Int and reaches native code unchanged, so a negative value is not
     * rejected on the Kotlin side.
     */
    external fun uniffi_prirotra_core_fn_func_extract_email_attachment(`source`: RustBuffer.ByValue,`index`: Int,`detachedBody`: RustBuffer.ByValue,
    `uniffi_out_err`: UniffiRustCallStatus
    ): RustBuffer.ByValue

    external fun uniffi_prirotra_core_fn_func_extract_root_domain(`domain`: RustBuffer.ByValue,
    `uniffi_out_err`: UniffiRustCallStatus
    ): RustBuffer.ByValue

    external fun uniffi_prirotra_core_fn_func_favicon_source_key(`url`: RustBuffer.ByValue,
    `uniffi_out_err`: UniffiRustCallStatus
    ): RustBuffer.ByValue

    external fun uniffi_prirotra_core_fn_func_filter_credentials_json(`inputJson`: RustBuffer.ByValue,
    `uniffi_out_err`: UniffiRustCallStatus
    ): RustBuffer.ByValue

    external fun uniffi_prirotra_core_fn_func_generate_identity(`requestJson`: RustBuffer.ByValue,
    `uniffi_out_err`: UniffiRustCallStatus
    ): RustBuffer.ByValue

    external fun uniffi_prirotra_core_fn_func_generate_identity_email_prefix(`inputJson`: RustBuffer.ByValue,
    `uniffi_out_err`: UniffiRustCallStatus
    ): RustBuffer.ByValue

    external fun uniffi_prirotra_core_fn_func_generate_identity_username(`inputJson`: RustBuffer.ByValue,
    `uniffi_out_err`: UniffiRustCallStatus
    ): RustBuffer.ByValue

    external fun uniffi_prirotra_core_fn_func_generate_password(`settingsJson`: RustBuffer.ByValue,
    `uniffi_out_err`: UniffiRustCallStatus
    ): RustBuffer.ByValue

    external fun uniffi_prirotra_core_fn_func_generate_random_email_prefix(`length`: Int,
    `uniffi_out_err`: UniffiRustCallStatus
    ): RustBuffer.ByValue

    /**
     * unixSeconds is a Long while digits and period are Int. An Int would stop at 2147483647
     * seconds, which the Long avoids; values such as 6 digits and a period of 30 travel as plain
     * Ints.
     */
    external fun uniffi_prirotra_core_fn_func_generate_totp_code(`secret`: RustBuffer.ByValue,`unixSeconds`: Long,`algorithm`: RustBuffer.ByValue,`digits`: Int,`period`: Int,
    `uniffi_out_err`: UniffiRustCallStatus
    ): RustBuffer.ByValue

    /**
     * Takes nothing but the status and returns a RustBuffer.ByValue on every call. Nothing in this
     * object caches the result, and the same holds for the two get_ entries after it.
     */
    external fun uniffi_prirotra_core_fn_func_get_diceware_languages(
    `uniffi_out_err`: UniffiRustCallStatus
    ): RustBuffer.ByValue

    external fun uniffi_prirotra_core_fn_func_get_identity_age_ranges(
    `uniffi_out_err`: UniffiRustCallStatus
    ): RustBuffer.ByValue

    external fun uniffi_prirotra_core_fn_func_get_identity_languages(
    `uniffi_out_err`: UniffiRustCallStatus
    ): RustBuffer.ByValue

    /**
     * Returns a Byte, not a Boolean, so the caller converts it. The same holds for
     * is_rp_id_allowed_for_host, pin_is_locked, srp_verify_session and record_item_use.
     */
    external fun uniffi_prirotra_core_fn_func_is_related_origin_allowed(`callerOrigin`: RustBuffer.ByValue,`origins`: RustBuffer.ByValue,
    `uniffi_out_err`: UniffiRustCallStatus
    ): Byte

    external fun uniffi_prirotra_core_fn_func_is_rp_id_allowed_for_host(`rpId`: RustBuffer.ByValue,`host`: RustBuffer.ByValue,
    `uniffi_out_err`: UniffiRustCallStatus
    ): Byte

    external fun uniffi_prirotra_core_fn_func_mobile_login_encrypt_account_key(`accountKey`: RustBuffer.ByValue,`publicKeyJwk`: RustBuffer.ByValue,
    `uniffi_out_err`: UniffiRustCallStatus
    ): RustBuffer.ByValue

    external fun uniffi_prirotra_core_fn_func_mobile_login_public_key_hash(`publicKeyJwk`: RustBuffer.ByValue,
    `uniffi_out_err`: UniffiRustCallStatus
    ): RustBuffer.ByValue

    external fun uniffi_prirotra_core_fn_func_mobile_login_verification_code(`publicKeyJwk`: RustBuffer.ByValue,
    `uniffi_out_err`: UniffiRustCallStatus
    ): RustBuffer.ByValue

    /**
     * dark goes in as a Byte, the mirror of the Byte results, so callers encode their flag into a
     * Byte before the call.
     */
    external fun uniffi_prirotra_core_fn_func_normalize_svg_logo(`svg`: RustBuffer.ByValue,`dark`: Byte,
    `uniffi_out_err`: UniffiRustCallStatus
    ): RustBuffer.ByValue

    external fun uniffi_prirotra_core_fn_func_open_key_chain_with_account_key(`accountKey`: RustBuffer.ByValue,`encryptedVek`: RustBuffer.ByValue,`encryptedAccountPrivateKey`: RustBuffer.ByValue,
    `uniffi_out_err`: UniffiRustCallStatus
    ): RustBuffer.ByValue

    external fun uniffi_prirotra_core_fn_func_open_key_chain_with_unlock_key(`unlockKey`: RustBuffer.ByValue,`encryptedAccountKey`: RustBuffer.ByValue,`encryptedVek`: RustBuffer.ByValue,`encryptedAccountPrivateKey`: RustBuffer.ByValue,
    `uniffi_out_err`: UniffiRustCallStatus
    ): RustBuffer.ByValue

    external fun uniffi_prirotra_core_fn_func_parse_email_source(`source`: RustBuffer.ByValue,
    `uniffi_out_err`: UniffiRustCallStatus
    ): RustBuffer.ByValue

    external fun uniffi_prirotra_core_fn_func_passkey_bytes_to_guid(`bytes`: RustBuffer.ByValue,
    `uniffi_out_err`: UniffiRustCallStatus
    ): RustBuffer.ByValue

    /**
     * algorithm is a Long, the type passkey_pick_algorithm returns, so a picked value can be
     * passed straight in. uvPerformed and enablePrf are adjacent Byte flags that can be swapped
     * without a compile error.
     */
    external fun uniffi_prirotra_core_fn_func_passkey_create(`credentialId`: RustBuffer.ByValue,`rpId`: RustBuffer.ByValue,`algorithm`: Long,`uvPerformed`: Byte,`enablePrf`: Byte,`prfInputs`: RustBuffer.ByValue,
    `uniffi_out_err`: UniffiRustCallStatus
    ): RustBuffer.ByValue

    external fun uniffi_prirotra_core_fn_func_passkey_get_assertion(`rpId`: RustBuffer.ByValue,`clientDataHash`: RustBuffer.ByValue,`privateKeyJwk`: RustBuffer.ByValue,`uvPerformed`: Byte,`prfInputs`: RustBuffer.ByValue,`prfSecret`: RustBuffer.ByValue,
    `uniffi_out_err`: UniffiRustCallStatus
    ): RustBuffer.ByValue

    external fun uniffi_prirotra_core_fn_func_passkey_guid_to_bytes(`guid`: RustBuffer.ByValue,
    `uniffi_out_err`: UniffiRustCallStatus
    ): RustBuffer.ByValue

    /**
     * Returns a bare Long instead of a buffer, so the status argument is its only failure path.
     */
    external fun uniffi_prirotra_core_fn_func_passkey_pick_algorithm(`requested`: RustBuffer.ByValue,
    `uniffi_out_err`: UniffiRustCallStatus
    ): Long

    external fun uniffi_prirotra_core_fn_func_passkey_pkcs8_to_jwk(`pkcs8Der`: RustBuffer.ByValue,
    `uniffi_out_err`: UniffiRustCallStatus
    ): RustBuffer.ByValue

    external fun uniffi_prirotra_core_fn_func_pin_decrypt(`pin`: RustBuffer.ByValue,`salt`: RustBuffer.ByValue,`encrypted`: RustBuffer.ByValue,
    `uniffi_out_err`: UniffiRustCallStatus
    ): RustBuffer.ByValue

    external fun uniffi_prirotra_core_fn_func_pin_encrypt(`pin`: RustBuffer.ByValue,`salt`: RustBuffer.ByValue,`secret`: RustBuffer.ByValue,
    `uniffi_out_err`: UniffiRustCallStatus
    ): RustBuffer.ByValue

    external fun uniffi_prirotra_core_fn_func_pin_generate_salt(
    `uniffi_out_err`: UniffiRustCallStatus
    ): RustBuffer.ByValue

    /**
     * No state is held in this object, so failedAttempts must be stored by the caller and passed
     * in each time, for example 3 after three failures.
     */
    external fun uniffi_prirotra_core_fn_func_pin_is_locked(`failedAttempts`: Int,
    `uniffi_out_err`: UniffiRustCallStatus
    ): Byte

    /**
     * Takes the same Int as pin_is_locked but returns a RustBuffer.ByValue instead of a Byte, so
     * its result must be decoded rather than read as a flag.
     */
    external fun uniffi_prirotra_core_fn_func_pin_register_failure(`failedAttempts`: Int,
    `uniffi_out_err`: UniffiRustCallStatus
    ): RustBuffer.ByValue

    external fun uniffi_prirotra_core_fn_func_rebuild_email_source(`source`: RustBuffer.ByValue,`detachedBodies`: RustBuffer.ByValue,
    `uniffi_out_err`: UniffiRustCallStatus
    ): RustBuffer.ByValue

    external fun uniffi_prirotra_core_fn_func_reencrypt_account_key_json(`encryptedAccountKey`: RustBuffer.ByValue,`oldUnlockKey`: RustBuffer.ByValue,`newUnlockKey`: RustBuffer.ByValue,
    `uniffi_out_err`: UniffiRustCallStatus
    ): RustBuffer.ByValue

    external fun uniffi_prirotra_core_fn_func_rsa_decrypt(`base64Ciphertext`: RustBuffer.ByValue,`privateKeyJwk`: RustBuffer.ByValue,
    `uniffi_out_err`: UniffiRustCallStatus
    ): RustBuffer.ByValue

    external fun uniffi_prirotra_core_fn_func_select_favicon_target(`urls`: RustBuffer.ByValue,
    `uniffi_out_err`: UniffiRustCallStatus
    ): RustBuffer.ByValue

    external fun uniffi_prirotra_core_fn_func_srp_derive_private_key(`salt`: RustBuffer.ByValue,`identity`: RustBuffer.ByValue,`passwordHash`: RustBuffer.ByValue,
    `uniffi_out_err`: UniffiRustCallStatus
    ): RustBuffer.ByValue

    /**
     * Five same-typed buffers, positional: clientSecret, serverPublic, salt, identity, privateKey.
     * A misordered call compiles and is sent as is.
     */
    external fun uniffi_prirotra_core_fn_func_srp_derive_session(`clientSecret`: RustBuffer.ByValue,`serverPublic`: RustBuffer.ByValue,`salt`: RustBuffer.ByValue,`identity`: RustBuffer.ByValue,`privateKey`: RustBuffer.ByValue,
    `uniffi_out_err`: UniffiRustCallStatus
    ): RustBuffer.ByValue

    external fun uniffi_prirotra_core_fn_func_srp_derive_verifier(`privateKey`: RustBuffer.ByValue,
    `uniffi_out_err`: UniffiRustCallStatus
    ): RustBuffer.ByValue

    external fun uniffi_prirotra_core_fn_func_srp_generate_ephemeral(
    `uniffi_out_err`: UniffiRustCallStatus
    ): RustBuffer.ByValue

    external fun uniffi_prirotra_core_fn_func_srp_generate_salt(
    `uniffi_out_err`: UniffiRustCallStatus
    ): RustBuffer.ByValue

    /**
     * Four same-typed buffers feed one Byte result. As with the other Byte results, converting it
     * is left to the caller.
     */
    external fun uniffi_prirotra_core_fn_func_srp_verify_session(`clientPublic`: RustBuffer.ByValue,`clientProof`: RustBuffer.ByValue,`sessionKey`: RustBuffer.ByValue,`serverProof`: RustBuffer.ByValue,
    `uniffi_out_err`: UniffiRustCallStatus
    ): Byte

    external fun uniffi_prirotra_core_fn_func_symmetric_decrypt(`base64Ciphertext`: RustBuffer.ByValue,`keyBase64`: RustBuffer.ByValue,
    `uniffi_out_err`: UniffiRustCallStatus
    ): RustBuffer.ByValue

    external fun uniffi_prirotra_core_fn_func_symmetric_decrypt_bytes(`encrypted`: RustBuffer.ByValue,`keyBase64`: RustBuffer.ByValue,
    `uniffi_out_err`: UniffiRustCallStatus
    ): RustBuffer.ByValue

    external fun uniffi_prirotra_core_fn_func_symmetric_encrypt_bytes(`plaintext`: RustBuffer.ByValue,`keyBase64`: RustBuffer.ByValue,
    `uniffi_out_err`: UniffiRustCallStatus
    ): RustBuffer.ByValue

    external fun uniffi_prirotra_core_fn_func_vault_blob_decrypt(`encryptedBlob`: RustBuffer.ByValue,`key`: RustBuffer.ByValue,
    `uniffi_out_err`: UniffiRustCallStatus
    ): RustBuffer.ByValue

    external fun uniffi_prirotra_core_fn_func_vault_blob_encrypt(`sqliteBytes`: RustBuffer.ByValue,`key`: RustBuffer.ByValue,
    `uniffi_out_err`: UniffiRustCallStatus
    ): RustBuffer.ByValue

    external fun uniffi_prirotra_core_fn_func_vault_codec_logo_content_hash(`bytes`: RustBuffer.ByValue,
    `uniffi_out_err`: UniffiRustCallStatus
    ): RustBuffer.ByValue

    external fun uniffi_prirotra_core_fn_func_vault_codec_logo_id_for(`manifestId`: RustBuffer.ByValue,`kind`: RustBuffer.ByValue,`source`: RustBuffer.ByValue,
    `uniffi_out_err`: UniffiRustCallStatus
    ): RustBuffer.ByValue

    /**
     * Each method_ function takes the object's Long as ptr first. Nothing here serializes calls
     * made on the same ptr from different threads. The explicit Unit return means the only result
     * is the status.
     */
    external fun uniffi_prirotra_core_fn_method_sqlitememorydatabase_add_passkey_to_item(`ptr`: Long,`itemId`: RustBuffer.ByValue,`manifestId`: RustBuffer.ByValue,`passkey`: RustBuffer.ByValue,`url`: RustBuffer.ByValue,`logo`: RustBuffer.ByValue,
    `uniffi_out_err`: UniffiRustCallStatus
    ): Unit

    /**
     * Returns a Long rather than a buffer. The declaration fixes only its width, and its meaning
     * is set natively.
     */
    external fun uniffi_prirotra_core_fn_method_sqlitememorydatabase_append_field_value(`ptr`: Long,`itemId`: RustBuffer.ByValue,`manifestId`: RustBuffer.ByValue,`fieldKey`: RustBuffer.ByValue,`value`: RustBuffer.ByValue,
    `uniffi_out_err`: UniffiRustCallStatus
    ): Long

    external fun uniffi_prirotra_core_fn_method_sqlitememorydatabase_create_item_with_passkey(`ptr`: Long,`manifestId`: RustBuffer.ByValue,`itemId`: RustBuffer.ByValue,`itemName`: RustBuffer.ByValue,`url`: RustBuffer.ByValue,`userName`: RustBuffer.ByValue,`passkey`: RustBuffer.ByValue,`logo`: RustBuffer.ByValue,
    `uniffi_out_err`: UniffiRustCallStatus
    ): Unit

    external fun uniffi_prirotra_core_fn_method_sqlitememorydatabase_credential_exchange_export(`ptr`: Long,`optionsJson`: RustBuffer.ByValue,
    `uniffi_out_err`: UniffiRustCallStatus
    ): RustBuffer.ByValue

    /**
     * Takes all its statements in one buffer and returns Unit, so success or failure is visible
     * only in the status.
     */
    external fun uniffi_prirotra_core_fn_method_sqlitememorydatabase_exec(`ptr`: Long,`statementsJson`: RustBuffer.ByValue,
    `uniffi_out_err`: UniffiRustCallStatus
    ): Unit

    /**
     * execute returns a Long while execute_batch below returns Unit, so only the single-statement
     * form hands back a number.
     */
    external fun uniffi_prirotra_core_fn_method_sqlitememorydatabase_execute(`ptr`: Long,`sql`: RustBuffer.ByValue,`params`: RustBuffer.ByValue,
    `uniffi_out_err`: UniffiRustCallStatus
    ): Long

    external fun uniffi_prirotra_core_fn_method_sqlitememorydatabase_execute_batch(`ptr`: Long,`sql`: RustBuffer.ByValue,
    `uniffi_out_err`: UniffiRustCallStatus
    ): Unit

    external fun uniffi_prirotra_core_fn_method_sqlitememorydatabase_export(`ptr`: Long,
    `uniffi_out_err`: UniffiRustCallStatus
    ): RustBuffer.ByValue

    external fun uniffi_prirotra_core_fn_method_sqlitememorydatabase_get_all_active_items(`ptr`: Long,
    `uniffi_out_err`: UniffiRustCallStatus
    ): RustBuffer.ByValue

    external fun uniffi_prirotra_core_fn_method_sqlitememorydatabase_get_all_passkeys_with_items(`ptr`: Long,
    `uniffi_out_err`: UniffiRustCallStatus
    ): RustBuffer.ByValue

    external fun uniffi_prirotra_core_fn_method_sqlitememorydatabase_get_items_without_passkey_for_rp_id(`ptr`: Long,`rpId`: RustBuffer.ByValue,`rpName`: RustBuffer.ByValue,`userName`: RustBuffer.ByValue,
    `uniffi_out_err`: UniffiRustCallStatus
    ): RustBuffer.ByValue

    external fun uniffi_prirotra_core_fn_method_sqlitememorydatabase_get_passkey_by_credential_id(`ptr`: Long,`rpId`: RustBuffer.ByValue,`credentialId`: RustBuffer.ByValue,
    `uniffi_out_err`: UniffiRustCallStatus
    ): RustBuffer.ByValue

    external fun uniffi_prirotra_core_fn_method_sqlitememorydatabase_get_passkey_by_id(`ptr`: Long,`passkeyId`: RustBuffer.ByValue,
    `uniffi_out_err`: UniffiRustCallStatus
    ): RustBuffer.ByValue

    external fun uniffi_prirotra_core_fn_method_sqlitememorydatabase_get_passkey_in_manifest(`ptr`: Long,`passkeyId`: RustBuffer.ByValue,`manifestId`: RustBuffer.ByValue,
    `uniffi_out_err`: UniffiRustCallStatus
    ): RustBuffer.ByValue

    external fun uniffi_prirotra_core_fn_method_sqlitememorydatabase_get_passkeys_for_item(`ptr`: Long,`itemId`: RustBuffer.ByValue,`manifestId`: RustBuffer.ByValue,
    `uniffi_out_err`: UniffiRustCallStatus
    ): RustBuffer.ByValue

    external fun uniffi_prirotra_core_fn_method_sqlitememorydatabase_get_passkeys_for_rp_id(`ptr`: Long,`rpId`: RustBuffer.ByValue,`userName`: RustBuffer.ByValue,`userHandle`: RustBuffer.ByValue,
    `uniffi_out_err`: UniffiRustCallStatus
    ): RustBuffer.ByValue

    external fun uniffi_prirotra_core_fn_method_sqlitememorydatabase_get_totp_codes_for_item(`ptr`: Long,`itemId`: RustBuffer.ByValue,`manifestId`: RustBuffer.ByValue,
    `uniffi_out_err`: UniffiRustCallStatus
    ): RustBuffer.ByValue

    external fun uniffi_prirotra_core_fn_method_sqlitememorydatabase_query(`ptr`: Long,`sql`: RustBuffer.ByValue,`paramsJson`: RustBuffer.ByValue,
    `uniffi_out_err`: UniffiRustCallStatus
    ): RustBuffer.ByValue

    /**
     * Same shape as query above: ptr, sql and a second buffer (params here, paramsJson there).
     * Both return a RustBuffer.ByValue for the caller to decode.
     */
    external fun uniffi_prirotra_core_fn_method_sqlitememorydatabase_query_values(`ptr`: Long,`sql`: RustBuffer.ByValue,`params`: RustBuffer.ByValue,
    `uniffi_out_err`: UniffiRustCallStatus
    ): RustBuffer.ByValue

    /**
     * Returns a Byte, not a buffer, so callers get a single byte back and convert it themselves.
     */
    external fun uniffi_prirotra_core_fn_method_sqlitememorydatabase_record_item_use(`ptr`: Long,`itemId`: RustBuffer.ByValue,`manifestId`: RustBuffer.ByValue,`deviceId`: RustBuffer.ByValue,`action`: RustBuffer.ByValue,
    `uniffi_out_err`: UniffiRustCallStatus
    ): Byte

    /**
     * Unlike add_passkey_to_item, which returns Unit, this returns a RustBuffer.ByValue that the
     * caller must decode.
     */
    external fun uniffi_prirotra_core_fn_method_sqlitememorydatabase_replace_passkey(`ptr`: Long,`oldPasskeyId`: RustBuffer.ByValue,`manifestId`: RustBuffer.ByValue,`passkey`: RustBuffer.ByValue,`url`: RustBuffer.ByValue,`logo`: RustBuffer.ByValue,
    `uniffi_out_err`: UniffiRustCallStatus
    ): RustBuffer.ByValue

    /**
     * The session's progress sits behind ptr, so command_bytes, next_command and resume act on
     * shared native state. These declarations do not enforce any order among them.
     */
    external fun uniffi_prirotra_core_fn_method_vaultsyncsession_command_bytes(`ptr`: Long,
    `uniffi_out_err`: UniffiRustCallStatus
    ): RustBuffer.ByValue

    external fun uniffi_prirotra_core_fn_method_vaultsyncsession_next_command(`ptr`: Long,
    `uniffi_out_err`: UniffiRustCallStatus
    ): RustBuffer.ByValue

    /**
     * resume returns Unit, so its effect can be observed only through later calls on the same ptr
     * or through the status argument.
     */
    external fun uniffi_prirotra_core_fn_method_vaultsyncsession_resume(`ptr`: Long,`responseJson`: RustBuffer.ByValue,`bytes`: RustBuffer.ByValue,
    `uniffi_out_err`: UniffiRustCallStatus
    ): Unit
    
}
