/*
 * Stand-in for the native core libprirotra_core, whose source can't be had here.
 *
 * The account's keys: Argon2 key derivation (libargon2) and the key hierarchy (the unlock key
 * seals the account key, which seals the VEK and the RSA private key JWK; each sealed value is
 * base64 of nonce (12) || AES-256-GCM ciphertext || tag (16)). Also record_item_use.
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

CORE_EXPORT RustBuffer uniffi_prirotra_core_fn_func_argon2_derive_key(RustBuffer password, RustBuffer salt, RustBuffer encryption_settings, RustCallStatus *status)
{
    char *pwd = core_take_string(password);
    size_t salt_len = 0;
    uint8_t *salt_bytes = core_take_bytes(salt, &salt_len), key[KEY_LEN];
    char *settings = core_take_string(encryption_settings), *type = json_string(json_find(settings, "type"), NULL);
    int64_t t_cost = json_int(json_find(settings, "iterations"), -1), m_cost = json_int(json_find(settings, "memorySize"), -1);
    int64_t lanes = json_int(json_find(settings, "parallelism"), -1);
    RustBuffer out = CORE_NO_BUFFER;
    if (!pwd || !salt_bytes || !type || t_cost < 1 || m_cost < 1 || lanes < 1) {
        core_set_error(status, ARGON2_ERROR_INVALID_SETTINGS, "Argon2 needs type, iterations, memorySize and parallelism");
    } else if (strcasecmp(type, "argon2id") && strcasecmp(type, "argon2i") && strcasecmp(type, "argon2d")) {
        core_set_error(status, ARGON2_ERROR_INVALID_SETTINGS, "Unknown Argon2 type");
    } else {
        int rc = argon2_hash((uint32_t)t_cost, (uint32_t)m_cost, (uint32_t)lanes, pwd, strlen(pwd),
                             salt_bytes, salt_len, key, KEY_LEN, NULL, 0,
                             !strcasecmp(type, "argon2i") ? Argon2_i : !strcasecmp(type, "argon2d") ? Argon2_d : Argon2_id,
                             ARGON2_VERSION_13);
        if (rc == ARGON2_OK)
            out = core_return_bytes(key, KEY_LEN);
        else
            core_set_error(status, ARGON2_ERROR_INVALID_PARAMETER, argon2_error_message(rc));
        OPENSSL_cleanse(key, KEY_LEN);
    }
    free(type);
    free(settings);
    free(salt_bytes);
    if (pwd)
        OPENSSL_cleanse(pwd, strlen(pwd));
    free(pwd);
    return out;
}

/* base64 of gcm_seal(key, plain); malloc'ed, NULL on failure. */
static char *seal(const uint8_t *key, const uint8_t *plain, size_t len)
{
    uint8_t *blob = gcm_seal(key, plain, len);
    char *b64 = blob ? b64_encode(blob, len + SEAL_OVERHEAD) : NULL;
    free(blob);
    return b64;
}

/* Opens a value made by seal: 1 on success (plain malloc'ed, NUL added), 0 when the key does
 * not open it, -1 when it is not such a value. */
static int open_sealed(const uint8_t *key, const char *b64, uint8_t **plain, size_t *len)
{
    size_t blob_len = 0;
    uint8_t *blob = b64_decode(b64, &blob_len);
    int rc = blob && blob_len >= SEAL_OVERHEAD ? (*plain = gcm_open(key, blob, blob_len, len)) != NULL : -1;
    free(blob);
    return rc;
}

/* The RSA key as a JWK (malloc'ed), with the private members if asked. */
static char *rsa_jwk(EVP_PKEY *pkey, int private)
{
    static const char *const params[][2] = {
        {OSSL_PKEY_PARAM_RSA_N, "n"}, {OSSL_PKEY_PARAM_RSA_E, "e"}, {OSSL_PKEY_PARAM_RSA_D, "d"},
        {OSSL_PKEY_PARAM_RSA_FACTOR1, "p"}, {OSSL_PKEY_PARAM_RSA_FACTOR2, "q"},
        {OSSL_PKEY_PARAM_RSA_EXPONENT1, "dp"}, {OSSL_PKEY_PARAM_RSA_EXPONENT2, "dq"},
        {OSSL_PKEY_PARAM_RSA_COEFFICIENT1, "qi"},
    };
    CoreWriter w;
    core_writer_init(&w);
    json_write_raw(&w, "{\"kty\":\"RSA\",\"alg\":\"RSA-OAEP-256\"");
    int ok = 1;
    for (size_t i = 0; ok && i < (private ? 8 : 2); i++) {
        BIGNUM *bn = NULL;
        int n = EVP_PKEY_get_bn_param(pkey, params[i][0], &bn) == 1 ? BN_num_bytes(bn) : -1;
        uint8_t *bin = n >= 0 ? malloc((size_t)n + 1) : NULL;
        char *b64 = bin && BN_bn2bin(bn, bin) == n ? b64url(bin, (size_t)n) : NULL;
        if ((ok = b64 != NULL)) {
            char head[16];
            snprintf(head, sizeof head, ",\"%s\":\"", params[i][1]);
            json_write_raw(&w, head);
            json_write_raw(&w, b64);
            json_write_raw(&w, "\"");
        }
        free(bin);
        free(b64);
        BN_free(bn);
    }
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
    size_t unlock_len = 0;
    uint8_t *unlock = core_take_bytes(unlock_key, &unlock_len);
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
        CoreWriter w;
        core_writer_init(&w);
        const char *parts[] = {"{\"encryptedAccountKey\":\"", enc_account, "\",\"encryptedVek\":\"", enc_vek,
                               "\",\"encryptedAccountPrivateKey\":\"", enc_private, "\",\"accountPublicKey\":",
                               public_jwk, "}"};
        for (size_t i = 0; i < sizeof parts / sizeof *parts; i++)
            json_write_raw(&w, parts[i]);
        out = core_writer_finish(&w);
        ok = out.data != NULL;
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

static void free_secret(uint8_t *p, size_t n)
{
    if (p)
        OPENSSL_cleanse(p, n);
    free(p);
}

CORE_EXPORT RustBuffer uniffi_prirotra_core_fn_func_open_key_chain_with_unlock_key(RustBuffer unlock_key, RustBuffer encrypted_account_key, RustBuffer encrypted_vek, RustBuffer encrypted_account_private_key, RustCallStatus *status)
{
    size_t unlock_len = 0, account_len = 0, vek_len = 0, private_len = 0;
    uint8_t *unlock = core_take_bytes(unlock_key, &unlock_len), *account = NULL, *vek = NULL, *private_jwk = NULL;
    char *enc_account = core_take_string(encrypted_account_key), *enc_vek = core_take_string(encrypted_vek);
    CoreReader pr = core_reader(encrypted_account_private_key);
    char *enc_private = core_read_present(&pr) ? core_read_string(&pr) : NULL;
    core_buffer_free(encrypted_account_private_key);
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
    free_secret(account, account_len);
    free_secret(vek, vek_len);
    free_secret(private_jwk, private_len);
    free_secret(unlock, unlock_len);
    free(enc_account);
    free(enc_vek);
    free(enc_private);
    return out;
}

CORE_EXPORT int8_t uniffi_prirotra_core_fn_method_sqlitememorydatabase_record_item_use(int64_t ptr, RustBuffer item_id, RustBuffer manifest_id, RustBuffer device_id, RustBuffer action, RustCallStatus *status)
{
    static const char *const ACTIONS[] = {"Autofill", "Copy", "Passkey"};
    VaultDb *v = db_of(ptr);
    char now[24];
    snprintf(now, sizeof now, "%lld", (long long)now_ms());
    const char *texts[5] = {core_take_string(item_id), core_take_string(manifest_id), core_take_string(device_id), NULL, now};
    CoreReader r = core_reader(action);
    int32_t variant = core_read_i32(&r);
    int action_ok = core_reader_done(&r) && variant >= 1 && variant <= 3;
    core_buffer_free(action);
    texts[3] = action_ok ? ACTIONS[variant - 1] : NULL;
    int8_t recorded = 0;
    if (!texts[0] || !texts[1] || !texts[2] || !action_ok)
        core_set_error(status, VAULT_ERROR_GENERAL, "record_item_use: unreadable argument");
    else if (db_step(v->db, "INSERT INTO item_usage (item_id, manifest_id, device_id, action, used_at)"
                     " SELECT id, manifest_id, ?3, ?4, ?5 FROM items"
                     " WHERE id = ?1 AND manifest_id = ?2 AND is_deleted = 0", 5, texts, NULL) != SQLITE_DONE)
        db_error(status, v->db, "record_item_use");
    else
        recorded = sqlite3_changes(v->db) > 0;
    for (int i = 0; i < 3; i++)
        free((char *)texts[i]);
    db_release(v);
    return recorded;
}
