/*
 * Stand-in for the native core libprirotra_core, whose source can't be had here.
 *
 * The uniffi ABI as the Kotlin bindings see it, and the shared helpers. Kotlin lowers a String
 * as a RustBuffer of bare UTF-8; ByteArray, List, records, optionals (u8 0/1 tag) and enums
 * (i32 variant, 1-based) as big-endian writes into a RustBuffer (strings and bytes with an i32
 * length); integers and Boolean (int8_t) and object handles (int64_t) by value. Results go back
 * the same way. Every RustBuffer argument belongs to the called function, which frees it.
 */
#ifndef PRIROTRA_CORE_H
#define PRIROTRA_CORE_H

#include <stddef.h>
#include <stdint.h>

typedef struct RustBuffer {
    uint64_t capacity;
    uint64_t len;
    uint8_t *data;
} RustBuffer;

typedef struct ForeignBytes {
    int32_t len;
    const uint8_t *data;
} ForeignBytes;

typedef struct RustCallStatus {
    int8_t code;
    RustBuffer error_buf;
} RustCallStatus;

typedef void (*RustFutureContinuationCallback)(uint64_t data, int8_t poll_result);

#define CALL_SUCCESS 0
#define CALL_ERROR 1
#define CALL_UNEXPECTED_ERROR 2

#define CORE_EXPORT __attribute__((visibility("default")))
#define CORE_INTERNAL __attribute__((visibility("hidden")))

/* Variant numbers of the error enums, as the FfiConverterType*Error readers expect them. */
enum { VAULT_ERROR_JSON = 1, VAULT_ERROR_GENERAL = 2 };
enum { ARGON2_ERROR_INVALID_SETTINGS = 1, ARGON2_ERROR_INVALID_PARAMETER = 2 };
enum { KEYCHAIN_ERROR_UNLOCK_KEY_REJECTED = 1, KEYCHAIN_ERROR_ACCOUNT_KEY_REJECTED = 2,
       KEYCHAIN_ERROR_UNREADABLE = 3 };
enum { SRP_ERROR_INVALID_HEX = 1, SRP_ERROR_INVALID_PARAMETER = 2,
       SRP_ERROR_AUTHENTICATION_FAILED = 3 };
enum { SRP_INPUT_ERROR_UNSUPPORTED_ENCRYPTION_TYPE = 1 };

#define CORE_NO_BUFFER ((RustBuffer){0, 0, NULL})

/* A malloc'ed copy of len bytes (zeros when data is NULL); data is never NULL but on OOM. */
CORE_INTERNAL RustBuffer core_buffer_new(const void *data, size_t len);
CORE_INTERNAL void core_buffer_free(RustBuffer buf);

/* A String argument as a malloc'ed C string (NULL if out of memory); frees arg. */
CORE_INTERNAL char *core_take_string(RustBuffer arg);
/* A ByteArray argument as a malloc'ed copy (NULL if unreadable); frees arg. */
CORE_INTERNAL uint8_t *core_take_bytes(RustBuffer arg, size_t *len);

/* Reads big-endian values in place; a short read sets failed and every later read fails. */
typedef struct CoreReader {
    const uint8_t *data;
    size_t len;
    size_t pos;
    int failed;
} CoreReader;

CORE_INTERNAL CoreReader core_reader(RustBuffer buf);
CORE_INTERNAL int8_t core_read_i8(CoreReader *r);
CORE_INTERNAL int32_t core_read_i32(CoreReader *r);
CORE_INTERNAL int64_t core_read_i64(CoreReader *r);
CORE_INTERNAL double core_read_f64(CoreReader *r);
CORE_INTERNAL int core_read_present(CoreReader *r);           /* option tag */
CORE_INTERNAL char *core_read_string(CoreReader *r);          /* malloc'ed, NUL-terminated */
CORE_INTERNAL uint8_t *core_read_bytes(CoreReader *r, size_t *len); /* malloc'ed, non-NULL if read */
CORE_INTERNAL int core_reader_done(const CoreReader *r);      /* all read, nothing left */

/* Builds a result buffer; out of memory sets failed. */
typedef struct CoreWriter {
    uint8_t *data;
    size_t len;
    size_t cap;
    int failed;
} CoreWriter;

CORE_INTERNAL void core_writer_init(CoreWriter *w);
CORE_INTERNAL void core_write_raw(CoreWriter *w, const void *p, size_t n);
CORE_INTERNAL void core_write_i8(CoreWriter *w, int8_t v);
CORE_INTERNAL void core_write_bool(CoreWriter *w, int v);
CORE_INTERNAL void core_write_i32(CoreWriter *w, int32_t v);
CORE_INTERNAL void core_write_i64(CoreWriter *w, int64_t v);
CORE_INTERNAL void core_write_f64(CoreWriter *w, double v);
CORE_INTERNAL void core_write_string(CoreWriter *w, const char *s);
CORE_INTERNAL void core_write_bytes(CoreWriter *w, const void *p, size_t n);
CORE_INTERNAL void core_write_opt_string(CoreWriter *w, const char *s);
CORE_INTERNAL void core_write_opt_bytes(CoreWriter *w, const void *p, size_t n);
/* Overwrites the i32 at byte offset at (a count written before its items). */
CORE_INTERNAL void core_patch_i32(CoreWriter *w, size_t at, int32_t v);
/* The bytes as a RustBuffer (empty, data NULL, if failed); the writer is empty afterwards. */
CORE_INTERNAL RustBuffer core_writer_finish(CoreWriter *w);
CORE_INTERNAL void core_writer_discard(CoreWriter *w);

CORE_INTERNAL RustBuffer core_return_string(const char *s);
CORE_INTERNAL RustBuffer core_return_bytes(const void *p, size_t n);

/* An expected error (code 1): the i32 variant and the message. */
CORE_INTERNAL void core_set_error(RustCallStatus *status, int32_t variant, const char *message);
/* An unexpected error (code 2): the bare message. */
CORE_INTERNAL void core_set_internal_error(RustCallStatus *status, const char *message);
/* The internal error of a core function this stand-in does not do yet. */
CORE_INTERNAL void core_pending(RustCallStatus *status, const char *function);
/* origin.c: may rp_id be used from host; lower-cases both in place. */
CORE_INTERNAL int rp_id_allowed(char *rp_id, char *host);

#endif
