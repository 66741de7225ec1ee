/*
 * Stand-in for the native core libprirotra_core, whose source can't be had here.
 *
 * The account's keys: Argon2 key derivation (Debian's libargon2) and the key hierarchy. The
 * unlock key encrypts the account key; the account key encrypts the vault-encryption key (VEK)
 * and the account's RSA private key (a JWK). Each encrypted value is standard base64 of
 * nonce (12) || AES-256-GCM ciphertext || tag (16), by OpenSSL. Also record_item_use, which
 * keeps each use of an item in the vault's item_usage table.
 */
#include "vault.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>

#include <argon2.h>
#include <openssl/bn.h>
#include <openssl/core_names.h>
#include <openssl/evp.h>
#include <openssl/rand.h>
#include <openssl/rsa.h>

#define KEY_LEN 32
#define NONCE_LEN 12
#define TAG_LEN 16

/* The number after "key": in the JSON text, or -1. */
static long json_number(const char *json, const char *key)
{
    char pattern[64];
    snprintf(pattern, sizeof pattern, "\"%s\"", key);
    const char *p = strstr(json, pattern);
    if (!p)
        return -1;
    p = strchr(p + strlen(pattern), ':');
    char *end;
    long v = p ? strtol(p + 1, &end, 10) : -1;
    return p && end != p + 1 ? v : -1;
}

/* The string after "key": in the JSON text (no escapes), malloc'ed, or NULL. */
static char *json_text(const char *json, const char *key)
{
    char pattern[64];
    snprintf(pattern, sizeof pattern, "\"%s\"", key);
    const char *p = strstr(json, pattern);
    if (!p || !(p = strchr(p + strlen(pattern), ':')) || !(p = strchr(p, '"')))
        return NULL;
    const char *end = strchr(p + 1, '"');
    return end ? strndup(p + 1, (size_t)(end - p - 1)) : NULL;
}

CORE_EXPORT RustBuffer uniffi_prirotra_core_fn_func_argon2_derive_key(RustBuffer password, RustBuffer salt, RustBuffer encryption_settings, RustCallStatus *status)
{
    char *pwd = core_take_string(password);
    CoreReader r = core_reader(salt);
    size_t salt_len = 0;
    uint8_t *salt_bytes = core_read_bytes(&r, &salt_len);
    core_buffer_free(salt);
    char *settings = core_take_string(encryption_settings);
    RustBuffer out = CORE_NO_BUFFER;

    char *type_name = settings ? json_text(settings, "type") : NULL;
    long t_cost = settings ? json_number(settings, "iterations") : -1;
    long m_cost = settings ? json_number(settings, "memorySize") : -1;
    long lanes = settings ? json_number(settings, "parallelism") : -1;
    argon2_type type = Argon2_id;
    if (!pwd || !salt_bytes || !type_name || t_cost < 1 || m_cost < 1 || lanes < 1) {
        core_set_error(status, ARGON2_ERROR_INVALID_SETTINGS, "Argon2 needs type, iterations, memorySize and parallelism");
    } else if (strcasecmp(type_name, "argon2id") && strcasecmp(type_name, "argon2i") && strcasecmp(type_name, "argon2d")) {
        core_set_error(status, ARGON2_ERROR_INVALID_SETTINGS, "Unknown Argon2 type");
    } else {
        type = !strcasecmp(type_name, "argon2i") ? Argon2_i : !strcasecmp(type_name, "argon2d") ? Argon2_d : Argon2_id;
        uint8_t key[KEY_LEN];
        int rc = argon2_hash((uint32_t)t_cost, (uint32_t)m_cost, (uint32_t)lanes, pwd, strlen(pwd),
                             salt_bytes, salt_len, key, KEY_LEN, NULL, 0, type, ARGON2_VERSION_13);
        if (rc == ARGON2_OK)
            out = core_return_bytes(key, KEY_LEN);
        else
            core_set_error(status, ARGON2_ERROR_INVALID_PARAMETER, argon2_error_message(rc));
        OPENSSL_cleanse(key, KEY_LEN);
    }
    free(type_name);
    free(settings);
    free(salt_bytes);
    if (pwd)
        OPENSSL_cleanse(pwd, strlen(pwd));
    free(pwd);
    return out;
}

/* base64 of nonce || AES-256-GCM(key, plain) || tag; malloc'ed, NULL on failure. */
static char *seal(const uint8_t *key, const uint8_t *plain, size_t len)
{
    size_t blob_len = NONCE_LEN + len + TAG_LEN;
    uint8_t *blob = malloc(blob_len);
    char *b64 = malloc(4 * ((blob_len + 2) / 3) + 1);
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    int n = 0, ok = blob && b64 && ctx && RAND_bytes(blob, NONCE_LEN) == 1
        && EVP_EncryptInit_ex(ctx, EVP_aes_256_gcm(), NULL, key, blob) == 1
        && EVP_EncryptUpdate(ctx, blob + NONCE_LEN, &n, plain, (int)len) == 1
        && EVP_EncryptFinal_ex(ctx, blob + NONCE_LEN + n, &n) == 1
        && EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_GET_TAG, TAG_LEN, blob + NONCE_LEN + len) == 1;
    if (ok)
        EVP_EncodeBlock((unsigned char *)b64, blob, (int)blob_len);
    EVP_CIPHER_CTX_free(ctx);
    free(blob);
    if (!ok) {
        free(b64);
        return NULL;
    }
    return b64;
}

/* Opens a value made by seal. Returns 1 on success (plain malloc'ed, NUL added), 0 when the
 * key does not open it, -1 when it is not such a value. */
static int open_sealed(const uint8_t *key, const char *b64, uint8_t **plain, size_t *len)
{
    size_t b64_len = strlen(b64);
    if (b64_len % 4)
        return -1;
    uint8_t *blob = malloc(b64_len / 4 * 3 + 1);
    int blob_len = blob ? EVP_DecodeBlock(blob, (const unsigned char *)b64, (int)b64_len) : -1;
    if (blob_len >= 0 && b64_len >= 1 && b64[b64_len - 1] == '=')
        blob_len -= b64_len >= 2 && b64[b64_len - 2] == '=' ? 2 : 1;
    if (blob_len < NONCE_LEN + TAG_LEN) {
        free(blob);
        return -1;
    }
    size_t clen = (size_t)blob_len - NONCE_LEN - TAG_LEN;
    uint8_t *out = malloc(clen + 1);
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    int n = 0, ok = out && ctx
        && EVP_DecryptInit_ex(ctx, EVP_aes_256_gcm(), NULL, key, blob) == 1
        && EVP_DecryptUpdate(ctx, out, &n, blob + NONCE_LEN, (int)clen) == 1
        && EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_SET_TAG, TAG_LEN, blob + NONCE_LEN + clen) == 1
        && EVP_DecryptFinal_ex(ctx, out + n, &n) == 1;
    EVP_CIPHER_CTX_free(ctx);
    free(blob);
    if (!ok) {
        free(out);
        return 0;
    }
    out[clen] = '\0';
    *plain = out;
    *len = clen;
    return 1;
}

/* Writes ,"name":"base64url of the RSA parameter" into w. */
static int write_jwk_param(CoreWriter *w, EVP_PKEY *pkey, const char *param, const char *name)
{
    BIGNUM *bn = NULL;
    if (EVP_PKEY_get_bn_param(pkey, param, &bn) != 1)
        return 0;
    int n = BN_num_bytes(bn);
    uint8_t *bin = malloc((size_t)n + 1);
    char *b64 = malloc(4 * (((size_t)n + 2) / 3) + 1);
    int ok = bin && b64 && BN_bn2bin(bn, bin) == n;
    if (ok) {
        EVP_EncodeBlock((unsigned char *)b64, bin, n);
        for (char *c = b64; *c; c++)
            *c = *c == '+' ? '-' : *c == '/' ? '_' : *c;
        char *pad = strchr(b64, '=');
        if (pad)
            *pad = '\0';
        char head[16];
        snprintf(head, sizeof head, ",\"%s\":\"", name);
        core_write_raw(w, head, strlen(head));
        core_write_raw(w, b64, strlen(b64));
        core_write_raw(w, "\"", 1);
    }
    free(bin);
    free(b64);
    BN_free(bn);
    return ok;
}

static const char *const RSA_PUBLIC[][2] = {{OSSL_PKEY_PARAM_RSA_N, "n"}, {OSSL_PKEY_PARAM_RSA_E, "e"}};
static const char *const RSA_PRIVATE[][2] = {
    {OSSL_PKEY_PARAM_RSA_D, "d"}, {OSSL_PKEY_PARAM_RSA_FACTOR1, "p"}, {OSSL_PKEY_PARAM_RSA_FACTOR2, "q"},
    {OSSL_PKEY_PARAM_RSA_EXPONENT1, "dp"}, {OSSL_PKEY_PARAM_RSA_EXPONENT2, "dq"},
    {OSSL_PKEY_PARAM_RSA_COEFFICIENT1, "qi"},
};

/* The RSA key as a JWK (NUL-terminated, malloc'ed), with the private members if asked. */
static char *rsa_jwk(EVP_PKEY *pkey, int private)
{
    CoreWriter w;
    core_writer_init(&w);
    const char *head = "{\"kty\":\"RSA\",\"alg\":\"RSA-OAEP-256\"";
    core_write_raw(&w, head, strlen(head));
    int ok = 1;
    for (size_t i = 0; i < 2; i++)
        ok = ok && write_jwk_param(&w, pkey, RSA_PUBLIC[i][0], RSA_PUBLIC[i][1]);
    for (size_t i = 0; private && i < 6; i++)
        ok = ok && write_jwk_param(&w, pkey, RSA_PRIVATE[i][0], RSA_PRIVATE[i][1]);
    core_write_raw(&w, "}", 2);
    RustBuffer buf = core_writer_finish(&w);
    if (!ok || !buf.data) {
        core_buffer_free(buf);
        return NULL;
    }
    return (char *)buf.data;
}

CORE_EXPORT RustBuffer uniffi_prirotra_core_fn_func_create_account_key_hierarchy_json(RustBuffer unlock_key, RustCallStatus *status)
{
    CoreReader r = core_reader(unlock_key);
    size_t unlock_len = 0;
    uint8_t *unlock = core_read_bytes(&r, &unlock_len);
    core_buffer_free(unlock_key);
    if (!unlock || unlock_len != KEY_LEN) {
        free(unlock);
        core_set_error(status, KEYCHAIN_ERROR_UNLOCK_KEY_REJECTED, "The unlock key must be 32 bytes");
        return CORE_NO_BUFFER;
    }
    uint8_t account_key[KEY_LEN], vek[KEY_LEN];
    EVP_PKEY *pkey = NULL;
    char *private_jwk = NULL, *public_jwk = NULL, *enc_account = NULL, *enc_vek = NULL, *enc_private = NULL;
    int ok = RAND_bytes(account_key, KEY_LEN) == 1 && RAND_bytes(vek, KEY_LEN) == 1
        && (pkey = EVP_RSA_gen(2048)) != NULL
        && (private_jwk = rsa_jwk(pkey, 1)) != NULL && (public_jwk = rsa_jwk(pkey, 0)) != NULL
        && (enc_account = seal(unlock, account_key, KEY_LEN)) != NULL
        && (enc_vek = seal(account_key, vek, KEY_LEN)) != NULL
        && (enc_private = seal(account_key, (const uint8_t *)private_jwk, strlen(private_jwk))) != NULL;
    RustBuffer out = CORE_NO_BUFFER;
    if (ok) {
        size_t n = strlen(enc_account) + strlen(enc_vek) + strlen(enc_private) + strlen(public_jwk) + 128;
        char *json = malloc(n);
        if (json) {
            snprintf(json, n, "{\"encryptedAccountKey\":\"%s\",\"encryptedVek\":\"%s\",\"encryptedAccountPrivateKey\":\"%s\",\"accountPublicKey\":%s}",
                     enc_account, enc_vek, enc_private, public_jwk);
            out = core_return_string(json);
            free(json);
        } else {
            ok = 0;
        }
    }
    if (!ok)
        core_set_internal_error(status, "Could not create the account key hierarchy");
    OPENSSL_cleanse(account_key, KEY_LEN);
    OPENSSL_cleanse(vek, KEY_LEN);
    OPENSSL_cleanse(unlock, unlock_len);
    if (private_jwk)
        OPENSSL_cleanse(private_jwk, strlen(private_jwk));
    free(private_jwk);
    free(public_jwk);
    free(enc_account);
    free(enc_vek);
    free(enc_private);
    free(unlock);
    EVP_PKEY_free(pkey);
    return out;
}

CORE_EXPORT RustBuffer uniffi_prirotra_core_fn_func_open_key_chain_with_unlock_key(RustBuffer unlock_key, RustBuffer encrypted_account_key, RustBuffer encrypted_vek, RustBuffer encrypted_account_private_key, RustCallStatus *status)
{
    CoreReader r = core_reader(unlock_key);
    size_t unlock_len = 0;
    uint8_t *unlock = core_read_bytes(&r, &unlock_len);
    core_buffer_free(unlock_key);
    char *enc_account = core_take_string(encrypted_account_key);
    char *enc_vek = core_take_string(encrypted_vek);
    CoreReader pr = core_reader(encrypted_account_private_key);
    char *enc_private = core_read_present(&pr) ? core_read_string(&pr) : NULL;
    core_buffer_free(encrypted_account_private_key);

    uint8_t *account = NULL, *vek = NULL, *private_jwk = NULL;
    size_t account_len = 0, vek_len = 0, private_len = 0;
    RustBuffer out = CORE_NO_BUFFER;
    int rc;
    if (!unlock || !enc_account || !enc_vek || pr.failed) {
        core_set_error(status, KEYCHAIN_ERROR_UNREADABLE, "The key chain is incomplete");
    } else if (unlock_len != KEY_LEN || (rc = open_sealed(unlock, enc_account, &account, &account_len)) == 0) {
        core_set_error(status, KEYCHAIN_ERROR_UNLOCK_KEY_REJECTED, "The unlock key does not open the account key");
    } else if (rc < 0 || account_len != KEY_LEN) {
        core_set_error(status, KEYCHAIN_ERROR_UNREADABLE, "The encrypted account key is unreadable");
    } else if ((rc = open_sealed(account, enc_vek, &vek, &vek_len)) <= 0 || vek_len != KEY_LEN
               || (enc_private && open_sealed(account, enc_private, &private_jwk, &private_len) <= 0)) {
        core_set_error(status, rc == 0 ? KEYCHAIN_ERROR_ACCOUNT_KEY_REJECTED : KEYCHAIN_ERROR_UNREADABLE,
                       "The account key does not open the key chain");
    } else {
        CoreWriter w;
        core_writer_init(&w);
        core_write_bytes(&w, vek, KEY_LEN);
        core_write_bytes(&w, account, KEY_LEN);
        core_write_opt_string(&w, (const char *)private_jwk);
        out = core_writer_finish(&w);
    }
    if (account)
        OPENSSL_cleanse(account, account_len);
    if (vek)
        OPENSSL_cleanse(vek, vek_len);
    if (private_jwk)
        OPENSSL_cleanse(private_jwk, private_len);
    if (unlock)
        OPENSSL_cleanse(unlock, unlock_len);
    free(account);
    free(vek);
    free(private_jwk);
    free(unlock);
    free(enc_account);
    free(enc_vek);
    free(enc_private);
    return out;
}

CORE_EXPORT int8_t uniffi_prirotra_core_fn_method_sqlitememorydatabase_record_item_use(int64_t ptr, RustBuffer item_id, RustBuffer manifest_id, RustBuffer device_id, RustBuffer action, RustCallStatus *status)
{
    static const char *const ACTIONS[] = {"Autofill", "Copy", "Passkey"};
    VaultDb *v = db_of(ptr);
    const char *texts[4] = {core_take_string(item_id), core_take_string(manifest_id), core_take_string(device_id), NULL};
    CoreReader r = core_reader(action);
    int32_t variant = core_read_i32(&r);
    int action_ok = core_reader_done(&r) && variant >= 1 && variant <= 3;
    core_buffer_free(action);
    texts[3] = action_ok ? ACTIONS[variant - 1] : NULL;
    int8_t recorded = 0;
    sqlite3_stmt *st = NULL;
    if (!texts[0] || !texts[1] || !texts[2] || !action_ok) {
        core_set_error(status, VAULT_ERROR_GENERAL, "record_item_use: unreadable argument");
    } else if (sqlite3_exec(v->db, "CREATE TABLE IF NOT EXISTS item_usage (item_id TEXT NOT NULL,"
                            " manifest_id TEXT NOT NULL, device_id TEXT NOT NULL, action TEXT NOT NULL,"
                            " used_at INTEGER NOT NULL)", NULL, NULL, NULL) != SQLITE_OK
               || !(st = prepare(v->db, "INSERT INTO item_usage (item_id, manifest_id, device_id, action, used_at)"
                                 " SELECT id, manifest_id, ?3, ?4, ?5 FROM items"
                                 " WHERE id = ?1 AND manifest_id = ?2 AND is_deleted = 0", 4, texts))) {
        db_error(status, v->db, "record_item_use");
    } else {
        sqlite3_bind_int64(st, 5, now_ms());
        if (sqlite3_step(st) != SQLITE_DONE)
            db_error(status, v->db, "record_item_use");
        else
            recorded = sqlite3_changes(v->db) > 0;
    }
    sqlite3_finalize(st);
    for (int i = 0; i < 3; i++)
        free((char *)texts[i]);
    db_release(v);
    return recorded;
}
