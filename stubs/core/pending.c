/*
 * Stand-in for the native core libprirotra_core, whose source can't be had here.
 *
 * The core functions this stand-in does not do yet. Each only takes its arguments (freeing
 * the buffers it owns) and reports an internal error; whoever implements one moves it out of
 * here into the file of its area.
 */
#include "core.h"

CORE_EXPORT RustBuffer uniffi_prirotra_core_fn_func_account_signing_key_fingerprint(RustBuffer encrypted_signing_private_key, RustBuffer account_key, RustCallStatus *status)
{
    core_buffer_free(encrypted_signing_private_key);
    core_buffer_free(account_key);
    core_pending(status, __func__);
    return CORE_NO_BUFFER;
}

CORE_EXPORT RustBuffer uniffi_prirotra_core_fn_func_avex_encrypt(RustBuffer avux, RustBuffer password, RustBuffer exported_at, RustBuffer app_version, RustCallStatus *status)
{
    core_buffer_free(avux);
    core_buffer_free(password);
    core_buffer_free(exported_at);
    core_buffer_free(app_version);
    core_pending(status, __func__);
    return CORE_NO_BUFFER;
}

CORE_EXPORT RustBuffer uniffi_prirotra_core_fn_func_decode_email_source(RustBuffer source, RustCallStatus *status)
{
    core_buffer_free(source);
    core_pending(status, __func__);
    return CORE_NO_BUFFER;
}

CORE_EXPORT RustBuffer uniffi_prirotra_core_fn_func_derive_srp_password_hash(RustBuffer unlock_key, RustBuffer encryption_type, RustCallStatus *status)
{
    core_buffer_free(unlock_key);
    core_buffer_free(encryption_type);
    core_pending(status, __func__);
    return CORE_NO_BUFFER;
}

CORE_EXPORT RustBuffer uniffi_prirotra_core_fn_func_extract_domain(RustBuffer url, RustCallStatus *status)
{
    core_buffer_free(url);
    core_pending(status, __func__);
    return CORE_NO_BUFFER;
}

CORE_EXPORT RustBuffer uniffi_prirotra_core_fn_func_extract_email_attachment(RustBuffer source, int32_t index, RustBuffer detached_body, RustCallStatus *status)
{
    core_buffer_free(source);
    (void)index;
    core_buffer_free(detached_body);
    core_pending(status, __func__);
    return CORE_NO_BUFFER;
}

CORE_EXPORT RustBuffer uniffi_prirotra_core_fn_func_extract_root_domain(RustBuffer domain, RustCallStatus *status)
{
    core_buffer_free(domain);
    core_pending(status, __func__);
    return CORE_NO_BUFFER;
}

CORE_EXPORT RustBuffer uniffi_prirotra_core_fn_func_favicon_source_key(RustBuffer url, RustCallStatus *status)
{
    core_buffer_free(url);
    core_pending(status, __func__);
    return CORE_NO_BUFFER;
}

CORE_EXPORT RustBuffer uniffi_prirotra_core_fn_func_filter_credentials_json(RustBuffer input_json, RustCallStatus *status)
{
    core_buffer_free(input_json);
    core_pending(status, __func__);
    return CORE_NO_BUFFER;
}

CORE_EXPORT RustBuffer uniffi_prirotra_core_fn_func_generate_identity(RustBuffer request_json, RustCallStatus *status)
{
    core_buffer_free(request_json);
    core_pending(status, __func__);
    return CORE_NO_BUFFER;
}

CORE_EXPORT RustBuffer uniffi_prirotra_core_fn_func_generate_identity_email_prefix(RustBuffer input_json, RustCallStatus *status)
{
    core_buffer_free(input_json);
    core_pending(status, __func__);
    return CORE_NO_BUFFER;
}

CORE_EXPORT RustBuffer uniffi_prirotra_core_fn_func_generate_identity_username(RustBuffer input_json, RustCallStatus *status)
{
    core_buffer_free(input_json);
    core_pending(status, __func__);
    return CORE_NO_BUFFER;
}

CORE_EXPORT RustBuffer uniffi_prirotra_core_fn_func_generate_password(RustBuffer settings_json, RustCallStatus *status)
{
    core_buffer_free(settings_json);
    core_pending(status, __func__);
    return CORE_NO_BUFFER;
}

CORE_EXPORT RustBuffer uniffi_prirotra_core_fn_func_generate_random_email_prefix(int32_t length, RustCallStatus *status)
{
    (void)length;
    core_pending(status, __func__);
    return CORE_NO_BUFFER;
}

CORE_EXPORT RustBuffer uniffi_prirotra_core_fn_func_get_diceware_languages(RustCallStatus *status)
{
    core_pending(status, __func__);
    return CORE_NO_BUFFER;
}

CORE_EXPORT RustBuffer uniffi_prirotra_core_fn_func_get_identity_age_ranges(RustCallStatus *status)
{
    core_pending(status, __func__);
    return CORE_NO_BUFFER;
}

CORE_EXPORT RustBuffer uniffi_prirotra_core_fn_func_get_identity_languages(RustCallStatus *status)
{
    core_pending(status, __func__);
    return CORE_NO_BUFFER;
}

CORE_EXPORT RustBuffer uniffi_prirotra_core_fn_func_mobile_login_public_key_hash(RustBuffer public_key_jwk, RustCallStatus *status)
{
    core_buffer_free(public_key_jwk);
    core_pending(status, __func__);
    return CORE_NO_BUFFER;
}

CORE_EXPORT RustBuffer uniffi_prirotra_core_fn_func_mobile_login_verification_code(RustBuffer public_key_jwk, RustCallStatus *status)
{
    core_buffer_free(public_key_jwk);
    core_pending(status, __func__);
    return CORE_NO_BUFFER;
}

CORE_EXPORT RustBuffer uniffi_prirotra_core_fn_func_normalize_svg_logo(RustBuffer svg, int8_t dark, RustCallStatus *status)
{
    core_buffer_free(svg);
    (void)dark;
    core_pending(status, __func__);
    return CORE_NO_BUFFER;
}

CORE_EXPORT RustBuffer uniffi_prirotra_core_fn_func_open_key_chain_with_account_key(RustBuffer account_key, RustBuffer encrypted_vek, RustBuffer encrypted_account_private_key, RustCallStatus *status)
{
    core_buffer_free(account_key);
    core_buffer_free(encrypted_vek);
    core_buffer_free(encrypted_account_private_key);
    core_pending(status, __func__);
    return CORE_NO_BUFFER;
}

CORE_EXPORT RustBuffer uniffi_prirotra_core_fn_func_parse_email_source(RustBuffer source, RustCallStatus *status)
{
    core_buffer_free(source);
    core_pending(status, __func__);
    return CORE_NO_BUFFER;
}

CORE_EXPORT RustBuffer uniffi_prirotra_core_fn_func_passkey_bytes_to_guid(RustBuffer bytes, RustCallStatus *status)
{
    core_buffer_free(bytes);
    core_pending(status, __func__);
    return CORE_NO_BUFFER;
}

CORE_EXPORT RustBuffer uniffi_prirotra_core_fn_func_passkey_get_assertion(RustBuffer rp_id, RustBuffer client_data_hash, RustBuffer private_key_jwk, int8_t uv_performed, RustBuffer prf_inputs, RustBuffer prf_secret, RustCallStatus *status)
{
    core_buffer_free(rp_id);
    core_buffer_free(client_data_hash);
    core_buffer_free(private_key_jwk);
    (void)uv_performed;
    core_buffer_free(prf_inputs);
    core_buffer_free(prf_secret);
    core_pending(status, __func__);
    return CORE_NO_BUFFER;
}

CORE_EXPORT RustBuffer uniffi_prirotra_core_fn_func_passkey_guid_to_bytes(RustBuffer guid, RustCallStatus *status)
{
    core_buffer_free(guid);
    core_pending(status, __func__);
    return CORE_NO_BUFFER;
}

CORE_EXPORT int64_t uniffi_prirotra_core_fn_func_passkey_pick_algorithm(RustBuffer requested, RustCallStatus *status)
{
    core_buffer_free(requested);
    core_pending(status, __func__);
    return 0;
}

CORE_EXPORT RustBuffer uniffi_prirotra_core_fn_func_rebuild_email_source(RustBuffer source, RustBuffer detached_bodies, RustCallStatus *status)
{
    core_buffer_free(source);
    core_buffer_free(detached_bodies);
    core_pending(status, __func__);
    return CORE_NO_BUFFER;
}

CORE_EXPORT RustBuffer uniffi_prirotra_core_fn_func_reencrypt_account_key_json(RustBuffer encrypted_account_key, RustBuffer old_unlock_key, RustBuffer new_unlock_key, RustCallStatus *status)
{
    core_buffer_free(encrypted_account_key);
    core_buffer_free(old_unlock_key);
    core_buffer_free(new_unlock_key);
    core_pending(status, __func__);
    return CORE_NO_BUFFER;
}

CORE_EXPORT RustBuffer uniffi_prirotra_core_fn_func_select_favicon_target(RustBuffer urls, RustCallStatus *status)
{
    core_buffer_free(urls);
    core_pending(status, __func__);
    return CORE_NO_BUFFER;
}

CORE_EXPORT RustBuffer uniffi_prirotra_core_fn_func_symmetric_decrypt(RustBuffer base64_ciphertext, RustBuffer key_base64, RustCallStatus *status)
{
    core_buffer_free(base64_ciphertext);
    core_buffer_free(key_base64);
    core_pending(status, __func__);
    return CORE_NO_BUFFER;
}

CORE_EXPORT RustBuffer uniffi_prirotra_core_fn_func_symmetric_decrypt_bytes(RustBuffer encrypted, RustBuffer key_base64, RustCallStatus *status)
{
    core_buffer_free(encrypted);
    core_buffer_free(key_base64);
    core_pending(status, __func__);
    return CORE_NO_BUFFER;
}

CORE_EXPORT RustBuffer uniffi_prirotra_core_fn_func_symmetric_encrypt_bytes(RustBuffer plaintext, RustBuffer key_base64, RustCallStatus *status)
{
    core_buffer_free(plaintext);
    core_buffer_free(key_base64);
    core_pending(status, __func__);
    return CORE_NO_BUFFER;
}

CORE_EXPORT RustBuffer uniffi_prirotra_core_fn_func_vault_codec_logo_content_hash(RustBuffer bytes, RustCallStatus *status)
{
    core_buffer_free(bytes);
    core_pending(status, __func__);
    return CORE_NO_BUFFER;
}

CORE_EXPORT RustBuffer uniffi_prirotra_core_fn_func_vault_codec_logo_id_for(RustBuffer manifest_id, RustBuffer kind, RustBuffer source, RustCallStatus *status)
{
    core_buffer_free(manifest_id);
    core_buffer_free(kind);
    core_buffer_free(source);
    core_pending(status, __func__);
    return CORE_NO_BUFFER;
}

CORE_EXPORT RustBuffer uniffi_prirotra_core_fn_method_sqlitememorydatabase_get_passkey_by_credential_id(int64_t ptr, RustBuffer rp_id, RustBuffer credential_id, RustCallStatus *status)
{
    (void)ptr;
    core_buffer_free(rp_id);
    core_buffer_free(credential_id);
    core_pending(status, __func__);
    return CORE_NO_BUFFER;
}

CORE_EXPORT RustBuffer uniffi_prirotra_core_fn_method_sqlitememorydatabase_get_passkey_by_id(int64_t ptr, RustBuffer passkey_id, RustCallStatus *status)
{
    (void)ptr;
    core_buffer_free(passkey_id);
    core_pending(status, __func__);
    return CORE_NO_BUFFER;
}

CORE_EXPORT RustBuffer uniffi_prirotra_core_fn_method_sqlitememorydatabase_get_passkey_in_manifest(int64_t ptr, RustBuffer passkey_id, RustBuffer manifest_id, RustCallStatus *status)
{
    (void)ptr;
    core_buffer_free(passkey_id);
    core_buffer_free(manifest_id);
    core_pending(status, __func__);
    return CORE_NO_BUFFER;
}

CORE_EXPORT RustBuffer uniffi_prirotra_core_fn_method_sqlitememorydatabase_get_passkeys_for_item(int64_t ptr, RustBuffer item_id, RustBuffer manifest_id, RustCallStatus *status)
{
    (void)ptr;
    core_buffer_free(item_id);
    core_buffer_free(manifest_id);
    core_pending(status, __func__);
    return CORE_NO_BUFFER;
}

