/*
 * Stand-in for the native core libprirotra_core, whose source can't be had here.
 *
 * SRP-6a (RFC 5054's 2048-bit group, SHA-256) with OpenSSL's big numbers; numbers travel as hex.
 *   k = H(N | PAD(g))            x = H(s | H(I ":" P))        v = g^x
 *   A = g^a                      u = H(PAD(A) | PAD(B))       S = (B - k v)^(a + u x)
 *   K = H(PAD(S))                M1 = H(H(N) xor H(PAD(g)) | H(I) | s | PAD(A) | PAD(B) | K)
 *   M2 = H(PAD(A) | M1 | K)
 * where s is the salt's bytes, P the password hash as given and PAD pads to the size of N.
 */
#define OPENSSL_SUPPRESS_DEPRECATED
#include "core.h"

#include <ctype.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include <openssl/bn.h>
#include <openssl/crypto.h>
#include <openssl/evp.h>
#include <openssl/rand.h>
#include <openssl/srp.h>

#define N_LEN 256
#define H_LEN 32

typedef struct Srp {
    const BIGNUM *N, *g;
    BN_CTX *ctx;
} Srp;

static Srp srp_begin(void)
{
    SRP_gN *gn = SRP_get_default_gN("2048");
    Srp s = {gn->N, gn->g, BN_CTX_new()};
    return s;
}

/* SHA-256 over (pointer, length) pairs ended by NULL. */
static void hash(uint8_t out[H_LEN], ...)
{
    va_list ap;
    EVP_MD_CTX *md = EVP_MD_CTX_new();
    EVP_DigestInit_ex(md, EVP_sha256(), NULL);
    va_start(ap, out);
    for (const void *p; (p = va_arg(ap, const void *)) != NULL;)
        EVP_DigestUpdate(md, p, va_arg(ap, size_t));
    va_end(ap);
    EVP_DigestFinal_ex(md, out, NULL);
    EVP_MD_CTX_free(md);
}

static void pad(const BIGNUM *n, uint8_t out[N_LEN]) { BN_bn2binpad(n, out, N_LEN); }

/* A hex argument as a big number; NULL and an InvalidHex error if it is not hex. */
static BIGNUM *take_hex(RustBuffer arg, RustCallStatus *status)
{
    char *s = core_take_string(arg);
    BIGNUM *n = NULL;
    size_t len = s ? strlen(s) : 0;
    if (s && len && strspn(s, "0123456789abcdefABCDEF") == len && BN_hex2bn(&n, s) == (int)len) {
        free(s);
        return n;
    }
    BN_free(n);
    free(s);
    if (status->code == CALL_SUCCESS)
        core_set_error(status, SRP_ERROR_INVALID_HEX, "Not a hex number");
    return NULL;
}

/* A hex string as bytes (malloc'ed, *len set); NULL and an InvalidHex error if it is not hex. */
static uint8_t *take_hex_bytes(RustBuffer arg, size_t *len, RustCallStatus *status)
{
    char *s = core_take_string(arg);
    size_t n = s ? strlen(s) : 0;
    uint8_t *out = s && n % 2 == 0 && strspn(s, "0123456789abcdefABCDEF") == n ? malloc(n / 2 + 1) : NULL;
    for (size_t i = 0; out && i < n / 2; i++) {
        char byte[3] = {s[2 * i], s[2 * i + 1], 0};
        out[i] = (uint8_t)strtol(byte, NULL, 16);
    }
    free(s);
    if (!out && status->code == CALL_SUCCESS)
        core_set_error(status, SRP_ERROR_INVALID_HEX, "Not a hex string");
    *len = out ? n / 2 : 0;
    return out;
}

static char *hex_of(const BIGNUM *n)
{
    char *h = BN_bn2hex(n), *out = h ? strdup(h) : NULL;
    for (char *c = out; c && *c; c++)
        *c = (char)tolower((unsigned char)*c);
    OPENSSL_free(h);
    return out;
}

static char *hex_bytes(const uint8_t *p, size_t n)
{
    char *out = malloc(2 * n + 1);
    for (size_t i = 0; out && i < n; i++)
        snprintf(out + 2 * i, 3, "%02x", p[i]);
    return out;
}

static RustBuffer return_hex(char *hex, RustCallStatus *status)
{
    RustBuffer out = CORE_NO_BUFFER;
    if (hex)
        out = core_return_string(hex);
    else
        core_set_internal_error(status, "Out of memory");
    free(hex);
    return out;
}

CORE_EXPORT RustBuffer uniffi_prirotra_core_fn_func_srp_generate_salt(RustCallStatus *status)
{
    uint8_t salt[32];
    if (RAND_bytes(salt, sizeof salt) != 1) {
        core_set_internal_error(status, "No randomness");
        return CORE_NO_BUFFER;
    }
    return return_hex(hex_bytes(salt, sizeof salt), status);
}

CORE_EXPORT RustBuffer uniffi_prirotra_core_fn_func_srp_derive_private_key(RustBuffer salt, RustBuffer identity, RustBuffer password_hash, RustCallStatus *status)
{
    size_t salt_len;
    uint8_t *s = take_hex_bytes(salt, &salt_len, status);
    char *id = core_take_string(identity), *pw = core_take_string(password_hash);
    RustBuffer out = CORE_NO_BUFFER;
    if (s && id && pw) {
        uint8_t inner[H_LEN], x[H_LEN];
        hash(inner, id, strlen(id), ":", (size_t)1, pw, strlen(pw), NULL);
        hash(x, s, salt_len, inner, (size_t)H_LEN, NULL);
        out = return_hex(hex_bytes(x, H_LEN), status);
    } else if (status->code == CALL_SUCCESS) {
        core_set_internal_error(status, "Out of memory");
    }
    free(s);
    free(id);
    free(pw);
    return out;
}

CORE_EXPORT RustBuffer uniffi_prirotra_core_fn_func_srp_derive_verifier(RustBuffer private_key, RustCallStatus *status)
{
    BIGNUM *x = take_hex(private_key, status);
    if (!x)
        return CORE_NO_BUFFER;
    Srp srp = srp_begin();
    BIGNUM *v = BN_new();
    RustBuffer out = BN_mod_exp(v, srp.g, x, srp.N, srp.ctx) ? return_hex(hex_of(v), status) : CORE_NO_BUFFER;
    if (!out.data && status->code == CALL_SUCCESS)
        core_set_internal_error(status, "srp_derive_verifier failed");
    BN_free(v);
    BN_clear_free(x);
    BN_CTX_free(srp.ctx);
    return out;
}

CORE_EXPORT RustBuffer uniffi_prirotra_core_fn_func_srp_generate_ephemeral(RustCallStatus *status)
{
    Srp srp = srp_begin();
    BIGNUM *a = BN_new(), *A = BN_new();
    char *secret = NULL, *public = NULL;
    RustBuffer out = CORE_NO_BUFFER;
    if (BN_rand(a, 256, BN_RAND_TOP_ONE, BN_RAND_BOTTOM_ANY) && BN_mod_exp(A, srp.g, a, srp.N, srp.ctx)
        && (secret = hex_of(a)) && (public = hex_of(A))) {
        CoreWriter w;
        core_writer_init(&w);
        core_write_string(&w, public);
        core_write_string(&w, secret);
        out = core_writer_finish(&w);
    } else {
        core_set_internal_error(status, "srp_generate_ephemeral failed");
    }
    if (secret)
        OPENSSL_cleanse(secret, strlen(secret));
    free(secret);
    free(public);
    BN_clear_free(a);
    BN_free(A);
    BN_CTX_free(srp.ctx);
    return out;
}

CORE_EXPORT RustBuffer uniffi_prirotra_core_fn_func_srp_derive_session(RustBuffer client_secret, RustBuffer server_public, RustBuffer salt, RustBuffer identity, RustBuffer private_key, RustCallStatus *status)
{
    BIGNUM *a = take_hex(client_secret, status), *B = take_hex(server_public, status);
    size_t salt_len;
    uint8_t *s = take_hex_bytes(salt, &salt_len, status);
    char *id = core_take_string(identity);
    BIGNUM *x = take_hex(private_key, status);
    Srp srp = srp_begin();
    BIGNUM *bn[7];
    for (int i = 0; i < 7; i++)
        bn[i] = BN_new();
    BIGNUM *A = bn[0], *k = bn[1], *u = bn[2], *v = bn[3], *t = bn[4], *e = bn[5], *S = bn[6];
    RustBuffer out = CORE_NO_BUFFER;
    uint8_t pN[N_LEN], pg[N_LEN], pA[N_LEN], pB[N_LEN], pS[N_LEN], h[H_LEN], K[H_LEN], M1[H_LEN], hN[H_LEN], hg[H_LEN], hI[H_LEN];
    if (!a || !B || !s || !x || !id) {
        if (status->code == CALL_SUCCESS)
            core_set_internal_error(status, "Out of memory");
    } else if (!BN_nnmod(t, B, srp.N, srp.ctx) || BN_is_zero(t)) {
        core_set_error(status, SRP_ERROR_INVALID_PARAMETER, "The server's public ephemeral is invalid");
    } else {
        BN_bn2bin(srp.N, pN);
        pad(srp.g, pg);
        BN_mod_exp(A, srp.g, a, srp.N, srp.ctx);
        pad(A, pA);
        pad(B, pB);
        hash(h, pN, (size_t)N_LEN, pg, (size_t)N_LEN, NULL);
        BN_bin2bn(h, H_LEN, k);
        hash(h, pA, (size_t)N_LEN, pB, (size_t)N_LEN, NULL);
        BN_bin2bn(h, H_LEN, u);
        /* S = (B - k g^x)^(a + u x) mod N */
        int ok = !BN_is_zero(u) && BN_mod_exp(v, srp.g, x, srp.N, srp.ctx) && BN_mod_mul(t, k, v, srp.N, srp.ctx)
            && BN_mod_sub(t, B, t, srp.N, srp.ctx) && BN_mul(e, u, x, srp.ctx) && BN_add(e, e, a)
            && BN_mod_exp(S, t, e, srp.N, srp.ctx);
        if (!ok) {
            core_set_error(status, SRP_ERROR_AUTHENTICATION_FAILED, "No SRP session for these values");
        } else {
            pad(S, pS);
            hash(K, pS, (size_t)N_LEN, NULL);
            hash(hN, pN, (size_t)N_LEN, NULL);
            hash(hg, pg, (size_t)N_LEN, NULL);
            for (int i = 0; i < H_LEN; i++)
                hN[i] ^= hg[i];
            hash(hI, id, strlen(id), NULL);
            hash(M1, hN, (size_t)H_LEN, hI, (size_t)H_LEN, s, salt_len, pA, (size_t)N_LEN, pB, (size_t)N_LEN, K, (size_t)H_LEN, NULL);
            char *proof = hex_bytes(M1, H_LEN), *key = hex_bytes(K, H_LEN);
            if (proof && key) {
                CoreWriter w;
                core_writer_init(&w);
                core_write_string(&w, proof);
                core_write_string(&w, key);
                out = core_writer_finish(&w);
            } else {
                core_set_internal_error(status, "Out of memory");
            }
            free(proof);
            free(key);
            OPENSSL_cleanse(K, H_LEN);
            OPENSSL_cleanse(pS, N_LEN);
        }
    }
    BN_clear_free(a);
    BN_free(B);
    BN_clear_free(x);
    for (int i = 0; i < 7; i++)
        BN_clear_free(bn[i]);
    BN_CTX_free(srp.ctx);
    free(s);
    free(id);
    return out;
}

CORE_EXPORT int8_t uniffi_prirotra_core_fn_func_srp_verify_session(RustBuffer client_public, RustBuffer client_proof, RustBuffer session_key, RustBuffer server_proof, RustCallStatus *status)
{
    BIGNUM *A = take_hex(client_public, status);
    size_t m1_len, k_len, m2_len;
    uint8_t *M1 = take_hex_bytes(client_proof, &m1_len, status);
    uint8_t *K = take_hex_bytes(session_key, &k_len, status);
    uint8_t *M2 = take_hex_bytes(server_proof, &m2_len, status);
    int8_t match = 0;
    if (A && M1 && K && M2) {
        uint8_t pA[N_LEN], expected[H_LEN];
        pad(A, pA);
        hash(expected, pA, (size_t)N_LEN, M1, m1_len, K, k_len, NULL);
        match = m2_len == H_LEN && CRYPTO_memcmp(expected, M2, H_LEN) == 0;
    }
    BN_free(A);
    free(M1);
    free(K);
    free(M2);
    return match;
}
