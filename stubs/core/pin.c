/*
 * Stand-in for the native core libprirotra_core, whose source can't be had here.
 *
 * PIN unlock: the vault key encrypted under a key that Argon2id (Debian's libargon2) derives from
 * the PIN and a random salt, with AES-256-GCM from OpenSSL; and the count of failed attempts that
 * locks the PIN after PIN_MAX_ATTEMPTS.
 */
#include "vault.h"

#include <stdlib.h>
#include <string.h>

#include <argon2.h>
#include <openssl/rand.h>

#define PIN_MAX_ATTEMPTS 5
#define PIN_SALT_LEN 16

/* The 32-byte key of pin and salt (Argon2id, 3 passes over 16 MiB); 0 on failure. */
static int pin_key(const char *pin, const uint8_t *salt, size_t salt_len, uint8_t *key)
{
    return argon2id_hash_raw(3, 1 << 14, 1, pin, strlen(pin), salt, salt_len, key, 32) == ARGON2_OK;
}

CORE_EXPORT RustBuffer uniffi_prirotra_core_fn_func_pin_generate_salt(RustCallStatus *status)
{
    uint8_t salt[PIN_SALT_LEN];
    if (RAND_bytes(salt, PIN_SALT_LEN) != 1) {
        core_set_error(status, VAULT_ERROR_GENERAL, "pin_generate_salt: no random bytes");
        return CORE_NO_BUFFER;
    }
    return core_return_bytes(salt, PIN_SALT_LEN);
}

CORE_EXPORT RustBuffer uniffi_prirotra_core_fn_func_pin_encrypt(RustBuffer pin, RustBuffer salt, RustBuffer secret, RustCallStatus *status)
{
    size_t salt_len, len;
    char *p = core_take_string(pin);
    uint8_t *s = core_take_bytes(salt, &salt_len), *plain = core_take_bytes(secret, &len), key[32], *out = NULL;
    RustBuffer result = CORE_NO_BUFFER;
    if (!p || !s || !plain || !*p || salt_len < 8)
        core_set_error(status, VAULT_ERROR_GENERAL, "pin_encrypt: empty PIN or salt too short");
    else if (!pin_key(p, s, salt_len, key) || !(out = gcm_seal(key, plain, len)))
        core_set_error(status, VAULT_ERROR_GENERAL, "pin_encrypt: encryption failed");
    else
        result = core_return_bytes(out, len + SEAL_OVERHEAD);
    free(p);
    free(s);
    free(plain);
    free(out);
    return result;
}

CORE_EXPORT RustBuffer uniffi_prirotra_core_fn_func_pin_decrypt(RustBuffer pin, RustBuffer salt, RustBuffer encrypted, RustCallStatus *status)
{
    size_t salt_len, len, plain_len;
    char *p = core_take_string(pin);
    uint8_t *s = core_take_bytes(salt, &salt_len), *blob = core_take_bytes(encrypted, &len), key[32], *plain = NULL;
    RustBuffer result = CORE_NO_BUFFER;
    if (!p || !s || !blob || len < SEAL_OVERHEAD)
        core_set_error(status, VAULT_ERROR_GENERAL, "pin_decrypt: not an encrypted secret");
    else if (!pin_key(p, s, salt_len, key) || !(plain = gcm_open(key, blob, len, &plain_len)))
        core_set_error(status, VAULT_ERROR_GENERAL, "pin_decrypt: incorrect PIN");
    else
        result = core_return_bytes(plain, plain_len);
    free(p);
    free(s);
    free(blob);
    free(plain);
    return result;
}

/* PinFailure: failedAttempts (u32), attemptsRemaining (u32), locked (bool). */
CORE_EXPORT RustBuffer uniffi_prirotra_core_fn_func_pin_register_failure(int32_t failed_attempts, RustCallStatus *status)
{
    uint32_t failed = (uint32_t)failed_attempts + 1;
    CoreWriter w;
    (void)status;
    if (failed == 0)
        failed = UINT32_MAX;
    core_writer_init(&w);
    core_write_i32(&w, (int32_t)failed);
    core_write_i32(&w, failed >= PIN_MAX_ATTEMPTS ? 0 : (int32_t)(PIN_MAX_ATTEMPTS - failed));
    core_write_bool(&w, failed >= PIN_MAX_ATTEMPTS);
    return core_writer_finish(&w);
}

CORE_EXPORT int8_t uniffi_prirotra_core_fn_func_pin_is_locked(int32_t failed_attempts, RustCallStatus *status)
{
    (void)status;
    return (uint32_t)failed_attempts >= PIN_MAX_ATTEMPTS;
}
