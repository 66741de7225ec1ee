/*
 * Stand-in for the native core libprirotra_core, whose source can't be had here.
 *
 * The uniffi plumbing the bindings bind (RustBuffer calls, contract version, API checksums,
 * future functions) and the helpers of core.h.
 */
#include "core.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>

RustBuffer core_buffer_new(const void *data, size_t len)
{
    /* Never NULL data, even for 0 bytes: RustBuffer.alloc rejects a NULL pointer. */
    RustBuffer buf = {len, len, malloc(len ? len : 1)};
    if (!buf.data)
        return CORE_NO_BUFFER;
    if (len && data)
        memcpy(buf.data, data, len);
    else if (len)
        memset(buf.data, 0, len);
    return buf;
}

void core_buffer_free(RustBuffer buf) { free(buf.data); }

char *core_take_string(RustBuffer arg)
{
    char *s = malloc(arg.len + 1);
    if (s) {
        if (arg.len)
            memcpy(s, arg.data, arg.len);
        s[arg.len] = '\0';
    }
    core_buffer_free(arg);
    return s;
}

uint8_t *core_take_bytes(RustBuffer arg, size_t *len)
{
    CoreReader r = core_reader(arg);
    uint8_t *data = core_read_bytes(&r, len);
    core_buffer_free(arg);
    return data;
}

CoreReader core_reader(RustBuffer buf) { return (CoreReader){buf.data, (size_t)buf.len, 0, 0}; }

/* The next n bytes, or NULL (and failed) if short. */
static const uint8_t *take(CoreReader *r, size_t n)
{
    if (r->failed || r->len - r->pos < n || (n && !r->data)) {
        r->failed = 1;
        return NULL;
    }
    r->pos += n;
    return r->data + r->pos - n;
}

static uint64_t read_be(CoreReader *r, size_t n)
{
    const uint8_t *p = take(r, n);
    uint64_t v = 0;
    for (size_t i = 0; p && i < n; i++)
        v = (v << 8) | p[i];
    return v;
}

int8_t core_read_i8(CoreReader *r) { return (int8_t)read_be(r, 1); }
int32_t core_read_i32(CoreReader *r) { return (int32_t)(uint32_t)read_be(r, 4); }
int64_t core_read_i64(CoreReader *r) { return (int64_t)read_be(r, 8); }
int core_read_present(CoreReader *r) { return core_read_i8(r) != 0; }
int core_reader_done(const CoreReader *r) { return !r->failed && r->pos == r->len; }

double core_read_f64(CoreReader *r)
{
    uint64_t bits = read_be(r, 8);
    double d;
    memcpy(&d, &bits, sizeof d);
    return d;
}

char *core_read_string(CoreReader *r)
{
    size_t len;
    uint8_t *bytes = core_read_bytes(r, &len);
    if (!bytes)
        return NULL;
    char *s = realloc(bytes, len + 1);
    if (!s) {
        free(bytes);
        r->failed = 1;
        return NULL;
    }
    s[len] = '\0';
    return s;
}

uint8_t *core_read_bytes(CoreReader *r, size_t *len)
{
    int32_t n = core_read_i32(r);
    *len = 0;
    if (r->failed || n < 0) {
        r->failed = 1;
        return NULL;
    }
    const uint8_t *p = take(r, (size_t)n);
    if (!p)
        return NULL;
    uint8_t *copy = malloc(n ? (size_t)n : 1);
    if (!copy) {
        r->failed = 1;
        return NULL;
    }
    memcpy(copy, p, (size_t)n);
    *len = (size_t)n;
    return copy;
}

void core_writer_init(CoreWriter *w) { memset(w, 0, sizeof *w); }

void core_write_raw(CoreWriter *w, const void *p, size_t n)
{
    if (w->failed)
        return;
    if (w->cap - w->len < n) {
        size_t cap = w->cap ? w->cap : 64;
        while (cap - w->len < n)
            cap *= 2;
        uint8_t *data = realloc(w->data, cap);
        if (!data) {
            w->failed = 1;
            return;
        }
        w->data = data;
        w->cap = cap;
    }
    if (n)
        memcpy(w->data + w->len, p, n);
    w->len += n;
}

static void put_be(uint8_t *b, uint64_t v, size_t n)
{
    for (size_t i = 0; i < n; i++)
        b[i] = (uint8_t)(v >> (8 * (n - 1 - i)));
}

static void write_be(CoreWriter *w, uint64_t v, size_t n)
{
    uint8_t b[8];
    put_be(b, v, n);
    core_write_raw(w, b, n);
}

void core_write_i8(CoreWriter *w, int8_t v) { write_be(w, (uint8_t)v, 1); }
void core_write_bool(CoreWriter *w, int v) { write_be(w, v ? 1 : 0, 1); }
void core_write_i32(CoreWriter *w, int32_t v) { write_be(w, (uint32_t)v, 4); }
void core_write_i64(CoreWriter *w, int64_t v) { write_be(w, (uint64_t)v, 8); }
void core_write_string(CoreWriter *w, const char *s) { core_write_bytes(w, s, strlen(s)); }

void core_patch_i32(CoreWriter *w, size_t at, int32_t v)
{
    if (!w->failed && at + 4 <= w->len)
        put_be(w->data + at, (uint32_t)v, 4);
}

void core_write_f64(CoreWriter *w, double v)
{
    uint64_t bits;
    memcpy(&bits, &v, sizeof bits);
    write_be(w, bits, 8);
}

void core_write_bytes(CoreWriter *w, const void *p, size_t n)
{
    core_write_i32(w, (int32_t)n);
    core_write_raw(w, p, n);
}

void core_write_opt_string(CoreWriter *w, const char *s)
{
    core_write_bool(w, s != NULL);
    if (s)
        core_write_string(w, s);
}

void core_write_opt_bytes(CoreWriter *w, const void *p, size_t n)
{
    core_write_bool(w, p != NULL);
    if (p)
        core_write_bytes(w, p, n);
}

RustBuffer core_writer_finish(CoreWriter *w)
{
    if (w->failed) {
        core_writer_discard(w);
        return CORE_NO_BUFFER;
    }
    if (!w->data)
        return core_buffer_new(NULL, 0);
    RustBuffer buf = {w->cap, w->len, w->data};
    core_writer_init(w);
    return buf;
}

void core_writer_discard(CoreWriter *w)
{
    free(w->data);
    core_writer_init(w);
}

RustBuffer core_return_string(const char *s) { return core_buffer_new(s, strlen(s)); }

RustBuffer core_return_bytes(const void *p, size_t n)
{
    CoreWriter w;
    core_writer_init(&w);
    core_write_bytes(&w, p, n);
    return core_writer_finish(&w);
}

void core_set_error(RustCallStatus *status, int32_t variant, const char *message)
{
    CoreWriter w;
    core_writer_init(&w);
    core_write_i32(&w, variant);
    core_write_string(&w, message);
    status->code = CALL_ERROR;
    status->error_buf = core_writer_finish(&w);
}

void core_set_internal_error(RustCallStatus *status, const char *message)
{
    status->code = CALL_UNEXPECTED_ERROR;
    status->error_buf = core_return_string(message);
}

void core_pending(RustCallStatus *status, const char *function)
{
    char message[256];
    snprintf(message, sizeof message, "%s: not in this stand-in yet", function);
    core_set_internal_error(status, message);
}

/* Internal error and NULL buffer when buf is; buf otherwise. */
static RustBuffer alloc_checked(RustBuffer buf, RustCallStatus *status, const char *message)
{
    if (!buf.data)
        core_set_internal_error(status, message);
    return buf;
}

CORE_EXPORT RustBuffer ffi_prirotra_core_rustbuffer_alloc(int64_t size, RustCallStatus *status)
{
    if (size < 0 || (uint64_t)size > INT32_MAX) {
        core_set_internal_error(status, "rustbuffer_alloc: bad size");
        return CORE_NO_BUFFER;
    }
    /* Zero-filled, with len == size: FfiConverterString.lower writes into the first len bytes. */
    return alloc_checked(core_buffer_new(NULL, (size_t)size), status, "rustbuffer_alloc: out of memory");
}

CORE_EXPORT void ffi_prirotra_core_rustbuffer_free(RustBuffer buf, RustCallStatus *status)
{
    (void)status;
    core_buffer_free(buf);
}

CORE_EXPORT RustBuffer ffi_prirotra_core_rustbuffer_from_bytes(ForeignBytes bytes, RustCallStatus *status)
{
    if (bytes.len < 0 || (bytes.len && !bytes.data)) {
        core_set_internal_error(status, "rustbuffer_from_bytes: bad bytes");
        return CORE_NO_BUFFER;
    }
    return alloc_checked(core_buffer_new(bytes.data, (size_t)bytes.len), status,
                         "rustbuffer_from_bytes: out of memory");
}

CORE_EXPORT RustBuffer ffi_prirotra_core_rustbuffer_reserve(RustBuffer buf, int64_t additional, RustCallStatus *status)
{
    if (additional < 0 || (uint64_t)additional > INT32_MAX - buf.len) {
        core_set_internal_error(status, "rustbuffer_reserve: bad size");
        return buf;
    }
    uint64_t needed = buf.len + (uint64_t)additional;
    if (needed > buf.capacity || !buf.data) {
        uint8_t *data = realloc(buf.data, needed ? needed : 1);
        if (!data) {
            core_set_internal_error(status, "rustbuffer_reserve: out of memory");
            return buf;
        }
        buf.data = data;
        buf.capacity = needed;
    }
    return buf;
}

/* No core function here is async, so no future handle is ever given out: poll answers "ready"
 * at once, complete reports that there is nothing to complete. */
#define NO_ASYNC "no async functions in this stand-in"
#define FUTURE_BASE(s)                                                                          \
    CORE_EXPORT void ffi_prirotra_core_rust_future_poll_##s(                                    \
        int64_t handle, RustFutureContinuationCallback callback, int64_t callback_data)         \
    {                                                                                           \
        (void)handle;                                                                           \
        callback((uint64_t)callback_data, 0);                                                   \
    }                                                                                           \
    CORE_EXPORT void ffi_prirotra_core_rust_future_cancel_##s(int64_t handle) { (void)handle; } \
    CORE_EXPORT void ffi_prirotra_core_rust_future_free_##s(int64_t handle) { (void)handle; }
#define FUTURE(s, type)                                                                         \
    FUTURE_BASE(s)                                                                              \
    CORE_EXPORT type ffi_prirotra_core_rust_future_complete_##s(int64_t handle, RustCallStatus *status) \
    {                                                                                           \
        (void)handle;                                                                           \
        core_set_internal_error(status, NO_ASYNC);                                              \
        return (type){0};                                                                       \
    }

FUTURE(u8, uint8_t)
FUTURE(i8, int8_t)
FUTURE(u16, uint16_t)
FUTURE(i16, int16_t)
FUTURE(u32, uint32_t)
FUTURE(i32, int32_t)
FUTURE(u64, uint64_t)
FUTURE(i64, int64_t)
FUTURE(f32, float)
FUTURE(f64, double)
FUTURE(rust_buffer, RustBuffer)
FUTURE_BASE(void)

CORE_EXPORT void ffi_prirotra_core_rust_future_complete_void(int64_t handle, RustCallStatus *status)
{
    (void)handle;
    core_set_internal_error(status, NO_ASYNC);
}

/* uniffiCheckContractApiVersion expects the same. */
CORE_EXPORT int32_t ffi_prirotra_core_uniffi_contract_version(void) { return 30; }

/* One checksum per function, constructor and method, as uniffiCheckApiChecksums holds them. */
#define CK(name, sum) CORE_EXPORT int32_t uniffi_prirotra_core_checksum_##name(void) { return sum; }

CK(func_argon2_derive_key, 50515)
CK(func_create_account_key_hierarchy_json, 35414)
CK(func_mobile_login_public_key_hash, 64088)
CK(func_mobile_login_verification_code, 30637)
CK(func_decrypt_manifest_invitation_name, 55037)
CK(func_reencrypt_account_key_json, 13789)
CK(func_mobile_login_encrypt_account_key, 32385)
CK(func_open_key_chain_with_unlock_key, 6629)
CK(func_open_key_chain_with_account_key, 14593)
CK(func_passkey_create, 19105)
CK(func_passkey_get_assertion, 27388)
CK(func_passkey_bytes_to_guid, 15593)
CK(func_passkey_guid_to_bytes, 49203)
CK(func_passkey_pkcs8_to_jwk, 45974)
CK(func_passkey_pick_algorithm, 42625)
CK(func_is_rp_id_allowed_for_host, 50890)
CK(func_is_related_origin_allowed, 13851)
CK(func_extract_domain, 20681)
CK(func_extract_root_domain, 31727)
CK(func_vault_codec_logo_content_hash, 57273)
CK(func_vault_codec_logo_id_for, 2429)
CK(func_account_signing_key_fingerprint, 16506)
CK(func_filter_credentials_json, 62836)
CK(func_extract_email_attachment, 41859)
CK(func_parse_email_source, 3627)
CK(func_rebuild_email_source, 37758)
CK(func_decode_email_source, 13662)
CK(func_favicon_source_key, 12338)
CK(func_select_favicon_target, 61016)
CK(func_generate_identity, 10162)
CK(func_generate_identity_email_prefix, 9667)
CK(func_generate_identity_username, 21745)
CK(func_get_identity_languages, 44138)
CK(func_get_identity_age_ranges, 31429)
CK(func_generate_totp_code, 21852)
CK(func_generate_password, 46646)
CK(func_get_diceware_languages, 58689)
CK(func_generate_random_email_prefix, 16104)
CK(func_normalize_svg_logo, 45860)
CK(func_pin_generate_salt, 58950)
CK(func_pin_encrypt, 49064)
CK(func_pin_decrypt, 32550)
CK(func_pin_register_failure, 52171)
CK(func_pin_is_locked, 59543)
CK(func_derive_srp_password_hash, 6802)
CK(func_srp_generate_salt, 34319)
CK(func_srp_derive_private_key, 49394)
CK(func_srp_derive_verifier, 12149)
CK(func_srp_generate_ephemeral, 31050)
CK(func_srp_derive_session, 11638)
CK(func_srp_verify_session, 20135)
CK(func_vault_blob_decrypt, 38583)
CK(func_vault_blob_encrypt, 34714)
CK(func_rsa_decrypt, 63170)
CK(func_symmetric_encrypt_bytes, 52457)
CK(func_symmetric_decrypt_bytes, 50135)
CK(func_symmetric_decrypt, 8987)
CK(func_avex_encrypt, 44434)
CK(constructor_sqlitememorydatabase_from_bytes, 23488)
CK(method_sqlitememorydatabase_add_passkey_to_item, 25031)
CK(method_sqlitememorydatabase_append_field_value, 7631)
CK(method_sqlitememorydatabase_create_item_with_passkey, 33182)
CK(method_sqlitememorydatabase_credential_exchange_export, 56258)
CK(method_sqlitememorydatabase_exec, 20023)
CK(method_sqlitememorydatabase_execute, 3993)
CK(method_sqlitememorydatabase_execute_batch, 17964)
CK(method_sqlitememorydatabase_export, 40386)
CK(method_sqlitememorydatabase_get_all_active_items, 37933)
CK(method_sqlitememorydatabase_get_all_passkeys_with_items, 11951)
CK(method_sqlitememorydatabase_get_items_without_passkey_for_rp_id, 29123)
CK(method_sqlitememorydatabase_get_passkey_by_credential_id, 21247)
CK(method_sqlitememorydatabase_get_passkey_by_id, 45705)
CK(method_sqlitememorydatabase_get_passkey_in_manifest, 17006)
CK(method_sqlitememorydatabase_get_passkeys_for_item, 62636)
CK(method_sqlitememorydatabase_get_passkeys_for_rp_id, 33821)
CK(method_sqlitememorydatabase_get_totp_codes_for_item, 42394)
CK(method_sqlitememorydatabase_query, 53802)
CK(method_sqlitememorydatabase_query_values, 50702)
CK(method_sqlitememorydatabase_record_item_use, 55685)
CK(method_sqlitememorydatabase_replace_passkey, 18273)
CK(constructor_vaultsyncsession_new, 16020)
CK(method_vaultsyncsession_command_bytes, 15304)
CK(method_vaultsyncsession_next_command, 44551)
CK(method_vaultsyncsession_resume, 10662)
