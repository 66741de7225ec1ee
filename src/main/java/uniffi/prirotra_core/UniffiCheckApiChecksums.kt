package uniffi.prirotra_core

/**
 * Compares each API checksum the native library reports with the one these bindings were
 * generated against. A mismatch means the library and the bindings come from different builds
 * of the core, so a call could pass the wrong arguments.
 */
internal fun uniffiCheckApiChecksums(lib: IntegrityCheckingUniffiLib) {
    if (lib.uniffi_prirotra_core_checksum_func_argon2_derive_key() != 50515) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_prirotra_core_checksum_func_create_account_key_hierarchy_json() != 35414) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_prirotra_core_checksum_func_mobile_login_public_key_hash() != 64088) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_prirotra_core_checksum_func_mobile_login_verification_code() != 30637) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_prirotra_core_checksum_func_decrypt_manifest_invitation_name() != 55037) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_prirotra_core_checksum_func_reencrypt_account_key_json() != 13789) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_prirotra_core_checksum_func_mobile_login_encrypt_account_key() != 32385) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_prirotra_core_checksum_func_open_key_chain_with_unlock_key() != 6629) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_prirotra_core_checksum_func_open_key_chain_with_account_key() != 14593) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_prirotra_core_checksum_func_passkey_create() != 19105) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_prirotra_core_checksum_func_passkey_get_assertion() != 27388) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_prirotra_core_checksum_func_passkey_bytes_to_guid() != 15593) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_prirotra_core_checksum_func_passkey_guid_to_bytes() != 49203) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_prirotra_core_checksum_func_passkey_pkcs8_to_jwk() != 45974) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_prirotra_core_checksum_func_passkey_pick_algorithm() != 42625) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_prirotra_core_checksum_func_is_rp_id_allowed_for_host() != 50890) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_prirotra_core_checksum_func_is_related_origin_allowed() != 13851) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_prirotra_core_checksum_func_extract_domain() != 20681) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_prirotra_core_checksum_func_extract_root_domain() != 31727) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_prirotra_core_checksum_func_vault_codec_logo_content_hash() != 57273) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_prirotra_core_checksum_func_vault_codec_logo_id_for() != 2429) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_prirotra_core_checksum_func_account_signing_key_fingerprint() != 16506) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_prirotra_core_checksum_func_filter_credentials_json() != 62836) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_prirotra_core_checksum_func_extract_email_attachment() != 41859) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_prirotra_core_checksum_func_parse_email_source() != 3627) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_prirotra_core_checksum_func_rebuild_email_source() != 37758) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_prirotra_core_checksum_func_decode_email_source() != 13662) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_prirotra_core_checksum_func_favicon_source_key() != 12338) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_prirotra_core_checksum_func_select_favicon_target() != 61016) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_prirotra_core_checksum_func_generate_identity() != 10162) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_prirotra_core_checksum_func_generate_identity_email_prefix() != 9667) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_prirotra_core_checksum_func_generate_identity_username() != 21745) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_prirotra_core_checksum_func_get_identity_languages() != 44138) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_prirotra_core_checksum_func_get_identity_age_ranges() != 31429) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_prirotra_core_checksum_func_generate_totp_code() != 21852) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_prirotra_core_checksum_func_generate_password() != 46646) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_prirotra_core_checksum_func_get_diceware_languages() != 58689) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_prirotra_core_checksum_func_generate_random_email_prefix() != 16104) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_prirotra_core_checksum_func_normalize_svg_logo() != 45860) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_prirotra_core_checksum_func_pin_generate_salt() != 58950) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_prirotra_core_checksum_func_pin_encrypt() != 49064) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_prirotra_core_checksum_func_pin_decrypt() != 32550) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_prirotra_core_checksum_func_pin_register_failure() != 52171) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_prirotra_core_checksum_func_pin_is_locked() != 59543) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_prirotra_core_checksum_func_derive_srp_password_hash() != 6802) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_prirotra_core_checksum_func_srp_generate_salt() != 34319) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_prirotra_core_checksum_func_srp_derive_private_key() != 49394) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_prirotra_core_checksum_func_srp_derive_verifier() != 12149) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_prirotra_core_checksum_func_srp_generate_ephemeral() != 31050) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_prirotra_core_checksum_func_srp_derive_session() != 11638) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_prirotra_core_checksum_func_srp_verify_session() != 20135) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_prirotra_core_checksum_func_vault_blob_decrypt() != 38583) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_prirotra_core_checksum_func_vault_blob_encrypt() != 34714) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_prirotra_core_checksum_func_rsa_decrypt() != 63170) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_prirotra_core_checksum_func_symmetric_encrypt_bytes() != 52457) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_prirotra_core_checksum_func_symmetric_decrypt_bytes() != 50135) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_prirotra_core_checksum_func_symmetric_decrypt() != 8987) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_prirotra_core_checksum_func_avex_encrypt() != 44434) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_prirotra_core_checksum_constructor_sqlitememorydatabase_from_bytes() != 23488) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_prirotra_core_checksum_method_sqlitememorydatabase_add_passkey_to_item() != 25031) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_prirotra_core_checksum_method_sqlitememorydatabase_append_field_value() != 7631) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_prirotra_core_checksum_method_sqlitememorydatabase_create_item_with_passkey() != 33182) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_prirotra_core_checksum_method_sqlitememorydatabase_credential_exchange_export() != 56258) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_prirotra_core_checksum_method_sqlitememorydatabase_exec() != 20023) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_prirotra_core_checksum_method_sqlitememorydatabase_execute() != 3993) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_prirotra_core_checksum_method_sqlitememorydatabase_execute_batch() != 17964) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_prirotra_core_checksum_method_sqlitememorydatabase_export() != 40386) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_prirotra_core_checksum_method_sqlitememorydatabase_get_all_active_items() != 37933) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_prirotra_core_checksum_method_sqlitememorydatabase_get_all_passkeys_with_items() != 11951) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_prirotra_core_checksum_method_sqlitememorydatabase_get_items_without_passkey_for_rp_id() != 29123) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_prirotra_core_checksum_method_sqlitememorydatabase_get_passkey_by_credential_id() != 21247) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_prirotra_core_checksum_method_sqlitememorydatabase_get_passkey_by_id() != 45705) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_prirotra_core_checksum_method_sqlitememorydatabase_get_passkey_in_manifest() != 17006) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_prirotra_core_checksum_method_sqlitememorydatabase_get_passkeys_for_item() != 62636) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_prirotra_core_checksum_method_sqlitememorydatabase_get_passkeys_for_rp_id() != 33821) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_prirotra_core_checksum_method_sqlitememorydatabase_get_totp_codes_for_item() != 42394) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_prirotra_core_checksum_method_sqlitememorydatabase_query() != 53802) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_prirotra_core_checksum_method_sqlitememorydatabase_query_values() != 50702) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_prirotra_core_checksum_method_sqlitememorydatabase_record_item_use() != 55685) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_prirotra_core_checksum_method_sqlitememorydatabase_replace_passkey() != 18273) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_prirotra_core_checksum_constructor_vaultsyncsession_new() != 16020) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_prirotra_core_checksum_method_vaultsyncsession_command_bytes() != 15304) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_prirotra_core_checksum_method_vaultsyncsession_next_command() != 44551) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_prirotra_core_checksum_method_vaultsyncsession_resume() != 10662) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
}
