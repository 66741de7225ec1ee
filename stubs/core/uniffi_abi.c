/*
 * Stand-in for the native core libprirotra_core, whose source can't be had here.
 *
 * The uniffi plumbing that UniffiLib and IntegrityCheckingUniffiLib bind: RustBuffer allocation,
 * the contract version, the API checksums and the future functions; and the helpers declared in
 * core.h.
 */
#include "core.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* uniffi contract version; uniffiCheckContractApiVersion expects the same. */
#define CONTRACT_VERSION 30

/* ---------------------------------------------------------------- helpers */

RustBuffer core_buffer_new(const void *data, size_t len)
{
    RustBuffer buf = {0, 0, NULL};
    /* Never NULL data, even for 0 bytes: RustBuffer.alloc rejects a NULL pointer. */
    buf.data = malloc(len ? len : 1);
    if (!buf.data)
        return buf;
    if (len && data)
        memcpy(buf.data, data, len);
    else if (len)
        memset(buf.data, 0, len);
    buf.capacity = len;
    buf.len = len;
    return buf;
}

void core_buffer_free(RustBuffer buf)
{
    free(buf.data);
}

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

CoreReader core_reader(RustBuffer buf)
{
    CoreReader r = {buf.data, (size_t)buf.len, 0, 0};
    return r;
}

/* Returns a pointer to the next n bytes and moves past them, or NULL (and fails) if short. */
static const uint8_t *take(CoreReader *r, size_t n)
{
    if (r->failed || r->len - r->pos < n || (n && !r->data)) {
        r->failed = 1;
        return NULL;
    }
    const uint8_t *p = r->data + r->pos;
    r->pos += n;
    return p;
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

double core_read_f64(CoreReader *r)
{
    uint64_t bits = read_be(r, 8);
    double d;
    memcpy(&d, &bits, sizeof d);
    return d;
}

int core_read_present(CoreReader *r)
{
    return core_read_i8(r) != 0;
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

int core_reader_done(const CoreReader *r)
{
    return !r->failed && r->pos == r->len;
}

void core_writer_init(CoreWriter *w)
{
    memset(w, 0, sizeof *w);
}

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

static void write_be(CoreWriter *w, uint64_t v, size_t n)
{
    uint8_t b[8];
    for (size_t i = 0; i < n; i++)
        b[i] = (uint8_t)(v >> (8 * (n - 1 - i)));
    core_write_raw(w, b, n);
}

void core_write_i8(CoreWriter *w, int8_t v) { write_be(w, (uint8_t)v, 1); }
void core_write_bool(CoreWriter *w, int v) { write_be(w, v ? 1 : 0, 1); }
void core_write_i32(CoreWriter *w, int32_t v) { write_be(w, (uint32_t)v, 4); }
void core_write_i64(CoreWriter *w, int64_t v) { write_be(w, (uint64_t)v, 8); }

void core_write_f64(CoreWriter *w, double v)
{
    uint64_t bits;
    memcpy(&bits, &v, sizeof bits);
    write_be(w, bits, 8);
}

void core_write_string(CoreWriter *w, const char *s)
{
    core_write_bytes(w, s, strlen(s));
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
    RustBuffer buf = {0, 0, NULL};
    if (w->failed) {
        core_writer_discard(w);
        return buf;
    }
    if (!w->data)
        return core_buffer_new(NULL, 0);
    buf.capacity = w->cap;
    buf.len = w->len;
    buf.data = w->data;
    core_writer_init(w);
    return buf;
}

void core_writer_discard(CoreWriter *w)
{
    free(w->data);
    core_writer_init(w);
}

RustBuffer core_return_string(const char *s)
{
    return core_buffer_new(s, strlen(s));
}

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

/* ---------------------------------------------------------------- RustBuffer */

CORE_EXPORT RustBuffer ffi_prirotra_core_rustbuffer_alloc(int64_t size, RustCallStatus *status)
{
    if (size < 0 || (uint64_t)size > INT32_MAX) {
        core_set_internal_error(status, "rustbuffer_alloc: bad size");
        return CORE_NO_BUFFER;
    }
    /* Zero-filled, with len == size: FfiConverterString.lower writes into the first len bytes. */
    RustBuffer buf = core_buffer_new(NULL, (size_t)size);
    if (!buf.data)
        core_set_internal_error(status, "rustbuffer_alloc: out of memory");
    return buf;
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
    RustBuffer buf = core_buffer_new(bytes.data, (size_t)bytes.len);
    if (!buf.data)
        core_set_internal_error(status, "rustbuffer_from_bytes: out of memory");
    return buf;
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

/* ---------------------------------------------------------------- futures */

/* No core function here is async, so no future handle is ever given out. poll answers "ready"
 * at once, and complete reports that there is nothing to complete. */
#define FUTURE_FUNCTIONS(suffix, type)                                                              \
    CORE_EXPORT void ffi_prirotra_core_rust_future_poll_##suffix(                                   \
        int64_t handle, RustFutureContinuationCallback callback, int64_t callback_data)             \
    {                                                                                               \
        (void)handle;                                                                               \
        callback((uint64_t)callback_data, 0);                                                       \
    }                                                                                               \
    CORE_EXPORT void ffi_prirotra_core_rust_future_cancel_##suffix(int64_t handle) { (void)handle; } \
    CORE_EXPORT void ffi_prirotra_core_rust_future_free_##suffix(int64_t handle) { (void)handle; }  \
    CORE_EXPORT type ffi_prirotra_core_rust_future_complete_##suffix(int64_t handle,                \
                                                                     RustCallStatus *status)        \
    {                                                                                               \
        (void)handle;                                                                               \
        core_set_internal_error(status, "no async functions in this stand-in");                     \
        type result;                                                                                \
        memset(&result, 0, sizeof result);                                                          \
        return result;                                                                              \
    }

FUTURE_FUNCTIONS(u8, int32_t)
FUTURE_FUNCTIONS(i8, int8_t)
FUTURE_FUNCTIONS(u16, int32_t)
FUTURE_FUNCTIONS(i16, int16_t)
FUTURE_FUNCTIONS(u32, int32_t)
FUTURE_FUNCTIONS(i32, int32_t)
FUTURE_FUNCTIONS(u64, int64_t)
FUTURE_FUNCTIONS(i64, int64_t)
FUTURE_FUNCTIONS(f32, float)
FUTURE_FUNCTIONS(f64, double)
FUTURE_FUNCTIONS(rust_buffer, RustBuffer)

CORE_EXPORT void ffi_prirotra_core_rust_future_poll_void(
    int64_t handle, RustFutureContinuationCallback callback, int64_t callback_data)
{
    (void)handle;
    callback((uint64_t)callback_data, 0);
}
CORE_EXPORT void ffi_prirotra_core_rust_future_cancel_void(int64_t handle) { (void)handle; }
CORE_EXPORT void ffi_prirotra_core_rust_future_free_void(int64_t handle) { (void)handle; }
CORE_EXPORT void ffi_prirotra_core_rust_future_complete_void(int64_t handle, RustCallStatus *status)
{
    (void)handle;
    core_set_internal_error(status, "no async functions in this stand-in");
}

/* ---------------------------------------------------------------- contract and checksums */

CORE_EXPORT int32_t ffi_prirotra_core_uniffi_contract_version(void)
{
    return CONTRACT_VERSION;
}

/* One checksum per function, constructor and method: the low 16 bits of the FNV-1a hash of its
 * name (e.g. "func_generate_totp_code") folded with the high ones. uniffiCheckApiChecksums in
 * the Kotlin bindings holds the same numbers. */
CORE_EXPORT int32_t uniffi_prirotra_core_checksum_func_argon2_derive_key(void) { return 50515; }
CORE_EXPORT int32_t uniffi_prirotra_core_checksum_func_create_account_key_hierarchy_json(void) { return 35414; }
CORE_EXPORT int32_t uniffi_prirotra_core_checksum_func_mobile_login_public_key_hash(void) { return 64088; }
CORE_EXPORT int32_t uniffi_prirotra_core_checksum_func_mobile_login_verification_code(void) { return 30637; }
CORE_EXPORT int32_t uniffi_prirotra_core_checksum_func_decrypt_manifest_invitation_name(void) { return 55037; }
CORE_EXPORT int32_t uniffi_prirotra_core_checksum_func_reencrypt_account_key_json(void) { return 13789; }
CORE_EXPORT int32_t uniffi_prirotra_core_checksum_func_mobile_login_encrypt_account_key(void) { return 32385; }
CORE_EXPORT int32_t uniffi_prirotra_core_checksum_func_open_key_chain_with_unlock_key(void) { return 6629; }
CORE_EXPORT int32_t uniffi_prirotra_core_checksum_func_open_key_chain_with_account_key(void) { return 14593; }
CORE_EXPORT int32_t uniffi_prirotra_core_checksum_func_passkey_create(void) { return 19105; }
CORE_EXPORT int32_t uniffi_prirotra_core_checksum_func_passkey_get_assertion(void) { return 27388; }
CORE_EXPORT int32_t uniffi_prirotra_core_checksum_func_passkey_bytes_to_guid(void) { return 15593; }
CORE_EXPORT int32_t uniffi_prirotra_core_checksum_func_passkey_guid_to_bytes(void) { return 49203; }
CORE_EXPORT int32_t uniffi_prirotra_core_checksum_func_passkey_pkcs8_to_jwk(void) { return 45974; }
CORE_EXPORT int32_t uniffi_prirotra_core_checksum_func_passkey_pick_algorithm(void) { return 42625; }
CORE_EXPORT int32_t uniffi_prirotra_core_checksum_func_is_rp_id_allowed_for_host(void) { return 50890; }
CORE_EXPORT int32_t uniffi_prirotra_core_checksum_func_is_related_origin_allowed(void) { return 13851; }
CORE_EXPORT int32_t uniffi_prirotra_core_checksum_func_extract_domain(void) { return 20681; }
CORE_EXPORT int32_t uniffi_prirotra_core_checksum_func_extract_root_domain(void) { return 31727; }
CORE_EXPORT int32_t uniffi_prirotra_core_checksum_func_vault_codec_logo_content_hash(void) { return 57273; }
CORE_EXPORT int32_t uniffi_prirotra_core_checksum_func_vault_codec_logo_id_for(void) { return 2429; }
CORE_EXPORT int32_t uniffi_prirotra_core_checksum_func_account_signing_key_fingerprint(void) { return 16506; }
CORE_EXPORT int32_t uniffi_prirotra_core_checksum_func_filter_credentials_json(void) { return 62836; }
CORE_EXPORT int32_t uniffi_prirotra_core_checksum_func_extract_email_attachment(void) { return 41859; }
CORE_EXPORT int32_t uniffi_prirotra_core_checksum_func_parse_email_source(void) { return 3627; }
CORE_EXPORT int32_t uniffi_prirotra_core_checksum_func_rebuild_email_source(void) { return 37758; }
CORE_EXPORT int32_t uniffi_prirotra_core_checksum_func_decode_email_source(void) { return 13662; }
CORE_EXPORT int32_t uniffi_prirotra_core_checksum_func_favicon_source_key(void) { return 12338; }
CORE_EXPORT int32_t uniffi_prirotra_core_checksum_func_select_favicon_target(void) { return 61016; }
CORE_EXPORT int32_t uniffi_prirotra_core_checksum_func_generate_identity(void) { return 10162; }
CORE_EXPORT int32_t uniffi_prirotra_core_checksum_func_generate_identity_email_prefix(void) { return 9667; }
CORE_EXPORT int32_t uniffi_prirotra_core_checksum_func_generate_identity_username(void) { return 21745; }
CORE_EXPORT int32_t uniffi_prirotra_core_checksum_func_get_identity_languages(void) { return 44138; }
CORE_EXPORT int32_t uniffi_prirotra_core_checksum_func_get_identity_age_ranges(void) { return 31429; }
CORE_EXPORT int32_t uniffi_prirotra_core_checksum_func_generate_totp_code(void) { return 21852; }
CORE_EXPORT int32_t uniffi_prirotra_core_checksum_func_generate_password(void) { return 46646; }
CORE_EXPORT int32_t uniffi_prirotra_core_checksum_func_get_diceware_languages(void) { return 58689; }
CORE_EXPORT int32_t uniffi_prirotra_core_checksum_func_generate_random_email_prefix(void) { return 16104; }
CORE_EXPORT int32_t uniffi_prirotra_core_checksum_func_normalize_svg_logo(void) { return 45860; }
CORE_EXPORT int32_t uniffi_prirotra_core_checksum_func_pin_generate_salt(void) { return 58950; }
CORE_EXPORT int32_t uniffi_prirotra_core_checksum_func_pin_encrypt(void) { return 49064; }
CORE_EXPORT int32_t uniffi_prirotra_core_checksum_func_pin_decrypt(void) { return 32550; }
CORE_EXPORT int32_t uniffi_prirotra_core_checksum_func_pin_register_failure(void) { return 52171; }
CORE_EXPORT int32_t uniffi_prirotra_core_checksum_func_pin_is_locked(void) { return 59543; }
CORE_EXPORT int32_t uniffi_prirotra_core_checksum_func_derive_srp_password_hash(void) { return 6802; }
CORE_EXPORT int32_t uniffi_prirotra_core_checksum_func_srp_generate_salt(void) { return 34319; }
CORE_EXPORT int32_t uniffi_prirotra_core_checksum_func_srp_derive_private_key(void) { return 49394; }
CORE_EXPORT int32_t uniffi_prirotra_core_checksum_func_srp_derive_verifier(void) { return 12149; }
CORE_EXPORT int32_t uniffi_prirotra_core_checksum_func_srp_generate_ephemeral(void) { return 31050; }
CORE_EXPORT int32_t uniffi_prirotra_core_checksum_func_srp_derive_session(void) { return 11638; }
CORE_EXPORT int32_t uniffi_prirotra_core_checksum_func_srp_verify_session(void) { return 20135; }
CORE_EXPORT int32_t uniffi_prirotra_core_checksum_func_vault_blob_decrypt(void) { return 38583; }
CORE_EXPORT int32_t uniffi_prirotra_core_checksum_func_vault_blob_encrypt(void) { return 34714; }
CORE_EXPORT int32_t uniffi_prirotra_core_checksum_func_rsa_decrypt(void) { return 63170; }
CORE_EXPORT int32_t uniffi_prirotra_core_checksum_func_symmetric_encrypt_bytes(void) { return 52457; }
CORE_EXPORT int32_t uniffi_prirotra_core_checksum_func_symmetric_decrypt_bytes(void) { return 50135; }
CORE_EXPORT int32_t uniffi_prirotra_core_checksum_func_symmetric_decrypt(void) { return 8987; }
CORE_EXPORT int32_t uniffi_prirotra_core_checksum_func_avex_encrypt(void) { return 44434; }
CORE_EXPORT int32_t uniffi_prirotra_core_checksum_constructor_sqlitememorydatabase_from_bytes(void) { return 23488; }
CORE_EXPORT int32_t uniffi_prirotra_core_checksum_method_sqlitememorydatabase_add_passkey_to_item(void) { return 25031; }
CORE_EXPORT int32_t uniffi_prirotra_core_checksum_method_sqlitememorydatabase_append_field_value(void) { return 7631; }
CORE_EXPORT int32_t uniffi_prirotra_core_checksum_method_sqlitememorydatabase_create_item_with_passkey(void) { return 33182; }
CORE_EXPORT int32_t uniffi_prirotra_core_checksum_method_sqlitememorydatabase_credential_exchange_export(void) { return 56258; }
CORE_EXPORT int32_t uniffi_prirotra_core_checksum_method_sqlitememorydatabase_exec(void) { return 20023; }
CORE_EXPORT int32_t uniffi_prirotra_core_checksum_method_sqlitememorydatabase_execute(void) { return 3993; }
CORE_EXPORT int32_t uniffi_prirotra_core_checksum_method_sqlitememorydatabase_execute_batch(void) { return 17964; }
CORE_EXPORT int32_t uniffi_prirotra_core_checksum_method_sqlitememorydatabase_export(void) { return 40386; }
CORE_EXPORT int32_t uniffi_prirotra_core_checksum_method_sqlitememorydatabase_get_all_active_items(void) { return 37933; }
CORE_EXPORT int32_t uniffi_prirotra_core_checksum_method_sqlitememorydatabase_get_all_passkeys_with_items(void) { return 11951; }
CORE_EXPORT int32_t uniffi_prirotra_core_checksum_method_sqlitememorydatabase_get_items_without_passkey_for_rp_id(void) { return 29123; }
CORE_EXPORT int32_t uniffi_prirotra_core_checksum_method_sqlitememorydatabase_get_passkey_by_credential_id(void) { return 21247; }
CORE_EXPORT int32_t uniffi_prirotra_core_checksum_method_sqlitememorydatabase_get_passkey_by_id(void) { return 45705; }
CORE_EXPORT int32_t uniffi_prirotra_core_checksum_method_sqlitememorydatabase_get_passkey_in_manifest(void) { return 17006; }
CORE_EXPORT int32_t uniffi_prirotra_core_checksum_method_sqlitememorydatabase_get_passkeys_for_item(void) { return 62636; }
CORE_EXPORT int32_t uniffi_prirotra_core_checksum_method_sqlitememorydatabase_get_passkeys_for_rp_id(void) { return 33821; }
CORE_EXPORT int32_t uniffi_prirotra_core_checksum_method_sqlitememorydatabase_get_totp_codes_for_item(void) { return 42394; }
CORE_EXPORT int32_t uniffi_prirotra_core_checksum_method_sqlitememorydatabase_query(void) { return 53802; }
CORE_EXPORT int32_t uniffi_prirotra_core_checksum_method_sqlitememorydatabase_query_values(void) { return 50702; }
CORE_EXPORT int32_t uniffi_prirotra_core_checksum_method_sqlitememorydatabase_record_item_use(void) { return 55685; }
CORE_EXPORT int32_t uniffi_prirotra_core_checksum_method_sqlitememorydatabase_replace_passkey(void) { return 18273; }
CORE_EXPORT int32_t uniffi_prirotra_core_checksum_constructor_vaultsyncsession_new(void) { return 16020; }
CORE_EXPORT int32_t uniffi_prirotra_core_checksum_method_vaultsyncsession_command_bytes(void) { return 15304; }
CORE_EXPORT int32_t uniffi_prirotra_core_checksum_method_vaultsyncsession_next_command(void) { return 44551; }
CORE_EXPORT int32_t uniffi_prirotra_core_checksum_method_vaultsyncsession_resume(void) { return 10662; }
