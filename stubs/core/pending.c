/*
 * Stand-in for the native core libprirotra_core, whose source can't be had here.
 *
 * The core functions this stand-in does not do yet: each frees the buffers it owns and reports
 * an internal error. Whoever implements one moves it out of here into the file of its area.
 */
#include "core.h"

#pragma GCC diagnostic ignored "-Wunused-parameter"

typedef RustBuffer B;
typedef RustCallStatus S;

#define PENDING(type, name, params, ...)                      \
    CORE_EXPORT type uniffi_prirotra_core_fn_##name params    \
    {                                                         \
        B bufs[] = {CORE_NO_BUFFER, __VA_ARGS__};             \
        for (size_t i = 0; i < sizeof bufs / sizeof *bufs; i++) \
            core_buffer_free(bufs[i]);                        \
        core_pending(status, __func__);                       \
        return (type){0};                                     \
    }

PENDING(B, func_account_signing_key_fingerprint, (B encrypted_signing_private_key, B account_key, S *status), encrypted_signing_private_key, account_key)
PENDING(B, func_avex_encrypt, (B avux, B password, B exported_at, B app_version, S *status), avux, password, exported_at, app_version)
PENDING(B, func_decode_email_source, (B source, S *status), source)
PENDING(B, func_derive_srp_password_hash, (B unlock_key, B encryption_type, S *status), unlock_key, encryption_type)
PENDING(B, func_extract_domain, (B url, S *status), url)
PENDING(B, func_extract_email_attachment, (B source, int32_t index, B detached_body, S *status), source, detached_body)
PENDING(B, func_extract_root_domain, (B domain, S *status), domain)
PENDING(B, func_favicon_source_key, (B url, S *status), url)
PENDING(B, func_filter_credentials_json, (B input_json, S *status), input_json)
PENDING(B, func_generate_identity, (B request_json, S *status), request_json)
PENDING(B, func_generate_identity_email_prefix, (B input_json, S *status), input_json)
PENDING(B, func_generate_identity_username, (B input_json, S *status), input_json)
PENDING(B, func_generate_password, (B settings_json, S *status), settings_json)
PENDING(B, func_generate_random_email_prefix, (int32_t length, S *status))
PENDING(B, func_get_diceware_languages, (S *status))
PENDING(B, func_get_identity_age_ranges, (S *status))
PENDING(B, func_get_identity_languages, (S *status))
PENDING(B, func_mobile_login_public_key_hash, (B public_key_jwk, S *status), public_key_jwk)
PENDING(B, func_mobile_login_verification_code, (B public_key_jwk, S *status), public_key_jwk)
PENDING(B, func_normalize_svg_logo, (B svg, int8_t dark, S *status), svg)
PENDING(B, func_open_key_chain_with_account_key, (B account_key, B encrypted_vek, B encrypted_account_private_key, S *status), account_key, encrypted_vek, encrypted_account_private_key)
PENDING(B, func_parse_email_source, (B source, S *status), source)
PENDING(B, func_passkey_bytes_to_guid, (B bytes, S *status), bytes)
PENDING(B, func_passkey_get_assertion, (B rp_id, B client_data_hash, B private_key_jwk, int8_t uv_performed, B prf_inputs, B prf_secret, S *status), rp_id, client_data_hash, private_key_jwk, prf_inputs, prf_secret)
PENDING(B, func_passkey_guid_to_bytes, (B guid, S *status), guid)
PENDING(B, func_rebuild_email_source, (B source, B detached_bodies, S *status), source, detached_bodies)
PENDING(B, func_reencrypt_account_key_json, (B encrypted_account_key, B old_unlock_key, B new_unlock_key, S *status), encrypted_account_key, old_unlock_key, new_unlock_key)
PENDING(B, func_select_favicon_target, (B urls, S *status), urls)
PENDING(B, func_symmetric_decrypt, (B base64_ciphertext, B key_base64, S *status), base64_ciphertext, key_base64)
PENDING(B, func_symmetric_decrypt_bytes, (B encrypted, B key_base64, S *status), encrypted, key_base64)
PENDING(B, func_symmetric_encrypt_bytes, (B plaintext, B key_base64, S *status), plaintext, key_base64)
PENDING(B, func_vault_codec_logo_content_hash, (B bytes, S *status), bytes)
PENDING(B, func_vault_codec_logo_id_for, (B manifest_id, B kind, B source, S *status), manifest_id, kind, source)
PENDING(B, method_sqlitememorydatabase_get_passkey_by_credential_id, (int64_t ptr, B rp_id, B credential_id, S *status), rp_id, credential_id)
PENDING(B, method_sqlitememorydatabase_get_passkey_by_id, (int64_t ptr, B passkey_id, S *status), passkey_id)
PENDING(B, method_sqlitememorydatabase_get_passkey_in_manifest, (int64_t ptr, B passkey_id, B manifest_id, S *status), passkey_id, manifest_id)
PENDING(B, method_sqlitememorydatabase_get_passkeys_for_item, (int64_t ptr, B item_id, B manifest_id, S *status), item_id, manifest_id)
