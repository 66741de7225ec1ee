/*
 * Stand-in for the native core libprirotra_core, whose source can't be had here.
 * TOTP codes (RFC 6238 over RFC 4226's HOTP) with HMAC-SHA1, -SHA256 or -SHA512 from OpenSSL.
 */
#include "core.h"

#include <ctype.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include <openssl/evp.h>
#include <openssl/hmac.h>

#define TOTP_CODE_SIZE 16 /* up to 10 digits and the NUL */

/* RFC 4648 base32, ignoring case, '=', spaces and hyphens: the byte count, -1 if not base32. */
static long base32_decode(const char *in, uint8_t *out)
{
    uint32_t bits = 0;
    int nbits = 0;
    long n = 0;
    for (; *in; in++) {
        int c = toupper((unsigned char)*in), v;
        if (c == '=' || c == ' ' || c == '-')
            continue;
        if (c >= 'A' && c <= 'Z')
            v = c - 'A';
        else if (c >= '2' && c <= '7')
            v = c - '2' + 26;
        else
            return -1;
        bits = (bits << 5) | (uint32_t)v;
        nbits += 5;
        if (nbits >= 8) {
            nbits -= 8;
            out[n++] = (uint8_t)(bits >> nbits);
        }
    }
    return n;
}

/* SHA1, SHA256 or SHA512, in any case, with or without a hyphen. */
static const EVP_MD *totp_digest(const char *name)
{
    char norm[16];
    size_t n = 0;
    for (; *name && n < sizeof norm - 1; name++)
        if (*name != '-')
            norm[n++] = (char)toupper((unsigned char)*name);
    norm[n] = '\0';
    if (!strcmp(norm, "SHA1"))
        return EVP_sha1();
    if (!strcmp(norm, "SHA256"))
        return EVP_sha256();
    if (!strcmp(norm, "SHA512"))
        return EVP_sha512();
    return NULL;
}

static const char *totp_code(const char *secret, int64_t unix_seconds, const char *algorithm,
                             uint32_t digits, uint32_t period, char *code)
{
    const EVP_MD *md = totp_digest(algorithm);
    if (!md)
        return "unsupported TOTP algorithm";
    if (digits < 1 || digits > 10)
        return "TOTP digits must be between 1 and 10";
    if (period == 0)
        return "TOTP period must be positive";
    if (unix_seconds < 0)
        return "TOTP time is before 1970";

    uint8_t *key = malloc(strlen(secret) * 5 / 8 + 1);
    if (!key)
        return "out of memory";
    long key_len = base32_decode(secret, key);
    if (key_len <= 0) {
        free(key);
        return key_len < 0 ? "TOTP secret is not base32" : "TOTP secret is empty";
    }

    uint64_t counter = (uint64_t)unix_seconds / period;
    uint8_t message[8];
    for (int i = 7; i >= 0; i--, counter >>= 8)
        message[i] = (uint8_t)counter;
    uint8_t mac[EVP_MAX_MD_SIZE];
    unsigned int mac_len = 0;
    const uint8_t *ok = HMAC(md, key, (int)key_len, message, sizeof message, mac, &mac_len);
    free(key);
    if (!ok)
        return "HMAC failed";

    /* Dynamic truncation: 31 bits from the offset in the last nibble. */
    unsigned offset = mac[mac_len - 1] & 0x0f;
    uint64_t value = ((uint64_t)(mac[offset] & 0x7f) << 24) | ((uint64_t)mac[offset + 1] << 16) |
                     ((uint64_t)mac[offset + 2] << 8) | mac[offset + 3];
    uint64_t modulus = 1;
    for (uint32_t i = 0; i < digits; i++)
        modulus *= 10;
    snprintf(code, TOTP_CODE_SIZE, "%0*u", (int)digits, (unsigned)(value % modulus));
    return NULL;
}

CORE_EXPORT RustBuffer uniffi_prirotra_core_fn_func_generate_totp_code(
    RustBuffer secret, int64_t unix_seconds, RustBuffer algorithm, int32_t digits, int32_t period,
    RustCallStatus *status)
{
    char *secret_str = core_take_string(secret), *algorithm_str = core_take_string(algorithm);
    char code[TOTP_CODE_SIZE];
    const char *error = "out of memory";
    if (secret_str && algorithm_str)
        error = totp_code(secret_str, unix_seconds, algorithm_str, (uint32_t)digits,
                          (uint32_t)period, code);
    free(secret_str);
    free(algorithm_str);
    if (error) {
        core_set_error(status, VAULT_ERROR_GENERAL, error);
        return CORE_NO_BUFFER;
    }
    return core_return_string(code);
}
