/*
 * Stand-in for the native core libprirotra_core, whose source can't be had here.
 *
 * What vault.c shares with sync.c and passkey_db.c: the database object, its SQL helpers and a
 * small JSON reader and writer.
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
CORE_INTERNAL const char *col_text(sqlite3_stmt *st, int c);

/* The value of key in the JSON object at obj (its first non-space character), or NULL. */
CORE_INTERNAL const char *json_find(const char *obj, const char *key);
/* The JSON string at p as a malloc'ed UTF-8 copy (escapes decoded), or NULL; *end after it. */
CORE_INTERNAL char *json_string(const char *p, const char **end);
/* The number at p, or def when p is NULL or not a number. */
CORE_INTERNAL int64_t json_int(const char *p, int64_t def);
/* 1 for true, 0 otherwise. */
CORE_INTERNAL int json_true(const char *p);
/* Skips one JSON value at p; NULL if malformed. */
CORE_INTERNAL const char *json_skip(const char *p);
CORE_INTERNAL const char *json_ws(const char *p);
/* Writes s as a quoted JSON string. */
CORE_INTERNAL void json_write_string(CoreWriter *w, const char *s);
CORE_INTERNAL void json_write_raw(CoreWriter *w, const char *s);
/* The writer's text as a String result (empty on failure). */
CORE_INTERNAL RustBuffer json_finish(CoreWriter *w);

#endif
