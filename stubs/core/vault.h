/*
 * Stand-in for the native core libprirotra_core, whose source can't be had here.
 *
 * What vault.c shares with the other files: the database object, SQL, JSON, base64 and
 * AES-256-GCM helpers.
 */
#ifndef PRIROTRA_VAULT_H
#define PRIROTRA_VAULT_H

#include <sqlite3.h>

#include "core.h"

/* The object behind a SqliteMemoryDatabase handle. */
typedef struct VaultDb {
    sqlite3 *db;
    int refs;
} VaultDb;

/* The VaultDb of a handle; every method gives its reference back with db_release. */
CORE_INTERNAL VaultDb *db_of(int64_t handle);
CORE_INTERNAL void db_release(VaultDb *v);
/* A VAULT_ERROR_GENERAL "what: <SQLite's message>". */
CORE_INTERNAL void db_error(RustCallStatus *status, sqlite3 *db, const char *what);
CORE_INTERNAL int64_t now_ms(void);
/* Prepares sql and binds the given text values to ?1, ?2, ...; NULL on failure. */
CORE_INTERNAL sqlite3_stmt *prepare(sqlite3 *db, const char *sql, int n, const char **texts);
/* prepare, one step and finalize: the step's result (SQLITE_ERROR if sql doesn't prepare); on a
 * row, its first column goes to *first when given. */
CORE_INTERNAL int db_step(sqlite3 *db, const char *sql, int n, const char **texts, int64_t *first);
CORE_INTERNAL const char *col_text(sqlite3_stmt *st, int c);

/* The value of key in the JSON object at obj, or NULL. */
CORE_INTERNAL const char *json_find(const char *obj, const char *key);
/* The JSON string at p, decoded and malloc'ed, or NULL; *end after it. */
CORE_INTERNAL char *json_string(const char *p, const char **end);
CORE_INTERNAL int64_t json_int(const char *p, int64_t def);
CORE_INTERNAL int json_true(const char *p);
CORE_INTERNAL const char *json_skip(const char *p); /* past one value; NULL if malformed */
CORE_INTERNAL const char *json_ws(const char *p);
CORE_INTERNAL void json_write_string(CoreWriter *w, const char *s);
CORE_INTERNAL void json_write_raw(CoreWriter *w, const char *s);

/* Standard base64 and unpadded base64url, malloc'ed. */
CORE_INTERNAL char *b64_encode(const void *p, size_t n);
CORE_INTERNAL char *b64url(const void *p, size_t n);
/* Standard or url-safe base64, padding optional, up to the first '='; malloc'ed, NULL on a bad
 * character. */
CORE_INTERNAL uint8_t *b64_decode(const char *s, size_t *len);
/* Sealed: a random 12-byte nonce, the AES-256-GCM ciphertext, then the 16-byte tag. */
#define SEAL_OVERHEAD 28
/* plain sealed under the 32-byte key, malloc'ed (len + SEAL_OVERHEAD bytes); NULL on failure. */
CORE_INTERNAL uint8_t *gcm_seal(const uint8_t *key, const uint8_t *plain, size_t len);
/* The plain text of a sealed blob of at least SEAL_OVERHEAD bytes, malloc'ed with a NUL added
 * (*len its length); NULL when the key does not open it. */
CORE_INTERNAL uint8_t *gcm_open(const uint8_t *key, uint8_t *blob, size_t blob_len, size_t *len);

#endif
