/*
 * Stand-in for the native core libprirotra_core, whose source can't be had here.
 *
 * The passkey calls of SqliteMemoryDatabase on the vault schema of vault.c: storing a new
 * passkey (with a new item, into an item, or in place of another passkey) and listing passkeys
 * and the items a new passkey may be merged into.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include "vault.h"

/* A lowered NewPasskey record. */
typedef struct NewPasskey {
    char *id, *rp_id, *public_key, *private_key, *display_name;
    uint8_t *credential_id, *user_handle, *prf_key;
    size_t credential_id_len, user_handle_len, prf_key_len;
} NewPasskey;

static uint8_t *read_opt_bytes(CoreReader *r, size_t *len)
{
    *len = 0;
    return core_read_present(r) ? core_read_bytes(r, len) : NULL;
}

/* Reads and frees buf; 0 if it is not a whole NewPasskey. */
static int read_passkey(RustBuffer buf, NewPasskey *p)
{
    CoreReader r = core_reader(buf);
    p->id = core_read_string(&r);
    p->credential_id = core_read_bytes(&r, &p->credential_id_len);
    p->rp_id = core_read_string(&r);
    p->user_handle = read_opt_bytes(&r, &p->user_handle_len);
    p->public_key = core_read_string(&r);
    p->private_key = core_read_string(&r);
    p->prf_key = read_opt_bytes(&r, &p->prf_key_len);
    p->display_name = core_read_string(&r);
    int ok = core_reader_done(&r);
    core_buffer_free(buf);
    return ok;
}

static void free_passkey(NewPasskey *p)
{
    free(p->id);
    free(p->rp_id);
    free(p->public_key);
    free(p->private_key);
    free(p->display_name);
    free(p->credential_id);
    free(p->user_handle);
    free(p->prf_key);
}

/* A lowered Optional<ByteArray>; frees buf. */
static uint8_t *take_opt_bytes(RustBuffer buf, size_t *len)
{
    CoreReader r = core_reader(buf);
    uint8_t *data = read_opt_bytes(&r, len);
    core_buffer_free(buf);
    return data;
}

/* A lowered Optional<String>; frees buf. */
static char *take_opt_string(RustBuffer buf)
{
    CoreReader r = core_reader(buf);
    char *s = core_read_present(&r) ? core_read_string(&r) : NULL;
    core_buffer_free(buf);
    return s;
}

static int step_done(sqlite3_stmt *st)
{
    int ok = st && sqlite3_step(st) == SQLITE_DONE;
    sqlite3_finalize(st);
    return ok;
}

static void bind_blob(sqlite3_stmt *st, int i, const uint8_t *p, size_t n)
{
    if (p)
        sqlite3_bind_blob(st, i, p, (int)n, SQLITE_TRANSIENT);
    else
        sqlite3_bind_null(st, i);
}

static int insert_passkey(sqlite3 *db, const NewPasskey *p, const char *item_id, const char *manifest_id, int64_t now)
{
    const char *args[] = {p->id, item_id, manifest_id, p->rp_id, p->public_key, p->private_key, p->display_name};
    sqlite3_stmt *st = prepare(db,
        "INSERT INTO passkeys (id, item_id, manifest_id, rp_id, public_key, private_key, display_name,"
        " credential_id, user_handle, prf_key, created_at, updated_at)"
        " VALUES (?1, ?2, ?3, ?4, ?5, ?6, ?7, ?8, ?9, ?10, ?11, ?11)", 7, args);
    if (!st)
        return 0;
    bind_blob(st, 8, p->credential_id, p->credential_id_len);
    bind_blob(st, 9, p->user_handle, p->user_handle_len);
    bind_blob(st, 10, p->prf_key, p->prf_key_len);
    sqlite3_bind_int64(st, 11, now);
    return step_done(st);
}

/* Marks the item updated (and sets its logo when one is given); 0 if there is no such item. */
static int touch_item(sqlite3 *db, const char *item_id, const char *manifest_id, const uint8_t *logo, size_t logo_len, int64_t now)
{
    const char *args[] = {item_id, manifest_id};
    sqlite3_stmt *st = prepare(db,
        "UPDATE items SET updated_at = ?3, logo = COALESCE(?4, logo)"
        " WHERE id = ?1 AND manifest_id = ?2 AND is_deleted = 0", 2, args);
    if (!st)
        return 0;
    sqlite3_bind_int64(st, 3, now);
    bind_blob(st, 4, logo, logo_len);
    return step_done(st) && sqlite3_changes(db) == 1;
}

/* Adds value as the item's field key after its other fields, unless the item has it already. */
static int add_field(sqlite3 *db, const char *item_id, const char *manifest_id, const char *key, const char *value)
{
    const char *args[] = {item_id, manifest_id, key, value};
    return db_step(db,
        "INSERT INTO fields (item_id, manifest_id, field_key, value, display_order)"
        " SELECT ?1, ?2, ?3, ?4, (SELECT COALESCE(MAX(display_order) + 1, 0) FROM fields"
        " WHERE item_id = ?1 AND manifest_id = ?2) WHERE NOT EXISTS (SELECT 1 FROM fields"
        " WHERE item_id = ?1 AND manifest_id = ?2 AND field_key = ?3 AND value = ?4 AND is_deleted = 0)",
        4, args, NULL) == SQLITE_DONE;
}

/* What every store call takes: the manifest id, the URL, the passkey and an optional logo. */
typedef struct StoreArgs {
    const char *what;
    char *manifest, *site;
    NewPasskey p;
    uint8_t *logo;
    size_t logo_len;
    int64_t now;
} StoreArgs;

/* Reads and frees the buffers; 0 if one is unreadable. */
static int take_args(StoreArgs *a, const char *what, RustBuffer manifest_id, RustBuffer url, RustBuffer passkey, RustBuffer logo)
{
    a->what = what;
    a->manifest = core_take_string(manifest_id);
    a->site = core_take_string(url);
    int readable = read_passkey(passkey, &a->p);
    a->logo = take_opt_bytes(logo, &a->logo_len);
    a->now = now_ms();
    return readable && a->manifest && a->site;
}

static void free_args(StoreArgs *a)
{
    free_passkey(&a->p);
    free(a->manifest);
    free(a->site);
    free(a->logo);
}

/* One savepoint around a whole call, begun when the arguments are readable (else the error is set);
 * end keeps its changes when ok and undoes them otherwise, with SQLite's error unless one is set. */
static int begin(sqlite3 *db, const StoreArgs *a, int readable, RustCallStatus *status)
{
    if (!readable) {
        char message[96];
        snprintf(message, sizeof message, "%s: unreadable arguments", a->what);
        core_set_error(status, VAULT_ERROR_GENERAL, message);
        return 0;
    }
    if (sqlite3_exec(db, "SAVEPOINT passkey_op", NULL, NULL, NULL) == SQLITE_OK)
        return 1;
    db_error(status, db, a->what);
    return 0;
}

static void end(sqlite3 *db, const StoreArgs *a, int ok, RustCallStatus *status)
{
    if (!ok && status->code == CALL_SUCCESS)
        db_error(status, db, a->what);
    sqlite3_exec(db, ok ? "RELEASE passkey_op" : "ROLLBACK TO passkey_op; RELEASE passkey_op", NULL, NULL, NULL);
}

CORE_EXPORT void uniffi_prirotra_core_fn_method_sqlitememorydatabase_create_item_with_passkey(int64_t ptr, RustBuffer manifest_id, RustBuffer item_id, RustBuffer item_name, RustBuffer url, RustBuffer user_name, RustBuffer passkey, RustBuffer logo, RustCallStatus *status)
{
    VaultDb *v = db_of(ptr);
    char *item = core_take_string(item_id), *name = core_take_string(item_name), *user = take_opt_string(user_name);
    StoreArgs a;
    int readable = take_args(&a, "create_item_with_passkey", manifest_id, url, passkey, logo) && item && name;
    if (begin(v->db, &a, readable, status)) {
        const char *args[] = {item, a.manifest, name};
        sqlite3_stmt *st = prepare(v->db,
            "INSERT INTO items (id, manifest_id, name, logo, created_at, updated_at) VALUES (?1, ?2, ?3, ?4, ?5, ?5)",
            3, args);
        if (st) {
            bind_blob(st, 4, a.logo, a.logo_len);
            sqlite3_bind_int64(st, 5, a.now);
        }
        end(v->db, &a, step_done(st) && add_field(v->db, item, a.manifest, "login.url", a.site) &&
            (!user || add_field(v->db, item, a.manifest, "login.username", user)) &&
            insert_passkey(v->db, &a.p, item, a.manifest, a.now), status);
    }
    free_args(&a);
    free(item);
    free(name);
    free(user);
    db_release(v);
}

CORE_EXPORT void uniffi_prirotra_core_fn_method_sqlitememorydatabase_add_passkey_to_item(int64_t ptr, RustBuffer item_id, RustBuffer manifest_id, RustBuffer passkey, RustBuffer url, RustBuffer logo, RustCallStatus *status)
{
    VaultDb *v = db_of(ptr);
    char *item = core_take_string(item_id);
    StoreArgs a;
    int readable = take_args(&a, "add_passkey_to_item", manifest_id, url, passkey, logo) && item;
    if (begin(v->db, &a, readable, status)) {
        int found = touch_item(v->db, item, a.manifest, a.logo, a.logo_len, a.now);
        if (!found)
            core_set_error(status, VAULT_ERROR_GENERAL, "add_passkey_to_item: no such item");
        end(v->db, &a, found && add_field(v->db, item, a.manifest, "login.url", a.site) &&
            insert_passkey(v->db, &a.p, item, a.manifest, a.now), status);
    }
    free_args(&a);
    free(item);
    db_release(v);
}

/** Deletes the passkey old_passkey_id and stores passkey in its item; returns the item's id. */
CORE_EXPORT RustBuffer uniffi_prirotra_core_fn_method_sqlitememorydatabase_replace_passkey(int64_t ptr, RustBuffer old_passkey_id, RustBuffer manifest_id, RustBuffer passkey, RustBuffer url, RustBuffer logo, RustCallStatus *status)
{
    VaultDb *v = db_of(ptr);
    char *old = core_take_string(old_passkey_id);
    StoreArgs a;
    int readable = take_args(&a, "replace_passkey", manifest_id, url, passkey, logo) && old;
    RustBuffer result = CORE_NO_BUFFER;
    if (begin(v->db, &a, readable, status)) {
        const char *args[] = {old, a.manifest};
        sqlite3_stmt *st = prepare(v->db,
            "SELECT item_id FROM passkeys WHERE id = ?1 AND manifest_id = ?2 AND is_deleted = 0", 2, args);
        char *item = st && sqlite3_step(st) == SQLITE_ROW ? strdup(col_text(st, 0)) : NULL;
        sqlite3_finalize(st);
        st = item ? prepare(v->db,
            "UPDATE passkeys SET is_deleted = 1, updated_at = ?3 WHERE id = ?1 AND manifest_id = ?2", 2, args) : NULL;
        if (st)
            sqlite3_bind_int64(st, 3, a.now);
        int ok = item && step_done(st) && touch_item(v->db, item, a.manifest, a.logo, a.logo_len, a.now) &&
                 add_field(v->db, item, a.manifest, "login.url", a.site) && insert_passkey(v->db, &a.p, item, a.manifest, a.now);
        if (!item)
            core_set_error(status, VAULT_ERROR_GENERAL, "replace_passkey: no such passkey");
        else if (ok)
            result = core_return_string(item);
        end(v->db, &a, ok, status);
        free(item);
    }
    free_args(&a);
    free(old);
    db_release(v);
    return result;
}

/* ---------------------------------------------------------------- listing */

#define ITEM_FIELD(key) \
    "(SELECT value FROM fields f WHERE f.item_id = i.id AND f.manifest_id = i.manifest_id" \
    " AND f.field_key = '" key "' AND f.is_deleted = 0 ORDER BY f.display_order, f.id LIMIT 1)"

/* A VaultPasskeyWithItem per row. */
#define PASSKEYS_WITH_ITEMS \
    "SELECT p.id, p.credential_id, p.item_id, p.manifest_id, p.rp_id, p.user_handle, p.public_key," \
    " p.private_key, p.prf_key, p.display_name, p.additional_data, p.created_at, p.updated_at, i.name, " \
    ITEM_FIELD("login.username") ", " ITEM_FIELD("login.email") \
    " FROM passkeys p JOIN items i ON i.id = p.item_id AND i.manifest_id = p.manifest_id" \
    " WHERE p.is_deleted = 0 AND i.is_deleted = 0"

static void write_opt_blob(CoreWriter *w, sqlite3_stmt *st, int c)
{
    const void *p = sqlite3_column_blob(st, c);
    core_write_opt_bytes(w, p || sqlite3_column_type(st, c) == SQLITE_NULL ? p : "", (size_t)sqlite3_column_bytes(st, c));
}

static void write_passkey_with_item(CoreWriter *w, sqlite3_stmt *st)
{
    core_write_string(w, col_text(st, 0));
    write_opt_blob(w, st, 1);
    for (int c = 2; c < 5; c++)
        core_write_string(w, col_text(st, c));
    write_opt_blob(w, st, 5);
    core_write_string(w, col_text(st, 6));
    core_write_string(w, col_text(st, 7));
    write_opt_blob(w, st, 8);
    core_write_string(w, col_text(st, 9));
    write_opt_blob(w, st, 10);
    core_write_i64(w, sqlite3_column_int64(st, 11));
    core_write_i64(w, sqlite3_column_int64(st, 12));
    for (int c = 13; c < 16; c++)
        core_write_opt_string(w, col_text(st, c));
}

/* Steps st to its end, writing each row with row, as a List; frees st and releases v. */
static RustBuffer write_list(VaultDb *v, sqlite3_stmt *st, void (*row)(CoreWriter *, sqlite3_stmt *),
                             const char *what, RustCallStatus *status)
{
    RustBuffer result = CORE_NO_BUFFER;
    CoreWriter w;
    core_writer_init(&w);
    core_write_i32(&w, 0);
    int rc = SQLITE_ERROR, n = 0;
    while (st && (rc = sqlite3_step(st)) == SQLITE_ROW) {
        row(&w, st);
        n++;
    }
    if (rc == SQLITE_DONE) {
        core_patch_i32(&w, 0, n);
        result = core_writer_finish(&w);
    } else {
        db_error(status, v->db, what);
    }
    core_writer_discard(&w);
    sqlite3_finalize(st);
    db_release(v);
    return result;
}

CORE_EXPORT RustBuffer uniffi_prirotra_core_fn_method_sqlitememorydatabase_get_all_passkeys_with_items(int64_t ptr, RustCallStatus *status)
{
    VaultDb *v = db_of(ptr);
    sqlite3_stmt *st = prepare(v->db, PASSKEYS_WITH_ITEMS " ORDER BY p.created_at, p.rowid", 0, NULL);
    return write_list(v, st, write_passkey_with_item, "get_all_passkeys_with_items", status);
}

/**
 * The passkeys for rp_id; with user_name, only those whose item's username or whose display
 * name is user_name; with user_handle, only those with that user handle.
 */
CORE_EXPORT RustBuffer uniffi_prirotra_core_fn_method_sqlitememorydatabase_get_passkeys_for_rp_id(int64_t ptr, RustBuffer rp_id, RustBuffer user_name, RustBuffer user_handle, RustCallStatus *status)
{
    VaultDb *v = db_of(ptr);
    char *rp = core_take_string(rp_id), *user = take_opt_string(user_name);
    size_t handle_len;
    uint8_t *handle = take_opt_bytes(user_handle, &handle_len);
    const char *args[] = {rp, user};
    sqlite3_stmt *st = prepare(v->db, PASSKEYS_WITH_ITEMS " AND p.rp_id = ?1"
        " AND (?2 IS NULL OR " ITEM_FIELD("login.username") " = ?2 OR p.display_name = ?2)"
        " AND (?3 IS NULL OR p.user_handle = ?3) ORDER BY p.created_at, p.rowid", 2, args);
    if (st)
        bind_blob(st, 3, handle, handle_len);
    RustBuffer result = write_list(v, st, write_passkey_with_item, "get_passkeys_for_rp_id", status);
    free(rp);
    free(user);
    free(handle);
    return result;
}

/* SQL rp_matches(url, rp_id): rp_id may be used from the URL's host (or the bare value). */
static void rp_matches(sqlite3_context *ctx, int argc, sqlite3_value **argv)
{
    (void)argc;
    const char *url = (const char *)sqlite3_value_text(argv[0]), *rp = (const char *)sqlite3_value_text(argv[1]);
    int match = 0;
    if (url && rp) {
        const char *host = strstr(url, "://");
        host = host ? host + 3 : url;
        char *h = strndup(host, strcspn(host, "/:?#")), *r = strdup(rp);
        match = h && r && rp_id_allowed(r, h);
        free(h);
        free(r);
    }
    sqlite3_result_int(ctx, match);
}

static void write_candidate(CoreWriter *w, sqlite3_stmt *st)
{
    core_write_string(w, col_text(st, 0));
    core_write_string(w, col_text(st, 1));
    core_write_opt_string(w, col_text(st, 2));
    /* urls: the item's login.url values, separated by newlines in column 3 */
    size_t at = w->len;
    int32_t n = 0;
    core_write_i32(w, 0);
    for (const char *p = col_text(st, 3); p; n++) {
        size_t len = strcspn(p, "\n");
        core_write_bytes(w, p, len);
        p = p[len] ? p + len + 1 : NULL;
    }
    core_patch_i32(w, at, n);
    core_write_opt_string(w, col_text(st, 4));
    core_write_opt_string(w, col_text(st, 5));
    core_write_bool(w, sqlite3_column_int(st, 6));
    core_write_i64(w, sqlite3_column_int64(st, 7));
    core_write_i64(w, sqlite3_column_int64(st, 8));
}

/**
 * Items for rp_id (a URL on that site, or the name rp_name) that hold no passkey for it; with
 * user_name, only items whose username or email is user_name or that have neither.
 */
CORE_EXPORT RustBuffer uniffi_prirotra_core_fn_method_sqlitememorydatabase_get_items_without_passkey_for_rp_id(int64_t ptr, RustBuffer rp_id, RustBuffer rp_name, RustBuffer user_name, RustCallStatus *status)
{
    VaultDb *v = db_of(ptr);
    char *rp = core_take_string(rp_id), *name = take_opt_string(rp_name), *user = take_opt_string(user_name);
    sqlite3_create_function(v->db, "rp_matches", 2, SQLITE_UTF8 | SQLITE_DETERMINISTIC, NULL, rp_matches, NULL, NULL);
    const char *args[] = {rp, name, user};
    sqlite3_stmt *st = prepare(v->db,
        "SELECT id, manifest_id, name, urls, username, email, has_password, created_at, updated_at FROM"
        " (SELECT i.id, i.manifest_id, i.name, i.created_at, i.updated_at, i.rowid AS r,"
        " (SELECT group_concat(value, char(10)) FROM (SELECT value FROM fields f WHERE f.item_id = i.id"
        " AND f.manifest_id = i.manifest_id AND f.field_key = 'login.url' AND f.is_deleted = 0"
        " ORDER BY f.display_order, f.id)) AS urls, "
        ITEM_FIELD("login.username") " AS username, " ITEM_FIELD("login.email") " AS email, "
        ITEM_FIELD("login.password") " IS NOT NULL AS has_password"
        " FROM items i WHERE i.is_deleted = 0 AND NOT EXISTS (SELECT 1 FROM passkeys p WHERE p.item_id = i.id"
        " AND p.manifest_id = i.manifest_id AND p.rp_id = ?1 AND p.is_deleted = 0)) c"
        " WHERE (EXISTS (SELECT 1 FROM fields f WHERE f.item_id = c.id AND f.manifest_id = c.manifest_id"
        " AND f.field_key = 'login.url' AND f.is_deleted = 0 AND rp_matches(f.value, ?1))"
        " OR (?2 IS NOT NULL AND c.name = ?2 COLLATE NOCASE))"
        " AND (?3 IS NULL OR username = ?3 OR email = ?3 OR (username IS NULL AND email IS NULL))"
        " ORDER BY created_at, r", 3, args);
    RustBuffer result = write_list(v, st, write_candidate, "get_items_without_passkey_for_rp_id", status);
    free(rp);
    free(name);
    free(user);
    return result;
}
