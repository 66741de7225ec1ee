/*
 * Stand-in for the native core libprirotra_core, whose source can't be had here.
 *
 * Accounts and sharing: RSA-OAEP (SHA-256) encryption for a public and decryption with a private
 * key, both RSA JWKs; ciphertexts travel as standard base64.
 */
#include "sharing.h"
#include "vault.h"

#include <stdlib.h>
#include <string.h>

#include <openssl/bn.h>
#include <openssl/core_names.h>
#include <openssl/evp.h>
#include <openssl/param_build.h>
#include <openssl/rsa.h>

BIGNUM *jwk_bn(const char *jwk, const char *name)
{
    char *v = json_string(json_find(jwk, name), NULL);
    size_t len = 0;
    uint8_t *bytes = v ? b64_decode(v, &len) : NULL;
    BIGNUM *bn = bytes && len ? BN_bin2bn(bytes, (int)len, NULL) : NULL;
    free(bytes);
    free(v);
    return bn;
}

/* The RSA key of a JWK: public (n, e) or private (n, e, d and the CRT members when present). */
static EVP_PKEY *jwk_key(const char *jwk, int private)
{
    static const char *names[] = {"n", "e", "d", "p", "q", "dp", "dq", "qi"};
    static const char *params[] = {OSSL_PKEY_PARAM_RSA_N, OSSL_PKEY_PARAM_RSA_E, OSSL_PKEY_PARAM_RSA_D,
        OSSL_PKEY_PARAM_RSA_FACTOR1, OSSL_PKEY_PARAM_RSA_FACTOR2, OSSL_PKEY_PARAM_RSA_EXPONENT1,
        OSSL_PKEY_PARAM_RSA_EXPONENT2, OSSL_PKEY_PARAM_RSA_COEFFICIENT1};
    BIGNUM *bn[8] = {0};
    EVP_PKEY *key = NULL;
    OSSL_PARAM_BLD *bld = OSSL_PARAM_BLD_new();
    int count = private ? 8 : 2, ok = bld != NULL;
    for (int i = 0; ok && i < count; i++) {
        bn[i] = jwk_bn(jwk, names[i]);
        if (bn[i])
            ok = OSSL_PARAM_BLD_push_BN(bld, params[i], bn[i]);
        else if (i < (private ? 3 : 2))
            ok = 0;
        else if (i == 3)
            count = 3; /* no CRT members: n, e and d do */
    }
    OSSL_PARAM *p = ok ? OSSL_PARAM_BLD_to_param(bld) : NULL;
    EVP_PKEY_CTX *ctx = p ? EVP_PKEY_CTX_new_from_name(NULL, "RSA", NULL) : NULL;
    if (!ctx || EVP_PKEY_fromdata_init(ctx) <= 0
        || EVP_PKEY_fromdata(ctx, &key, private ? EVP_PKEY_KEYPAIR : EVP_PKEY_PUBLIC_KEY, p) <= 0)
        key = NULL;
    EVP_PKEY_CTX_free(ctx);
    OSSL_PARAM_free(p);
    OSSL_PARAM_BLD_free(bld);
    for (int i = 0; i < 8; i++)
        BN_clear_free(bn[i]);
    return key;
}

/* Sets OAEP with SHA-256 (and MGF1 SHA-256) on ctx, with `label` as the OAEP label when given. */
static int oaep(EVP_PKEY_CTX *ctx, const char *label)
{
    if (EVP_PKEY_CTX_set_rsa_padding(ctx, RSA_PKCS1_OAEP_PADDING) <= 0
        || EVP_PKEY_CTX_set_rsa_oaep_md(ctx, EVP_sha256()) <= 0
        || EVP_PKEY_CTX_set_rsa_mgf1_md(ctx, EVP_sha256()) <= 0)
        return 0;
    if (!label)
        return 1;
    void *copy = OPENSSL_strdup(label);
    if (copy && EVP_PKEY_CTX_set0_rsa_oaep_label(ctx, copy, (int)strlen(label)) > 0)
        return 1;
    OPENSSL_free(copy);
    return 0;
}

/* RSA-OAEP of data for the public JWK, as base64 (malloc'ed), or NULL. */
static char *rsa_encrypt(const uint8_t *data, size_t n, const char *jwk)
{
    EVP_PKEY *key = jwk_key(jwk, 0);
    EVP_PKEY_CTX *ctx = key ? EVP_PKEY_CTX_new(key, NULL) : NULL;
    size_t len = 0;
    uint8_t *out = NULL;
    char *b64 = NULL;
    if (ctx && EVP_PKEY_encrypt_init(ctx) > 0 && oaep(ctx, NULL)
        && EVP_PKEY_encrypt(ctx, NULL, &len, data, n) > 0 && (out = malloc(len))
        && EVP_PKEY_encrypt(ctx, out, &len, data, n) > 0)
        b64 = b64_encode(out, len);
    free(out);
    EVP_PKEY_CTX_free(ctx);
    EVP_PKEY_free(key);
    return b64;
}

/* Decrypts base64 RSA-OAEP ciphertext with the private JWK (and OAEP label); malloc'ed plaintext
 * with a NUL after its *out_len bytes, or NULL. */
static uint8_t *rsa_decrypt(const char *b64, const char *jwk, const char *label, size_t *out_len)
{
    size_t n;
    uint8_t *in = b64_decode(b64, &n);
    EVP_PKEY *key = in ? jwk_key(jwk, 1) : NULL;
    EVP_PKEY_CTX *ctx = key ? EVP_PKEY_CTX_new(key, NULL) : NULL;
    uint8_t *out = NULL;
    size_t len = 0;
    if (!ctx || EVP_PKEY_decrypt_init(ctx) <= 0 || !oaep(ctx, label)
        || EVP_PKEY_decrypt(ctx, NULL, &len, in, n) <= 0 || !(out = malloc(len + 1))
        || EVP_PKEY_decrypt(ctx, out, &len, in, n) <= 0) {
        free(out);
        out = NULL;
    } else {
        out[len] = '\0';
        *out_len = len;
    }
    free(in);
    EVP_PKEY_CTX_free(ctx);
    EVP_PKEY_free(key);
    return out;
}

/* The account key encrypted for the public key of the device that asks to log in. */
CORE_EXPORT RustBuffer uniffi_prirotra_core_fn_func_mobile_login_encrypt_account_key(RustBuffer account_key, RustBuffer public_key_jwk, RustCallStatus *status)
{
    CoreReader r = core_reader(account_key);
    size_t n = 0;
    uint8_t *key = core_read_bytes(&r, &n);
    char *jwk = core_take_string(public_key_jwk);
    char *b64 = key && core_reader_done(&r) && jwk ? rsa_encrypt(key, n, jwk) : NULL;
    RustBuffer result = CORE_NO_BUFFER;
    if (b64)
        result = core_return_string(b64);
    else
        core_set_error(status, VAULT_ERROR_GENERAL, "mobile login: the account key can't be encrypted for this public key");
    if (key)
        OPENSSL_cleanse(key, n);
    free(key);
    free(jwk);
    free(b64);
    core_buffer_free(account_key);
    return result;
}

CORE_EXPORT RustBuffer uniffi_prirotra_core_fn_func_rsa_decrypt(RustBuffer base64_ciphertext, RustBuffer private_key_jwk, RustCallStatus *status)
{
    char *b64 = core_take_string(base64_ciphertext), *jwk = core_take_string(private_key_jwk);
    size_t n = 0;
    uint8_t *plain = b64 && jwk ? rsa_decrypt(b64, jwk, NULL, &n) : NULL;
    RustBuffer result = CORE_NO_BUFFER;
    if (plain) {
        result = core_return_bytes(plain, n);
        OPENSSL_cleanse(plain, n);
    } else {
        core_set_error(status, VAULT_ERROR_GENERAL, "rsa_decrypt: the ciphertext doesn't open with this private key");
    }
    free(plain);
    free(b64);
    free(jwk);
    return result;
}

/* The name is encrypted with the manifest id as OAEP label: it opens for that manifest only. */
CORE_EXPORT RustBuffer uniffi_prirotra_core_fn_func_decrypt_manifest_invitation_name(RustBuffer encrypted_name, RustBuffer manifest_id, RustBuffer private_key_jwk, RustCallStatus *status)
{
    char *b64 = core_take_string(encrypted_name), *id = core_take_string(manifest_id);
    char *jwk = core_take_string(private_key_jwk);
    size_t n = 0;
    uint8_t *name = b64 && id && jwk ? rsa_decrypt(b64, jwk, id, &n) : NULL;
    RustBuffer result = CORE_NO_BUFFER;
    if (name && strlen((char *)name) == n)
        result = core_return_string((char *)name);
    else
        core_set_error(status, VAULT_ERROR_GENERAL, "invitation name: it doesn't open for this manifest and key");
    free(name);
    free(b64);
    free(id);
    free(jwk);
    return result;
}
