/*
 * Stand-in for the native core libprirotra_core, whose source can't be had here.
 *
 * The uniffi ABI as the Kotlin bindings in src/main/java/uniffi/prirotra_core see it, and small
 * helpers for the functions of the stand-in.
 *
 * How Kotlin lowers arguments (what a C function receives):
 *   String            RustBuffer holding the UTF-8 bytes, no length prefix  -> core_take_string
 *   ByteArray         RustBuffer: i32 length, then the bytes               -> core_reader + core_read_bytes
 *   List<T>           RustBuffer: i32 count, then each T written as below  -> core_reader
 *   record            RustBuffer: its fields written in declaration order  -> core_reader
 *   T? (optional)     RustBuffer: u8 0 (null) or 1 followed by T written   -> core_reader + core_read_present
 *   enum              RustBuffer: i32 variant, 1-based, then its fields
 *   UInt / Int        int32_t (UInt bit for bit: cast to uint32_t)
 *   ULong / Long      int64_t (ULong bit for bit: cast to uint64_t)
 *   Boolean           int8_t, 0 false, anything else true
 *   object handle     int64_t
 * "Written" inside a buffer means big-endian: String and ByteArray with an i32 byte-length prefix,
 * Boolean as one byte, integers and doubles in 4 or 8 bytes. Results go back the same way: a
 * String result is a RustBuffer of bare UTF-8 bytes (core_return_string); every other buffered
 * result is written with a CoreWriter, the top-level value written just as inside a record.
 *
 * Ownership: every RustBuffer argument belongs to the called function, which must free it
 * (core_take_string does; otherwise core_buffer_free). Returned buffers and error buffers are
 * malloc'ed; Kotlin hands them back through ffi_prirotra_core_rustbuffer_free.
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

/* Symbols the bindings bind; everything else stays inside the library. */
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

/* An empty buffer, returned alongside an error status. */
#define CORE_NO_BUFFER ((RustBuffer){0, 0, NULL})

/* --- buffers --- */

/* A malloc'ed copy of len bytes (data may be NULL when len is 0); data is never NULL. */
CORE_INTERNAL RustBuffer core_buffer_new(const void *data, size_t len);
CORE_INTERNAL void core_buffer_free(RustBuffer buf);

/* --- arguments --- */

/* A lowered String argument as a malloc'ed NUL-terminated copy; frees arg. NULL if out of memory. */
CORE_INTERNAL char *core_take_string(RustBuffer arg);

/* Reads big-endian values from a lowered buffer. A read past the end sets failed and returns 0 or
 * NULL, and every later read fails too, so a whole record can be read and checked once. */
typedef struct CoreReader {
    const uint8_t *data;
    size_t len;
    size_t pos;
    int failed;
} CoreReader;

CORE_INTERNAL CoreReader core_reader(RustBuffer buf);  /* reads buf in place; free buf afterwards */
CORE_INTERNAL int8_t core_read_i8(CoreReader *r);
CORE_INTERNAL int32_t core_read_i32(CoreReader *r);
CORE_INTERNAL int64_t core_read_i64(CoreReader *r);
CORE_INTERNAL double core_read_f64(CoreReader *r);
/* Option tag: 1 if a value follows, 0 for null. */
CORE_INTERNAL int core_read_present(CoreReader *r);
/* i32 length + UTF-8; a malloc'ed NUL-terminated copy. */
CORE_INTERNAL char *core_read_string(CoreReader *r);
/* i32 length + bytes; a malloc'ed copy (non-NULL on success, even when empty), length in *len. */
CORE_INTERNAL uint8_t *core_read_bytes(CoreReader *r, size_t *len);
/* 1 if every read succeeded and the whole buffer was consumed. */
CORE_INTERNAL int core_reader_done(const CoreReader *r);

/* --- results --- */

/* Builds a result buffer. Out of memory sets failed; core_writer_finish then returns an empty
 * buffer with data NULL. */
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
CORE_INTERNAL void core_write_string(CoreWriter *w, const char *s);           /* i32 len + UTF-8 */
CORE_INTERNAL void core_write_bytes(CoreWriter *w, const void *p, size_t n);  /* i32 len + bytes */
CORE_INTERNAL void core_write_opt_string(CoreWriter *w, const char *s);       /* NULL -> null */
CORE_INTERNAL void core_write_opt_bytes(CoreWriter *w, const void *p, size_t n); /* p NULL -> null */
/* Hands the bytes over as a RustBuffer; the writer is empty afterwards. */
CORE_INTERNAL RustBuffer core_writer_finish(CoreWriter *w);
CORE_INTERNAL void core_writer_discard(CoreWriter *w);

/* A String result: the bare UTF-8 bytes. */
CORE_INTERNAL RustBuffer core_return_string(const char *s);
/* A ByteArray result: i32 length + bytes. */
CORE_INTERNAL RustBuffer core_return_bytes(const void *p, size_t n);

/* --- errors --- */

/* An expected error (code 1): error_buf holds the i32 variant and the message as a String, as
 * the FfiConverterType*Error readers expect for their one-message variants. */
CORE_INTERNAL void core_set_error(RustCallStatus *status, int32_t variant, const char *message);
/* An unexpected error (code 2): error_buf holds the bare UTF-8 message; Kotlin throws
 * InternalException with it. */
CORE_INTERNAL void core_set_internal_error(RustCallStatus *status, const char *message);
/* The internal error of a core function this stand-in does not do yet. */
CORE_INTERNAL void core_pending(RustCallStatus *status, const char *function);

#endif
