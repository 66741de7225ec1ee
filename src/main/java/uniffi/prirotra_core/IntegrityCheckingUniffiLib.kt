/*
 * Binds a set of no-argument native functions of the prirotra_core library to this Kotlin object
 * through JNA direct mapping, then hands the object to two check routines before anything else can
 * use it. Initialization happens once, the first time the object is touched, and ensureInitialized
 * exists only to trigger it. The externals come in groups: free-function entries, then the
 * sqlitememorydatabase and vaultsyncsession constructor and method entries, then the
 * contract-version entry, each returning a 32-bit Int. Registration must come first, because every
 * later step reaches the library through these bindings.
 */
package uniffi.prirotra_core

import com.sun.jna.Native

// Integrity check: verifies the contract version and API checksums of the native library.
@Suppress("UNUSED_PARAMETER")
internal object IntegrityCheckingUniffiLib {
    /**
     * Runs as part of JVM class initialization, so it executes at most once, and other threads
     * touching the object wait for it to finish. If any step throws, the first access fails with
     * ExceptionInInitializerError and later accesses fail with NoClassDefFoundError. The object
     * then stays unusable for the life of its class loader.
     */
    init {
        // Native.register binds every external method declared here to the native symbol of the
        // same name in the library that findLibraryName resolves. A name the library does not
        // export makes registration throw, so each declaration below must match an exported symbol
        // exactly.
        Native.register(IntegrityCheckingUniffiLib::class.java, findLibraryName(componentName = "prirotra_core"))
        // Passes the object itself, so the check can call the externals that are now registered.
        // Calling any of them before the register call would throw UnsatisfiedLinkError, which is
        // why this step follows it.
        uniffiCheckContractApiVersion(this)
        // Runs only after the contract check returns; if that check throws, this one never runs.
        uniffiCheckApiChecksums(this)
    }

    /**
     * Has no body. Calling it only forces the init block to run, so registration and both checks
     * happen at this call rather than at some later first use.
     */
    internal fun ensureInitialized() {}

    /**
     * Each external here takes no arguments and returns a C int mapped to Int. Its name must equal
     * the exported native symbol, so renaming one breaks registration for the whole object.
     */
    external fun uniffi_prirotra_core_checksum_func_argon2_derive_key(): Int

    external fun uniffi_prirotra_core_checksum_func_create_account_key_hierarchy_json(): Int

    external fun uniffi_prirotra_core_checksum_func_mobile_login_public_key_hash(): Int

    external fun uniffi_prirotra_core_checksum_func_mobile_login_verification_code(): Int

    external fun uniffi_prirotra_core_checksum_func_decrypt_manifest_invitation_name(): Int

    external fun uniffi_prirotra_core_checksum_func_reencrypt_account_key_json(): Int

    external fun uniffi_prirotra_core_checksum_func_mobile_login_encrypt_account_key(): Int

    external fun uniffi_prirotra_core_checksum_func_open_key_chain_with_unlock_key(): Int

    external fun uniffi_prirotra_core_checksum_func_open_key_chain_with_account_key(): Int

    external fun uniffi_prirotra_core_checksum_func_passkey_create(): Int

    external fun uniffi_prirotra_core_checksum_func_passkey_get_assertion(): Int

    external fun uniffi_prirotra_core_checksum_func_passkey_bytes_to_guid(): Int

    external fun uniffi_prirotra_core_checksum_func_passkey_guid_to_bytes(): Int

    external fun uniffi_prirotra_core_checksum_func_passkey_pkcs8_to_jwk(): Int

    external fun uniffi_prirotra_core_checksum_func_passkey_pick_algorithm(): Int

    external fun uniffi_prirotra_core_checksum_func_is_rp_id_allowed_for_host(): Int

    external fun uniffi_prirotra_core_checksum_func_is_related_origin_allowed(): Int

    external fun uniffi_prirotra_core_checksum_func_extract_domain(): Int

    external fun uniffi_prirotra_core_checksum_func_extract_root_domain(): Int

    external fun uniffi_prirotra_core_checksum_func_vault_codec_logo_content_hash(): Int

    external fun uniffi_prirotra_core_checksum_func_vault_codec_logo_id_for(): Int

    external fun uniffi_prirotra_core_checksum_func_account_signing_key_fingerprint(): Int

    external fun uniffi_prirotra_core_checksum_func_filter_credentials_json(): Int

    external fun uniffi_prirotra_core_checksum_func_extract_email_attachment(): Int

    external fun uniffi_prirotra_core_checksum_func_parse_email_source(): Int

    external fun uniffi_prirotra_core_checksum_func_rebuild_email_source(): Int

    external fun uniffi_prirotra_core_checksum_func_decode_email_source(): Int

    external fun uniffi_prirotra_core_checksum_func_favicon_source_key(): Int

    external fun uniffi_prirotra_core_checksum_func_select_favicon_target(): Int

    external fun uniffi_prirotra_core_checksum_func_generate_identity(): Int

    external fun uniffi_prirotra_core_checksum_func_generate_identity_email_prefix(): Int

    external fun uniffi_prirotra_core_checksum_func_generate_identity_username(): Int

    external fun uniffi_prirotra_core_checksum_func_get_identity_languages(): Int

    external fun uniffi_prirotra_core_checksum_func_get_identity_age_ranges(): Int

    external fun uniffi_prirotra_core_checksum_func_generate_totp_code(): Int

    external fun uniffi_prirotra_core_checksum_func_generate_password(): Int

    external fun uniffi_prirotra_core_checksum_func_get_diceware_languages(): Int

    external fun uniffi_prirotra_core_checksum_func_generate_random_email_prefix(): Int

    external fun uniffi_prirotra_core_checksum_func_normalize_svg_logo(): Int

    external fun uniffi_prirotra_core_checksum_func_pin_generate_salt(): Int

    external fun uniffi_prirotra_core_checksum_func_pin_encrypt(): Int

    external fun uniffi_prirotra_core_checksum_func_pin_decrypt(): Int

    external fun uniffi_prirotra_core_checksum_func_pin_register_failure(): Int

    external fun uniffi_prirotra_core_checksum_func_pin_is_locked(): Int

    external fun uniffi_prirotra_core_checksum_func_derive_srp_password_hash(): Int

    external fun uniffi_prirotra_core_checksum_func_srp_generate_salt(): Int

    external fun uniffi_prirotra_core_checksum_func_srp_derive_private_key(): Int

    external fun uniffi_prirotra_core_checksum_func_srp_derive_verifier(): Int

    external fun uniffi_prirotra_core_checksum_func_srp_generate_ephemeral(): Int

    external fun uniffi_prirotra_core_checksum_func_srp_derive_session(): Int

    external fun uniffi_prirotra_core_checksum_func_srp_verify_session(): Int

    external fun uniffi_prirotra_core_checksum_func_vault_blob_decrypt(): Int

    external fun uniffi_prirotra_core_checksum_func_vault_blob_encrypt(): Int

    external fun uniffi_prirotra_core_checksum_func_rsa_decrypt(): Int

    external fun uniffi_prirotra_core_checksum_func_symmetric_encrypt_bytes(): Int

    external fun uniffi_prirotra_core_checksum_func_symmetric_decrypt_bytes(): Int

    external fun uniffi_prirotra_core_checksum_func_symmetric_decrypt(): Int

    external fun uniffi_prirotra_core_checksum_func_avex_encrypt(): Int

    /**
     * Entries named with constructor_ and method_ have the same no-argument, Int-returning shape
     * as the function entries above, and they are registered and reached the same way.
     */
    external fun uniffi_prirotra_core_checksum_constructor_sqlitememorydatabase_from_bytes(): Int

    external fun uniffi_prirotra_core_checksum_method_sqlitememorydatabase_add_passkey_to_item(): Int

    external fun uniffi_prirotra_core_checksum_method_sqlitememorydatabase_append_field_value(): Int

    external fun uniffi_prirotra_core_checksum_method_sqlitememorydatabase_create_item_with_passkey(): Int

    external fun uniffi_prirotra_core_checksum_method_sqlitememorydatabase_credential_exchange_export(): Int

    external fun uniffi_prirotra_core_checksum_method_sqlitememorydatabase_exec(): Int

    external fun uniffi_prirotra_core_checksum_method_sqlitememorydatabase_execute(): Int

    external fun uniffi_prirotra_core_checksum_method_sqlitememorydatabase_execute_batch(): Int

    external fun uniffi_prirotra_core_checksum_method_sqlitememorydatabase_export(): Int

    external fun uniffi_prirotra_core_checksum_method_sqlitememorydatabase_get_all_active_items(): Int

    external fun uniffi_prirotra_core_checksum_method_sqlitememorydatabase_get_all_passkeys_with_items(): Int

    external fun uniffi_prirotra_core_checksum_method_sqlitememorydatabase_get_items_without_passkey_for_rp_id(): Int

    external fun uniffi_prirotra_core_checksum_method_sqlitememorydatabase_get_passkey_by_credential_id(): Int

    external fun uniffi_prirotra_core_checksum_method_sqlitememorydatabase_get_passkey_by_id(): Int

    external fun uniffi_prirotra_core_checksum_method_sqlitememorydatabase_get_passkey_in_manifest(): Int

    external fun uniffi_prirotra_core_checksum_method_sqlitememorydatabase_get_passkeys_for_item(): Int

    external fun uniffi_prirotra_core_checksum_method_sqlitememorydatabase_get_passkeys_for_rp_id(): Int

    external fun uniffi_prirotra_core_checksum_method_sqlitememorydatabase_get_totp_codes_for_item(): Int

    external fun uniffi_prirotra_core_checksum_method_sqlitememorydatabase_query(): Int

    external fun uniffi_prirotra_core_checksum_method_sqlitememorydatabase_query_values(): Int

    external fun uniffi_prirotra_core_checksum_method_sqlitememorydatabase_record_item_use(): Int

    external fun uniffi_prirotra_core_checksum_method_sqlitememorydatabase_replace_passkey(): Int

    /**
     * The vaultsyncsession entries are also bound by exact symbol name. Adding one here without a
     * matching export makes the init block throw.
     */
    external fun uniffi_prirotra_core_checksum_constructor_vaultsyncsession_new(): Int

    external fun uniffi_prirotra_core_checksum_method_vaultsyncsession_command_bytes(): Int

    external fun uniffi_prirotra_core_checksum_method_vaultsyncsession_next_command(): Int

    external fun uniffi_prirotra_core_checksum_method_vaultsyncsession_resume(): Int

    /**
     * Declared after all the others but bound together with them, because registration maps by
     * name, not by the order of declaration.
     */
    external fun ffi_prirotra_core_uniffi_contract_version(): Int
}
