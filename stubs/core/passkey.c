/*
 * Stand-in for the native core libprirotra_core, whose source can't be had here.
 *
 * Passkey registration: the algorithm picked from the requested ones, a new P-256 (ES256) key pair
 * through OpenSSL, the WebAuthn authenticator data and a "none" attestation object in CBOR, and
 * the PRF secret with its results.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include <openssl/core_names.h>
#include <openssl/evp.h>
#include <openssl/hmac.h>
#include <openssl/rand.h>
#include <openssl/x509.h>

#include "vault.h"

#define COSE_ES256 (-7)

/* Flags of the authenticator data: user present, user verified, backup eligible and backed up
 * (a synced passkey), attested credential data included. */
#define FLAG_UP 0x01
#define FLAG_UV 0x04
#define FLAG_BE 0x08
#define FLAG_BS 0x10
#define FLAG_AT 0x40

/* A CBOR head: major type and length. */
static void cbor_head(CoreWriter *w, uint8_t major, size_t n)
{
    uint8_t b[3] = { (uint8_t)(major << 5), 0, 0 };
    if (n < 24) {
        b[0] |= (uint8_t)n;
        core_write_raw(w, b, 1);
    } else if (n < 256) {
        b[0] |= 24;
        b[1] = (uint8_t)n;
        core_write_raw(w, b, 2);
    } else {
        b[0] |= 25;
        b[1] = (uint8_t)(n >> 8);
        b[2] = (uint8_t)n;
        core_write_raw(w, b, 3);
    }
}

static void cbor_text(CoreWriter *w, const char *s)
{
    cbor_head(w, 3, strlen(s));
    core_write_raw(w, s, strlen(s));
}

static void cbor_bytes(CoreWriter *w, const uint8_t *p, size_t n)
{
    cbor_head(w, 2, n);
    core_write_raw(w, p, n);
}

/* One PRF result: HMAC-SHA-256(secret, SHA-256("WebAuthn PRF" || 0x00 || input)). */
static void prf_eval(const uint8_t *secret, const uint8_t *input, size_t n, uint8_t out[32])
{
    uint8_t salt[32];
    unsigned int len = 32;
    EVP_MD_CTX *ctx = EVP_MD_CTX_new();
    EVP_DigestInit_ex(ctx, EVP_sha256(), NULL);
    EVP_DigestUpdate(ctx, "WebAuthn PRF", 13);
    EVP_DigestUpdate(ctx, input, n);
    EVP_DigestFinal_ex(ctx, salt, NULL);
    EVP_MD_CTX_free(ctx);
    HMAC(EVP_sha256(), secret, 32, salt, 32, out, &len);
}

/* Big-endian 32-byte value of a key parameter. */
static int key_param(EVP_PKEY *key, const char *name, uint8_t out[32])
{
    BIGNUM *bn = NULL;
    int ok = EVP_PKEY_get_bn_param(key, name, &bn) && BN_bn2binpad(bn, out, 32) == 32;
    BN_clear_free(bn);
    return ok;
}

/**
 * The COSE algorithm to create for the requested ones (pubKeyCredParams, in order): the first that
 * this core can create (ES256 only), ES256 for an empty list, a VaultError when none can be created.
 */
CORE_EXPORT int64_t uniffi_prirotra_core_fn_func_passkey_pick_algorithm(RustBuffer requested, RustCallStatus *status)
{
    CoreReader r = core_reader(requested);
    int32_t count = core_read_i32(&r);
    int found = 0;
    for (int32_t i = 0; i < count && !r.failed; i++)
        if (core_read_i64(&r) == COSE_ES256) found = 1;
    int ok = core_reader_done(&r);
    core_buffer_free(requested);
    if (ok && (count == 0 || found))
        return COSE_ES256;
    core_set_error(status, VAULT_ERROR_GENERAL, ok ? "None of the requested algorithms is supported" : "Invalid algorithm list");
    return 0;
}

/**
 * Creates a passkey for rp_id with the given credential id: a P-256 key pair, the authenticator
 * data (SHA-256 of the RP ID, flags, counter 0, attested credential data with the COSE key) and
 * an attestation object of format "none". With enable_prf, a PRF secret and, for given inputs,
 * their results.
 */
CORE_EXPORT RustBuffer uniffi_prirotra_core_fn_func_passkey_create(RustBuffer credential_id, RustBuffer rp_id, int64_t algorithm, int8_t uv_performed, int8_t enable_prf, RustBuffer prf_inputs, RustCallStatus *status)
{
    CoreReader r = core_reader(credential_id);
    size_t cred_len = 0;
    uint8_t *cred = core_read_bytes(&r, &cred_len);
    int cred_ok = core_reader_done(&r);
    core_buffer_free(credential_id);
    r = core_reader(prf_inputs);
    uint8_t *prf_in[2] = { NULL, NULL };
    size_t prf_len[2] = { 0, 0 };
    if (core_read_present(&r))
        for (int i = 0; i < 2; i++)
            if (core_read_present(&r)) prf_in[i] = core_read_bytes(&r, &prf_len[i]);
    int prf_ok = core_reader_done(&r);
    core_buffer_free(prf_inputs);
    char *rp = core_take_string(rp_id);

    RustBuffer result = CORE_NO_BUFFER;
    EVP_PKEY *key = NULL;
    uint8_t *spki = NULL;
    char *bx = NULL, *by = NULL, *bd = NULL;
    if (!cred_ok || !prf_ok || !rp || cred_len == 0 || cred_len > 1023) {
        core_set_error(status, VAULT_ERROR_GENERAL, "Invalid passkey creation arguments");
        goto done;
    }
    if (algorithm != COSE_ES256) {
        char msg[64];
        snprintf(msg, sizeof msg, "Unsupported algorithm %lld", (long long)algorithm);
        core_set_error(status, VAULT_ERROR_GENERAL, msg);
        goto done;
    }
    uint8_t x[32], y[32], d[32];
    key = EVP_PKEY_Q_keygen(NULL, NULL, "EC", "P-256");
    int spki_len = key ? i2d_PUBKEY(key, &spki) : -1;
    if (spki_len <= 0 || !key_param(key, OSSL_PKEY_PARAM_EC_PUB_X, x) ||
        !key_param(key, OSSL_PKEY_PARAM_EC_PUB_Y, y) || !key_param(key, OSSL_PKEY_PARAM_PRIV_KEY, d) ||
        !(bx = b64url(x, 32)) || !(by = b64url(y, 32)) || !(bd = b64url(d, 32))) {
        core_set_internal_error(status, "P-256 key generation failed");
        goto done;
    }

    /* authenticatorData: rpIdHash | flags | signCount | AAGUID | credIdLen | credId | COSE key */
    CoreWriter ad;
    core_writer_init(&ad);
    uint8_t hash[32];
    EVP_Digest(rp, strlen(rp), hash, NULL, EVP_sha256(), NULL);
    core_write_raw(&ad, hash, 32);
    core_write_i8(&ad, (int8_t)(FLAG_UP | (uv_performed ? FLAG_UV : 0) | FLAG_BE | FLAG_BS | FLAG_AT));
    core_write_i32(&ad, 0);
    uint8_t aaguid[16] = { 0 };
    core_write_raw(&ad, aaguid, 16);
    uint8_t cl[2] = { (uint8_t)(cred_len >> 8), (uint8_t)cred_len };
    core_write_raw(&ad, cl, 2);
    core_write_raw(&ad, cred, cred_len);
    /* COSE_Key {1: 2 (EC2), 3: -7 (ES256), -1: 1 (P-256), -2: x, -3: y} */
    static const uint8_t cose_head[] = { 0xa5, 0x01, 0x02, 0x03, 0x26, 0x20, 0x01, 0x21 };
    core_write_raw(&ad, cose_head, sizeof cose_head);
    cbor_bytes(&ad, x, 32);
    core_write_raw(&ad, "\x22", 1);
    cbor_bytes(&ad, y, 32);

    CoreWriter att;
    core_writer_init(&att);
    cbor_head(&att, 5, 3);
    cbor_text(&att, "fmt");
    cbor_text(&att, "none");
    cbor_text(&att, "attStmt");
    cbor_head(&att, 5, 0);
    cbor_text(&att, "authData");
    cbor_bytes(&att, ad.data, ad.len);

    char pub[160], priv[224];
    snprintf(pub, sizeof pub, "{\"kty\":\"EC\",\"crv\":\"P-256\",\"x\":\"%s\",\"y\":\"%s\"}", bx, by);
    snprintf(priv, sizeof priv, "{\"kty\":\"EC\",\"crv\":\"P-256\",\"x\":\"%s\",\"y\":\"%s\",\"d\":\"%s\"}", bx, by, bd);

    uint8_t secret[32], res[2][32];
    CoreWriter w;
    core_writer_init(&w);
    core_write_bytes(&w, att.data, att.len);
    core_write_bytes(&w, ad.data, ad.len);
    core_write_string(&w, pub);
    core_write_bytes(&w, spki, (size_t)spki_len);
    core_write_string(&w, priv);
    if (enable_prf && RAND_bytes(secret, 32) == 1) {
        core_write_opt_bytes(&w, secret, 32);
        core_write_i8(&w, prf_in[0] ? 1 : 0);
        if (prf_in[0]) {
            for (int i = 0; i < 2; i++)
                if (prf_in[i]) prf_eval(secret, prf_in[i], prf_len[i], res[i]);
            core_write_bytes(&w, res[0], 32);
            core_write_opt_bytes(&w, prf_in[1] ? res[1] : NULL, 32);
        }
    } else {
        core_write_opt_bytes(&w, NULL, 0);
        core_write_i8(&w, 0);
    }
    result = core_writer_finish(&w);
    core_writer_discard(&ad);
    core_writer_discard(&att);
done:
    EVP_PKEY_free(key);
    OPENSSL_free(spki);
    free(bx);
    free(by);
    free(bd);
    free(cred);
    free(prf_in[0]);
    free(prf_in[1]);
    free(rp);
    return result;
}
