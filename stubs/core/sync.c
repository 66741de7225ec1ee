/*
 * Stand-in for the native core libprirotra_core, whose source can't be had here.
 *
 * VaultSyncSession: the steps of one vault sync, which the app carries out. nextCommand() gives
 * the current step as JSON (request GET v1/Status, GET v1/Vault or POST v1/Vault with
 * commandBytes as body; readLocal; writeLocal of commandBytes; done; error), resume() takes
 * {"status", "body"} after a request or the local blob after readLocal. Blobs travel as base64.
 */
#include "vault.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>

enum { S_STATUS, S_DOWNLOAD, S_WRITE_LOCAL, S_READ_LOCAL, S_UPLOAD, S_DONE, S_ERROR };

typedef struct Session {
    int refs;
    int state;
    int64_t local_revision;
    int64_t revision;
    int dirty;
    int downloaded;
    int uploaded;
    char *min_version;
    char *error;    /* the error command, once failed */
    uint8_t *bytes; /* the current command's bytes, or NULL */
    size_t bytes_len;
} Session;

static Session *session_of(int64_t handle) { return (Session *)(intptr_t)handle; }

static void session_release(Session *s)
{
    if (__atomic_sub_fetch(&s->refs, 1, __ATOMIC_ACQ_REL) == 0) {
        free(s->min_version);
        free(s->error);
        free(s->bytes);
        free(s);
    }
}

static void set_bytes(Session *s, uint8_t *bytes, size_t len)
{
    free(s->bytes);
    s->bytes = bytes;
    s->bytes_len = len;
}

static void fail(Session *s, const char *code, const char *message)
{
    CoreWriter w;
    core_writer_init(&w);
    json_write_raw(&w, "{\"type\":\"error\",\"code\":");
    json_write_string(&w, code);
    json_write_raw(&w, ",\"message\":");
    json_write_string(&w, message);
    core_write_raw(&w, "}", 2);
    free(s->error);
    s->error = (char *)core_writer_finish(&w).data;
    set_bytes(s, NULL, 0);
    s->state = S_ERROR;
}

/* <0, 0, >0 as version a ("x.y.z[-pre]", pre before release) is older, the same, newer than b. */
static int compare_versions(const char *a, const char *b)
{
    for (int i = 0; i < 3; i++) {
        long x = strtol(a, (char **)&a, 10), y = strtol(b, (char **)&b, 10);
        if (x != y)
            return x < y ? -1 : 1;
        if (*a == '.')
            a++;
        if (*b == '.')
            b++;
    }
    const char *pa = strchr(a, '-'), *pb = strchr(b, '-');
    if (!pa || !pb)
        return (pa ? -1 : 0) + (pb ? 1 : 0);
    return strcmp(pa, pb);
}

CORE_EXPORT int64_t uniffi_prirotra_core_fn_constructor_vaultsyncsession_new(RustBuffer request_json, RustCallStatus *status)
{
    char *json = core_take_string(request_json);
    const char *revision = json ? json_find(json, "revision") : NULL;
    Session *s = revision ? calloc(1, sizeof *s) : NULL;
    if (s) {
        s->refs = 1;
        s->local_revision = s->revision = json_int(revision, 0);
        s->dirty = json_true(json_find(json, "dirty"));
        s->min_version = json_string(json_find(json, "minServerVersion"), NULL);
    }
    free(json);
    if (!s || !s->min_version) {
        if (s)
            session_release(s);
        core_set_error(status, VAULT_ERROR_JSON, "VaultSyncSession: requestJson needs revision and minServerVersion");
        return 0;
    }
    return (int64_t)(intptr_t)s;
}

CORE_EXPORT int64_t uniffi_prirotra_core_fn_clone_vaultsyncsession(int64_t handle, RustCallStatus *status)
{
    (void)status;
    __atomic_add_fetch(&session_of(handle)->refs, 1, __ATOMIC_ACQ_REL);
    return handle;
}

CORE_EXPORT void uniffi_prirotra_core_fn_free_vaultsyncsession(int64_t handle, RustCallStatus *status)
{
    (void)status;
    session_release(session_of(handle));
}

CORE_EXPORT RustBuffer uniffi_prirotra_core_fn_method_vaultsyncsession_next_command(int64_t ptr, RustCallStatus *status)
{
    Session *s = session_of(ptr);
    char command[160];
    const char *request = s->state == S_STATUS ? "GET\",\"path\":\"v1/Status"
        : s->state == S_DOWNLOAD ? "GET\",\"path\":\"v1/Vault" : "POST\",\"path\":\"v1/Vault";
    switch (s->state) {
    case S_STATUS:
    case S_DOWNLOAD:
    case S_UPLOAD:
        snprintf(command, sizeof command, "{\"type\":\"request\",\"method\":\"%s\"}", request);
        break;
    case S_READ_LOCAL: strcpy(command, "{\"type\":\"readLocal\"}"); break;
    case S_WRITE_LOCAL:
        snprintf(command, sizeof command, "{\"type\":\"writeLocal\",\"revision\":%lld}", (long long)s->revision);
        break;
    case S_DONE:
        snprintf(command, sizeof command, "{\"type\":\"done\",\"revision\":%lld,\"downloaded\":%s,\"uploaded\":%s}",
                 (long long)s->revision, s->downloaded ? "true" : "false", s->uploaded ? "true" : "false");
        break;
    default:
        if (!s->error) {
            core_set_internal_error(status, "next_command: out of memory");
            session_release(s);
            return CORE_NO_BUFFER;
        }
    }
    RustBuffer result = core_return_string(s->state == S_ERROR ? s->error : command);
    session_release(s);
    return result;
}

CORE_EXPORT RustBuffer uniffi_prirotra_core_fn_method_vaultsyncsession_command_bytes(int64_t ptr, RustCallStatus *status)
{
    (void)status;
    Session *s = session_of(ptr);
    CoreWriter w;
    core_writer_init(&w);
    core_write_opt_bytes(&w, s->bytes, s->bytes_len);
    session_release(s);
    return core_writer_finish(&w);
}

/* After GET v1/Status. */
static void on_status(Session *s, const char *body)
{
    char *version = json_string(json_find(body, "serverVersion"), NULL);
    int64_t server_revision = json_int(json_find(body, "vaultRevision"), -1);
    if (!version || server_revision < 0) {
        fail(s, "SERVER_ERROR", "The server's status is unreadable");
    } else if (compare_versions(version, s->min_version) < 0) {
        char message[200];
        snprintf(message, sizeof message, "Server version %.40s is older than the supported %.40s",
                 version, s->min_version);
        fail(s, "SERVER_VERSION_NOT_SUPPORTED", message);
    } else if (s->dirty && server_revision > s->local_revision) {
        fail(s, "VAULT_CONFLICT", "The server holds a newer vault than the one the local changes are based on");
    } else {
        s->state = s->dirty ? S_READ_LOCAL : server_revision > s->local_revision ? S_DOWNLOAD : S_DONE;
    }
    free(version);
}

/* After GET v1/Vault: the blob goes to the local store. */
static void on_download(Session *s, const char *body)
{
    char *blob = json_string(json_find(body, "blob"), NULL);
    size_t len = 0;
    uint8_t *bytes = blob ? b64_decode(blob, &len) : NULL;
    free(blob);
    if (!bytes) {
        fail(s, "SERVER_ERROR", "The server's vault is unreadable");
        return;
    }
    set_bytes(s, bytes, len);
    s->revision = json_int(json_find(body, "revision"), 0);
    s->state = S_WRITE_LOCAL;
}

/* After readLocal: the upload body. */
static void on_local_read(Session *s, const uint8_t *blob, size_t len)
{
    char *text = b64_encode(blob, len);
    CoreWriter w;
    core_writer_init(&w);
    if (text) {
        char head[64];
        snprintf(head, sizeof head, "{\"baseRevision\":%lld,\"blob\":", (long long)s->local_revision);
        json_write_raw(&w, head);
        json_write_string(&w, text);
        json_write_raw(&w, "}");
    }
    free(text);
    if (!text || w.failed) {
        core_writer_discard(&w);
        fail(s, "OUT_OF_MEMORY", "No memory for the upload");
        return;
    }
    set_bytes(s, w.data, w.len);
    s->state = S_UPLOAD;
}

CORE_EXPORT void uniffi_prirotra_core_fn_method_vaultsyncsession_resume(int64_t ptr, RustBuffer response_json, RustBuffer bytes, RustCallStatus *status)
{
    Session *s = session_of(ptr);
    char *json = core_take_string(response_json);
    CoreReader r = core_reader(bytes);
    size_t len = 0;
    uint8_t *data = core_read_present(&r) ? core_read_bytes(&r, &len) : NULL;
    core_buffer_free(bytes);
    int code = (int)json_int(json_find(json, "status"), 0);
    const char *body = json_find(json, "body");
    int request = s->state == S_STATUS || s->state == S_DOWNLOAD || s->state == S_UPLOAD;
    if (s->state == S_DONE || s->state == S_ERROR) {
        core_set_error(status, VAULT_ERROR_GENERAL, "resume: the session has ended");
    } else if (request && code == 409 && s->state == S_UPLOAD) {
        fail(s, "VAULT_CONFLICT", "The server refused the upload: its vault is newer");
    } else if (request && code != 200) {
        char message[64];
        snprintf(message, sizeof message, "The server answered %d", code);
        fail(s, "SERVER_ERROR", message);
    } else if (s->state == S_STATUS) {
        on_status(s, body);
    } else if (s->state == S_DOWNLOAD) {
        on_download(s, body);
    } else if (s->state == S_UPLOAD) {
        s->revision = json_int(json_find(body, "revision"), s->revision);
        s->uploaded = 1;
        s->state = S_DONE;
        set_bytes(s, NULL, 0);
    } else if (s->state == S_WRITE_LOCAL) {
        s->downloaded = 1;
        s->state = S_DONE;
        set_bytes(s, NULL, 0);
    } else if (!data) {
        core_set_error(status, VAULT_ERROR_GENERAL, "resume: readLocal needs the local vault's bytes");
    } else {
        on_local_read(s, data, len);
    }
    free(json);
    free(data);
    session_release(s);
}
