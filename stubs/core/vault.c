/*
 * Stand-in for the native core libprirotra_core, whose source can't be had here.
 *
 * The vault: SqliteMemoryDatabase (an in-memory SQLite database with the vault schema), its vault
 * and generic SQL calls, vault_blob_encrypt/decrypt (AES-256-GCM) and the helpers of vault.h. A
 * handle is a pointer to a reference-counted VaultDb.
 */
#include "vault.h"

#include <openssl/evp.h>
#include <openssl/rand.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/time.h>

static const char *SCHEMA =
    "CREATE TABLE IF NOT EXISTS items (id TEXT NOT NULL, manifest_id TEXT NOT NULL, name TEXT,"
    " item_type TEXT NOT NULL DEFAULT 'Login', logo BLOB, logo_kind TEXT, logo_source TEXT,"
    " created_at INTEGER NOT NULL DEFAULT 0, updated_at INTEGER NOT NULL DEFAULT 0,"
    " is_deleted INTEGER NOT NULL DEFAULT 0, PRIMARY KEY (id, manifest_id));"
    "CREATE TABLE IF NOT EXISTS fields (id INTEGER PRIMARY KEY, item_id TEXT NOT NULL,"
    " manifest_id TEXT NOT NULL, field_key TEXT NOT NULL, label TEXT,"
    " field_type TEXT NOT NULL DEFAULT 'Text', value TEXT NOT NULL,"
    " is_hidden INTEGER NOT NULL DEFAULT 0, display_order INTEGER NOT NULL DEFAULT 0,"
    " is_custom INTEGER NOT NULL DEFAULT 0, enable_history INTEGER NOT NULL DEFAULT 0,"
    " is_deleted INTEGER NOT NULL DEFAULT 0);"
    "CREATE TABLE IF NOT EXISTS passkeys (id TEXT PRIMARY KEY, item_id TEXT NOT NULL,"
    " manifest_id TEXT NOT NULL, rp_id TEXT NOT NULL, credential_id BLOB, user_handle BLOB,"
    " public_key TEXT NOT NULL, private_key TEXT NOT NULL, prf_key BLOB,"
    " display_name TEXT NOT NULL, additional_data BLOB, created_at INTEGER NOT NULL DEFAULT 0,"
    " updated_at INTEGER NOT NULL DEFAULT 0, is_deleted INTEGER NOT NULL DEFAULT 0);"
    "CREATE TABLE IF NOT EXISTS totp_codes (id TEXT PRIMARY KEY, item_id TEXT NOT NULL,"
    " manifest_id TEXT NOT NULL, name TEXT NOT NULL DEFAULT '', secret_key TEXT NOT NULL,"
    " algorithm TEXT NOT NULL DEFAULT 'SHA1', digits INTEGER NOT NULL DEFAULT 6,"
    " period INTEGER NOT NULL DEFAULT 30, is_deleted INTEGER NOT NULL DEFAULT 0);"
    "CREATE TABLE IF NOT EXISTS item_usage (item_id TEXT NOT NULL, manifest_id TEXT NOT NULL,"
    " device_id TEXT NOT NULL, action TEXT NOT NULL, used_at INTEGER NOT NULL);";

VaultDb *db_of(int64_t handle) { return (VaultDb *)(intptr_t)handle; }

void db_release(VaultDb *v)
{
    if (__atomic_sub_fetch(&v->refs, 1, __ATOMIC_ACQ_REL) == 0) {
        sqlite3_close(v->db);
        free(v);
    }
}

void db_error(RustCallStatus *status, sqlite3 *db, const char *what)
{
    char message[512];
    snprintf(message, sizeof message, "%s: %s", what, db ? sqlite3_errmsg(db) : "out of memory");
    core_set_error(status, VAULT_ERROR_GENERAL, message);
}

int64_t now_ms(void)
{
    struct timeval tv;
    gettimeofday(&tv, NULL);
    return (int64_t)tv.tv_sec * 1000 + tv.tv_usec / 1000;
}

sqlite3_stmt *prepare(sqlite3 *db, const char *sql, int n, const char **texts)
{
    sqlite3_stmt *st = NULL;
    if (sqlite3_prepare_v2(db, sql, -1, &st, NULL) != SQLITE_OK)
        return NULL;
    for (int i = 0; i < n; i++)
        sqlite3_bind_text(st, i + 1, texts[i], -1, SQLITE_TRANSIENT);
    return st;
}

int db_step(sqlite3 *db, const char *sql, int n, const char **texts, int64_t *first)
{
    sqlite3_stmt *st = prepare(db, sql, n, texts);
    int rc = st ? sqlite3_step(st) : SQLITE_ERROR;
    if (rc == SQLITE_ROW && first)
        *first = sqlite3_column_int64(st, 0);
    sqlite3_finalize(st);
    return rc;
}

const char *col_text(sqlite3_stmt *st, int c) { return (const char *)sqlite3_column_text(st, c); }

char *b64_encode(const void *p, size_t n)
{
    char *out = malloc(4 * ((n + 2) / 3) + 1);
    if (out)
        EVP_EncodeBlock((unsigned char *)out, p, (int)n);
    return out;
}

char *b64url(const void *p, size_t n)
{
    char *out = b64_encode(p, n);
    if (out)
        out[strcspn(out, "=")] = '\0';
    for (char *c = out; c && *c; c++)
        *c = *c == '+' ? '-' : *c == '/' ? '_' : *c;
    return out;
}

uint8_t *b64_decode(const char *s, size_t *len)
{
    uint8_t *out = malloc(strlen(s) * 3 / 4 + 3);
    uint32_t acc = 0;
    int bits = 0;
    size_t o = 0;
    for (; out && *s && *s != '='; s++) {
        char c = *s;
        int v = c >= 'A' && c <= 'Z' ? c - 'A' : c >= 'a' && c <= 'z' ? c - 'a' + 26
            : c >= '0' && c <= '9' ? c - '0' + 52 : c == '+' || c == '-' ? 62 : c == '/' || c == '_' ? 63 : -1;
        if (v < 0) {
            free(out);
            return NULL;
        }
        acc = (acc << 6) | (uint32_t)v;
        bits += 6;
        if (bits >= 8) {
            bits -= 8;
            out[o++] = (uint8_t)(acc >> bits);
        }
    }
    *len = o;
    return out;
}

static int aes_gcm(int encrypt, const uint8_t *key, const uint8_t *nonce, const uint8_t *in, size_t len,
                   uint8_t *out, uint8_t *tag)
{
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    int n, ok = ctx && EVP_CipherInit_ex(ctx, EVP_aes_256_gcm(), NULL, key, nonce, encrypt) == 1;
    if (ok && !encrypt)
        ok = EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_SET_TAG, 16, tag) == 1;
    for (size_t done = 0; ok && done < len; done += (size_t)n) {
        int chunk = len - done > (1 << 30) ? 1 << 30 : (int)(len - done);
        ok = EVP_CipherUpdate(ctx, out + done, &n, in + done, chunk) == 1;
    }
    ok = ok && EVP_CipherFinal_ex(ctx, out + len, &n) == 1;
    if (ok && encrypt)
        ok = EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_GET_TAG, 16, tag) == 1;
    EVP_CIPHER_CTX_free(ctx);
    return ok;
}

uint8_t *gcm_seal(const uint8_t *key, const uint8_t *plain, size_t len)
{
    uint8_t *blob = malloc(len + SEAL_OVERHEAD);
    if (blob && (RAND_bytes(blob, 12) != 1 || !aes_gcm(1, key, blob, plain, len, blob + 12, blob + 12 + len))) {
        free(blob);
        blob = NULL;
    }
    return blob;
}

uint8_t *gcm_open(const uint8_t *key, uint8_t *blob, size_t blob_len, size_t *len)
{
    *len = blob_len - SEAL_OVERHEAD;
    uint8_t *plain = malloc(*len + 1);
    if (plain && aes_gcm(0, key, blob, blob + 12, *len, plain, blob + 12 + *len)) {
        plain[*len] = '\0';
        return plain;
    }
    free(plain);
    return NULL;
}

const char *json_ws(const char *p)
{
    while (p && (*p == ' ' || *p == '\t' || *p == '\n' || *p == '\r'))
        p++;
    return p;
}

static void put_utf8(CoreWriter *w, unsigned cp)
{
    int n = cp < 0x80 ? 1 : cp < 0x800 ? 2 : cp < 0x10000 ? 3 : 4;
    /* lead byte 0xxxxxxx, 110xxxxx, 1110xxxx or 11110xxx, then 10xxxxxx ones */
    uint8_t b[4] = {n == 1 ? cp : (0xF00 >> n & 0xF0) | cp >> (6 * (n - 1))};
    for (int i = 1; i < n; i++)
        b[i] = 0x80 | (cp >> (6 * (n - 1 - i)) & 0x3F);
    core_write_raw(w, b, (size_t)n);
}

char *json_string(const char *p, const char **end)
{
    p = json_ws(p);
    if (!p || *p != '"')
        return NULL;
    CoreWriter w;
    core_writer_init(&w);
    for (p++; *p && *p != '"'; p++) {
        if (*p != '\\') {
            core_write_raw(&w, p, 1);
            continue;
        }
        char c = *++p, out = c;
        if (c == 'u') {
            unsigned cp, lo;
            if (sscanf(p + 1, "%4x", &cp) != 1)
                break;
            p += 4;
            if (cp >= 0xD800 && cp < 0xDC00 && p[1] == '\\' && p[2] == 'u' && sscanf(p + 3, "%4x", &lo) == 1) {
                cp = 0x10000 + ((cp - 0xD800) << 10) + (lo - 0xDC00);
                p += 6;
            }
            put_utf8(&w, cp);
            continue;
        }
        if (!c)
            break;
        for (const char *e = "n\nt\tr\rb\bf\f"; *e; e += 2)
            if (*e == c)
                out = e[1];
        core_write_raw(&w, &out, 1);
    }
    if (*p != '"') {
        core_writer_discard(&w);
        return NULL;
    }
    if (end)
        *end = p + 1;
    core_write_raw(&w, "", 1);
    if (w.failed) {
        core_writer_discard(&w);
        return NULL;
    }
    return (char *)w.data;
}

const char *json_skip(const char *p)
{
    p = json_ws(p);
    if (!p || !*p)
        return NULL;
    if (*p == '"') {
        for (p++; *p && *p != '"'; p++)
            if (*p == '\\' && !*++p)
                return NULL;
        return *p ? p + 1 : NULL;
    }
    if (*p == '{' || *p == '[') {
        char close = *p == '{' ? '}' : ']';
        p = json_ws(p + 1);
        while (p && *p != close) {
            if (close == '}') {
                p = json_ws(json_skip(p));
                if (!p || *p != ':')
                    return NULL;
                p++;
            }
            p = json_ws(json_skip(p));
            if (p && *p == ',')
                p = json_ws(p + 1);
            else if (!p || *p != close)
                return NULL;
        }
        return p ? p + 1 : NULL;
    }
    while (*p && !strchr(",}] \t\r\n", *p))
        p++;
    return p;
}

const char *json_find(const char *obj, const char *key)
{
    const char *p = json_ws(obj);
    if (!p || *p != '{')
        return NULL;
    p = json_ws(p + 1);
    while (p && *p == '"') {
        char *name = json_string(p, &p);
        p = json_ws(p);
        if (!name || *p != ':') {
            free(name);
            return NULL;
        }
        const char *value = json_ws(p + 1);
        int match = strcmp(name, key) == 0;
        free(name);
        if (match)
            return value;
        p = json_ws(json_skip(value));
        if (!p || *p != ',')
            return NULL;
        p = json_ws(p + 1);
    }
    return NULL;
}

int64_t json_int(const char *p, int64_t def)
{
    p = json_ws(p);
    return p && (*p == '-' || (*p >= '0' && *p <= '9')) ? strtoll(p, NULL, 10) : def;
}

int json_true(const char *p)
{
    p = json_ws(p);
    return p && strncmp(p, "true", 4) == 0;
}

void json_write_raw(CoreWriter *w, const char *s) { core_write_raw(w, s, strlen(s)); }

void json_write_string(CoreWriter *w, const char *s)
{
    core_write_raw(w, "\"", 1);
    for (; *s; s++) {
        char esc[8] = {'\\', *s};
        if (*s == '"' || *s == '\\') {
            core_write_raw(w, esc, 2);
        } else if ((unsigned char)*s < 0x20) {
            snprintf(esc, sizeof esc, "\\u%04x", (unsigned char)*s);
            core_write_raw(w, esc, 6);
        } else {
            core_write_raw(w, s, 1);
        }
    }
    core_write_raw(w, "\"", 1);
}

CORE_EXPORT int64_t uniffi_prirotra_core_fn_constructor_sqlitememorydatabase_from_bytes(RustBuffer bytes, RustCallStatus *status)
{
    size_t len;
    uint8_t *data = core_take_bytes(bytes, &len);
    if (!data) {
        core_set_error(status, VAULT_ERROR_GENERAL, "from_bytes: unreadable argument");
        return 0;
    }
    sqlite3 *db = NULL;
    int rc = sqlite3_open(":memory:", &db);
    /* Empty bytes: a new vault, holding only the schema. */
    if (rc == SQLITE_OK && len) {
        unsigned char *copy = sqlite3_malloc64(len);
        if (copy) {
            memcpy(copy, data, len);
            rc = sqlite3_deserialize(db, "main", copy, len, len,
                                     SQLITE_DESERIALIZE_FREEONCLOSE | SQLITE_DESERIALIZE_RESIZEABLE);
        } else {
            rc = SQLITE_NOMEM;
        }
    }
    free(data);
    if (rc == SQLITE_OK)
        rc = sqlite3_exec(db, SCHEMA, NULL, NULL, NULL);
    VaultDb *v = rc == SQLITE_OK ? calloc(1, sizeof *v) : NULL;
    if (!v) {
        db_error(status, db, "from_bytes");
        sqlite3_close(db);
        return 0;
    }
    v->db = db;
    v->refs = 1;
    return (int64_t)(intptr_t)v;
}

CORE_EXPORT int64_t uniffi_prirotra_core_fn_clone_sqlitememorydatabase(int64_t handle, RustCallStatus *status)
{
    (void)status;
    __atomic_add_fetch(&db_of(handle)->refs, 1, __ATOMIC_ACQ_REL);
    return handle;
}

CORE_EXPORT void uniffi_prirotra_core_fn_free_sqlitememorydatabase(int64_t handle, RustCallStatus *status)
{
    (void)status;
    db_release(db_of(handle));
}

CORE_EXPORT RustBuffer uniffi_prirotra_core_fn_method_sqlitememorydatabase_export(int64_t ptr, RustCallStatus *status)
{
    VaultDb *v = db_of(ptr);
    sqlite3_int64 size = 0;
    unsigned char *data = sqlite3_serialize(v->db, "main", &size, 0);
    RustBuffer result = CORE_NO_BUFFER;
    if (data)
        result = core_return_bytes(data, (size_t)size);
    else
        db_error(status, v->db, "export");
    sqlite3_free(data);
    db_release(v);
    return result;
}

static void write_fields(CoreWriter *w, sqlite3 *db, const char *item_id, const char *manifest_id)
{
    const char *args[] = {item_id, manifest_id};
    sqlite3_stmt *st = prepare(db,
        "SELECT field_key, COALESCE(label, field_key), field_type, value, is_hidden, display_order,"
        " is_custom, enable_history FROM fields WHERE item_id = ?1 AND manifest_id = ?2"
        " AND is_deleted = 0 ORDER BY display_order, id", 2, args);
    size_t at = w->len;
    int32_t n = 0;
    core_write_i32(w, 0);
    for (; st && sqlite3_step(st) == SQLITE_ROW; n++) {
        for (int c = 0; c < 4; c++)
            core_write_string(w, col_text(st, c));
        core_write_bool(w, sqlite3_column_int(st, 4));
        core_write_i64(w, sqlite3_column_int64(st, 5));
        core_write_bool(w, sqlite3_column_int(st, 6));
        core_write_bool(w, sqlite3_column_int(st, 7));
    }
    sqlite3_finalize(st);
    core_patch_i32(w, at, n);
}

CORE_EXPORT RustBuffer uniffi_prirotra_core_fn_method_sqlitememorydatabase_get_all_active_items(int64_t ptr, RustCallStatus *status)
{
    VaultDb *v = db_of(ptr);
    sqlite3_stmt *st = prepare(v->db,
        "SELECT id, manifest_id, name, item_type, logo, logo_kind, logo_source,"
        " EXISTS (SELECT 1 FROM passkeys p WHERE p.item_id = i.id AND p.manifest_id = i.manifest_id AND p.is_deleted = 0),"
        " EXISTS (SELECT 1 FROM totp_codes t WHERE t.item_id = i.id AND t.manifest_id = i.manifest_id AND t.is_deleted = 0),"
        " created_at, updated_at FROM items i WHERE is_deleted = 0 ORDER BY created_at, rowid", 0, NULL);
    if (!st) {
        db_error(status, v->db, "get_all_active_items");
        db_release(v);
        return CORE_NO_BUFFER;
    }
    CoreWriter w;
    core_writer_init(&w);
    int32_t n = 0;
    core_write_i32(&w, 0);
    for (; sqlite3_step(st) == SQLITE_ROW; n++) {
        core_write_string(&w, col_text(st, 0));
        core_write_string(&w, col_text(st, 1));
        core_write_opt_string(&w, col_text(st, 2));
        core_write_string(&w, col_text(st, 3));
        const void *logo = sqlite3_column_blob(st, 4);
        core_write_opt_bytes(&w, logo || sqlite3_column_type(st, 4) == SQLITE_NULL ? logo : "",
                             (size_t)sqlite3_column_bytes(st, 4));
        core_write_opt_string(&w, col_text(st, 5));
        core_write_opt_string(&w, col_text(st, 6));
        core_write_opt_string(&w, NULL); /* folder id: the schema has no folders */
        core_write_i32(&w, 0);           /* folder path */
        write_fields(&w, v->db, col_text(st, 0), col_text(st, 1));
        core_write_bool(&w, sqlite3_column_int(st, 7));
        core_write_bool(&w, 0);          /* attachments: none in the schema */
        core_write_bool(&w, sqlite3_column_int(st, 8));
        core_write_i64(&w, sqlite3_column_int64(st, 9));
        core_write_i64(&w, sqlite3_column_int64(st, 10));
    }
    sqlite3_finalize(st);
    core_patch_i32(&w, 0, n);
    db_release(v);
    return core_writer_finish(&w);
}

CORE_EXPORT RustBuffer uniffi_prirotra_core_fn_method_sqlitememorydatabase_get_totp_codes_for_item(int64_t ptr, RustBuffer item_id, RustBuffer manifest_id, RustCallStatus *status)
{
    VaultDb *v = db_of(ptr);
    char *item = core_take_string(item_id), *manifest = core_take_string(manifest_id);
    const char *args[] = {item, manifest};
    sqlite3_stmt *st = prepare(v->db,
        "SELECT id, item_id, name, secret_key, algorithm, digits, period FROM totp_codes"
        " WHERE item_id = ?1 AND manifest_id = ?2 AND is_deleted = 0 ORDER BY rowid", 2, args);
    RustBuffer result = CORE_NO_BUFFER;
    if (st) {
        CoreWriter w;
        core_writer_init(&w);
        int32_t n = 0;
        core_write_i32(&w, 0);
        for (; sqlite3_step(st) == SQLITE_ROW; n++) {
            for (int c = 0; c < 5; c++)
                core_write_string(&w, col_text(st, c));
            core_write_i32(&w, sqlite3_column_int(st, 5));
            core_write_i32(&w, sqlite3_column_int(st, 6));
        }
        core_patch_i32(&w, 0, n);
        result = core_writer_finish(&w);
    } else {
        db_error(status, v->db, "get_totp_codes_for_item");
    }
    sqlite3_finalize(st);
    free(item);
    free(manifest);
    db_release(v);
    return result;
}

CORE_EXPORT int64_t uniffi_prirotra_core_fn_method_sqlitememorydatabase_append_field_value(int64_t ptr, RustBuffer item_id, RustBuffer manifest_id, RustBuffer field_key, RustBuffer value, RustCallStatus *status)
{
    VaultDb *v = db_of(ptr);
    char now[24];
    snprintf(now, sizeof now, "%lld", (long long)now_ms());
    const char *args[] = {core_take_string(item_id), core_take_string(manifest_id),
                          core_take_string(field_key), core_take_string(value), now};
    int64_t count = 0;
    int ok = db_step(v->db, "UPDATE items SET updated_at = ?5 WHERE id = ?1 AND manifest_id = ?2"
                     " AND is_deleted = 0", 5, args, NULL) == SQLITE_DONE;
    if (ok && sqlite3_changes(v->db) == 0)
        core_set_error(status, VAULT_ERROR_GENERAL, "append_field_value: no such item");
    /* The new value goes after the item's others and takes the field's type. */
    else if (!ok || db_step(v->db,
            "INSERT INTO fields (item_id, manifest_id, field_key, field_type, value, display_order)"
            " VALUES (?1, ?2, ?3, COALESCE((SELECT field_type FROM fields WHERE item_id = ?1"
            " AND manifest_id = ?2 AND field_key = ?3 LIMIT 1), 'Text'), ?4,"
            " (SELECT COALESCE(MAX(display_order) + 1, 0) FROM fields WHERE item_id = ?1 AND manifest_id = ?2))",
            4, args, NULL) != SQLITE_DONE
        || db_step(v->db, "SELECT COUNT(*) FROM fields WHERE item_id = ?1 AND manifest_id = ?2"
                   " AND field_key = ?3 AND is_deleted = 0", 3, args, &count) != SQLITE_ROW)
        db_error(status, v->db, "append_field_value");
    for (int i = 0; i < 4; i++)
        free((char *)args[i]);
    db_release(v);
    return count;
}

/* Binds a lowered List<SqlValue>; 0 if it is unreadable. Frees params. */
static int bind_values(sqlite3_stmt *st, RustBuffer params)
{
    CoreReader r = core_reader(params);
    int32_t n = core_read_i32(&r);
    for (int i = 1; st && !r.failed && i <= n; i++) {
        size_t len;
        char *s;
        switch (core_read_i32(&r)) {
        case 1: sqlite3_bind_null(st, i); break;
        case 2: sqlite3_bind_int64(st, i, core_read_i64(&r)); break;
        case 3: sqlite3_bind_double(st, i, core_read_f64(&r)); break;
        case 4:
            if ((s = core_read_string(&r)))
                sqlite3_bind_text(st, i, s, -1, free);
            break;
        case 5:
            if ((s = (char *)core_read_bytes(&r, &len)))
                sqlite3_bind_blob(st, i, s, (int)len, free);
            break;
        default: r.failed = 1;
        }
    }
    int ok = st && core_reader_done(&r);
    core_buffer_free(params);
    return ok;
}

/* Binds a JSON array of strings, numbers, booleans and nulls; 0 if it is anything else. */
static int bind_json(sqlite3_stmt *st, const char *p)
{
    p = json_ws(p);
    if (!p || *p != '[')
        return 0;
    p = json_ws(p + 1);
    for (int i = 1; *p && *p != ']'; i++) {
        if (*p == '"') {
            char *s = json_string(p, &p);
            if (!s)
                return 0;
            sqlite3_bind_text(st, i, s, -1, free);
        } else if (*p == 'n' || *p == 't' || *p == 'f') {
            if (*p == 'n')
                sqlite3_bind_null(st, i);
            else
                sqlite3_bind_int(st, i, *p == 't');
            p = json_skip(p);
        } else {
            char *end;
            double d = strtod(p, &end);
            if (end == p)
                return 0;
            if (strcspn(p, ".eE") < (size_t)(end - p))
                sqlite3_bind_double(st, i, d);
            else
                sqlite3_bind_int64(st, i, strtoll(p, NULL, 10));
            p = end;
        }
        p = json_ws(p);
        if (*p == ',')
            p = json_ws(p + 1);
    }
    return *p == ']';
}

/* Steps a write statement to its end; SQLITE_DONE on success. */
static int run(sqlite3_stmt *st)
{
    int rc;
    while ((rc = sqlite3_step(st)) == SQLITE_ROW)
        ;
    return rc;
}

CORE_EXPORT int64_t uniffi_prirotra_core_fn_method_sqlitememorydatabase_execute(int64_t ptr, RustBuffer sql, RustBuffer params, RustCallStatus *status)
{
    VaultDb *v = db_of(ptr);
    char *text = core_take_string(sql);
    sqlite3_stmt *st = prepare(v->db, text, 0, NULL);
    int64_t changes = 0;
    if (!bind_values(st, params) || run(st) != SQLITE_DONE)
        db_error(status, v->db, "execute");
    else
        changes = sqlite3_changes64(v->db);
    sqlite3_finalize(st);
    free(text);
    db_release(v);
    return changes;
}

CORE_EXPORT void uniffi_prirotra_core_fn_method_sqlitememorydatabase_execute_batch(int64_t ptr, RustBuffer sql, RustCallStatus *status)
{
    VaultDb *v = db_of(ptr);
    char *text = core_take_string(sql);
    if (sqlite3_exec(v->db, text, NULL, NULL, NULL) != SQLITE_OK)
        db_error(status, v->db, "execute_batch");
    free(text);
    db_release(v);
}

/* statements_json: [{"sql": "...", "params": [...]}, ...], run all or none. */
CORE_EXPORT void uniffi_prirotra_core_fn_method_sqlitememorydatabase_exec(int64_t ptr, RustBuffer statements_json, RustCallStatus *status)
{
    VaultDb *v = db_of(ptr);
    char *json = core_take_string(statements_json);
    const char *p = json_ws(json);
    int ok = p && *p == '[' && sqlite3_exec(v->db, "SAVEPOINT exec_batch", NULL, NULL, NULL) == SQLITE_OK;
    if (ok) {
        for (p = json_ws(p + 1); ok && *p == '{'; p = json_ws(p)) {
            char *sql = json_string(json_find(p, "sql"), NULL);
            const char *params = json_find(p, "params");
            sqlite3_stmt *st = sql ? prepare(v->db, sql, 0, NULL) : NULL;
            ok = st && (!params || bind_json(st, params)) && run(st) == SQLITE_DONE;
            if (!ok)
                db_error(status, v->db, "exec");
            sqlite3_finalize(st);
            free(sql);
            p = json_ws(json_skip(p));
            if (p && *p == ',')
                p++;
        }
        sqlite3_exec(v->db, ok ? "RELEASE exec_batch" : "ROLLBACK TO exec_batch; RELEASE exec_batch",
                     NULL, NULL, NULL);
    } else {
        core_set_error(status, VAULT_ERROR_JSON, "exec: expected a JSON array of statements");
    }
    free(json);
    db_release(v);
}

/* The rows as a JSON array of objects keyed by column name; blobs as base64. */
CORE_EXPORT RustBuffer uniffi_prirotra_core_fn_method_sqlitememorydatabase_query(int64_t ptr, RustBuffer sql, RustBuffer params_json, RustCallStatus *status)
{
    VaultDb *v = db_of(ptr);
    char *text = core_take_string(sql), *params = core_take_string(params_json);
    sqlite3_stmt *st = prepare(v->db, text, 0, NULL);
    RustBuffer result = CORE_NO_BUFFER;
    if (!st) {
        db_error(status, v->db, "query");
    } else if (!bind_json(st, params)) {
        core_set_error(status, VAULT_ERROR_JSON, "query: parameters must be a JSON array of values");
    } else {
        CoreWriter w;
        core_writer_init(&w);
        json_write_raw(&w, "[");
        int rc;
        for (int rows = 0; (rc = sqlite3_step(st)) == SQLITE_ROW; rows++) {
            json_write_raw(&w, rows ? ",{" : "{");
            for (int c = 0; c < sqlite3_column_count(st); c++) {
                char num[32], *b64;
                if (c)
                    json_write_raw(&w, ",");
                json_write_string(&w, sqlite3_column_name(st, c));
                json_write_raw(&w, ":");
                switch (sqlite3_column_type(st, c)) {
                case SQLITE_INTEGER:
                    snprintf(num, sizeof num, "%lld", (long long)sqlite3_column_int64(st, c));
                    json_write_raw(&w, num);
                    break;
                case SQLITE_FLOAT:
                    snprintf(num, sizeof num, "%.17g", sqlite3_column_double(st, c));
                    json_write_raw(&w, num);
                    break;
                case SQLITE_TEXT: json_write_string(&w, col_text(st, c)); break;
                case SQLITE_BLOB:
                    b64 = b64_encode(sqlite3_column_blob(st, c), (size_t)sqlite3_column_bytes(st, c));
                    if (b64)
                        json_write_string(&w, b64);
                    else
                        w.failed = 1;
                    free(b64);
                    break;
                default: json_write_raw(&w, "null");
                }
            }
            json_write_raw(&w, "}");
        }
        json_write_raw(&w, "]");
        if (rc == SQLITE_DONE)
            result = w.failed ? core_return_string("") : core_writer_finish(&w);
        else
            db_error(status, v->db, "query");
        core_writer_discard(&w);
    }
    sqlite3_finalize(st);
    free(text);
    free(params);
    db_release(v);
    return result;
}

static void write_sql_value(CoreWriter *w, sqlite3_stmt *st, int c)
{
    switch (sqlite3_column_type(st, c)) {
    case SQLITE_INTEGER: core_write_i32(w, 2); core_write_i64(w, sqlite3_column_int64(st, c)); break;
    case SQLITE_FLOAT: core_write_i32(w, 3); core_write_f64(w, sqlite3_column_double(st, c)); break;
    case SQLITE_TEXT: core_write_i32(w, 4); core_write_string(w, col_text(st, c)); break;
    case SQLITE_BLOB:
        core_write_i32(w, 5);
        core_write_bytes(w, sqlite3_column_blob(st, c), (size_t)sqlite3_column_bytes(st, c));
        break;
    default: core_write_i32(w, 1);
    }
}

CORE_EXPORT RustBuffer uniffi_prirotra_core_fn_method_sqlitememorydatabase_query_values(int64_t ptr, RustBuffer sql, RustBuffer params, RustCallStatus *status)
{
    VaultDb *v = db_of(ptr);
    char *text = core_take_string(sql);
    sqlite3_stmt *st = prepare(v->db, text, 0, NULL);
    CoreWriter w;
    core_writer_init(&w);
    int rc = SQLITE_ERROR;
    if (bind_values(st, params)) {
        int cols = sqlite3_column_count(st), n = 0;
        core_write_i32(&w, cols);
        for (int c = 0; c < cols; c++)
            core_write_string(&w, sqlite3_column_name(st, c));
        size_t at = w.len;
        core_write_i32(&w, 0);
        for (; (rc = sqlite3_step(st)) == SQLITE_ROW; n++) {
            core_write_i32(&w, cols);
            for (int c = 0; c < cols; c++)
                write_sql_value(&w, st, c);
        }
        core_patch_i32(&w, at, n);
    }
    RustBuffer result = CORE_NO_BUFFER;
    if (rc == SQLITE_DONE)
        result = core_writer_finish(&w);
    else
        db_error(status, v->db, "query_values");
    core_writer_discard(&w);
    sqlite3_finalize(st);
    free(text);
    db_release(v);
    return result;
}

CORE_EXPORT RustBuffer uniffi_prirotra_core_fn_func_vault_blob_encrypt(RustBuffer sqlite_bytes, RustBuffer key, RustCallStatus *status)
{
    size_t len, key_len;
    uint8_t *plain = core_take_bytes(sqlite_bytes, &len), *k = core_take_bytes(key, &key_len), *blob = NULL;
    RustBuffer result = CORE_NO_BUFFER;
    if (!plain || !k || key_len != 32)
        core_set_error(status, VAULT_ERROR_GENERAL, "vault_blob_encrypt: the key must be 32 bytes");
    else if (!(blob = gcm_seal(k, plain, len)))
        core_set_error(status, VAULT_ERROR_GENERAL, "vault_blob_encrypt: encryption failed");
    else
        result = core_return_bytes(blob, len + SEAL_OVERHEAD);
    free(plain);
    free(k);
    free(blob);
    return result;
}

CORE_EXPORT RustBuffer uniffi_prirotra_core_fn_func_vault_blob_decrypt(RustBuffer encrypted_blob, RustBuffer key, RustCallStatus *status)
{
    size_t len, key_len, plain_len;
    uint8_t *blob = core_take_bytes(encrypted_blob, &len), *k = core_take_bytes(key, &key_len), *plain = NULL;
    RustBuffer result = CORE_NO_BUFFER;
    if (!blob || !k || key_len != 32 || len < SEAL_OVERHEAD)
        core_set_error(status, VAULT_ERROR_GENERAL, "vault_blob_decrypt: not a vault blob or the key is not 32 bytes");
    else if (!(plain = gcm_open(k, blob, len, &plain_len)))
        core_set_error(status, VAULT_ERROR_GENERAL, "vault_blob_decrypt: wrong key or damaged vault");
    else
        result = core_return_bytes(plain, plain_len);
    free(blob);
    free(k);
    free(plain);
    return result;
}
