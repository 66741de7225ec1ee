/*
 * Stand-in for the native core libprirotra_core, whose source can't be had here.
 * WebAuthn caller checks: may an RP ID be used from a host; is an origin among an RP's related ones.
 */
#include "core.h"

#include <ctype.h>
#include <libpsl.h>
#include <stdlib.h>
#include <string.h>

/* Lower-cases s in place; returns its length. */
static size_t lower(char *s)
{
    size_t n = strlen(s);
    for (size_t i = 0; i < n; i++)
        s[i] = (char)tolower((unsigned char)s[i]);
    return n;
}

/* Lower-cases s in place and drops one trailing dot. */
static void normalize_host(char *s)
{
    size_t n = lower(s);
    if (n && s[n - 1] == '.')
        s[n - 1] = '\0';
}

/* An IP address has no parent domains: IPv6 (a colon) or all digits and dots. */
static int is_ip_literal(const char *host)
{
    if (strchr(host, ':') || host[0] == '[')
        return 1;
    for (; *host; host++)
        if (!isdigit((unsigned char)*host) && *host != '.')
            return 0;
    return 1;
}

static int valid_domain(const char *s)
{
    return *s && s[0] != '.' && !strstr(s, "..") && s[strlen(s) - 1] != '.';
}

int rp_id_allowed(char *rp_id, char *host)
{
    normalize_host(rp_id);
    normalize_host(host);
    if (!valid_domain(rp_id) || !valid_domain(host))
        return 0;
    if (!strcmp(rp_id, host))
        return 1;
    if (is_ip_literal(host))
        return 0;
    size_t rp_len = strlen(rp_id), host_len = strlen(host);
    /* A parent domain: host ends with "." + rp_id, and rp_id is registrable. */
    return host_len > rp_len + 1 && host[host_len - rp_len - 1] == '.' &&
           !strcmp(host + host_len - rp_len, rp_id) && !psl_is_public_suffix(psl_builtin(), rp_id);
}

CORE_EXPORT int8_t uniffi_prirotra_core_fn_func_is_rp_id_allowed_for_host(
    RustBuffer rp_id, RustBuffer host, RustCallStatus *status)
{
    char *rp_id_str = core_take_string(rp_id), *host_str = core_take_string(host);
    int8_t allowed = 0;
    if (rp_id_str && host_str)
        allowed = (int8_t)rp_id_allowed(rp_id_str, host_str);
    else
        core_set_internal_error(status, "out of memory");
    free(rp_id_str);
    free(host_str);
    return allowed;
}

/* Origins compare without case and without a trailing slash. */
static void normalize_origin(char *s)
{
    size_t n = lower(s);
    while (n && s[n - 1] == '/')
        s[--n] = '\0';
}

CORE_EXPORT int8_t uniffi_prirotra_core_fn_func_is_related_origin_allowed(
    RustBuffer caller_origin, RustBuffer origins, RustCallStatus *status)
{
    char *caller = core_take_string(caller_origin);
    CoreReader r = core_reader(origins);
    int32_t count = core_read_i32(&r);
    int8_t allowed = 0;
    if (caller) {
        normalize_origin(caller);
        for (int32_t i = 0; i < count && !r.failed; i++) {
            char *origin = core_read_string(&r);
            if (!origin)
                break;
            normalize_origin(origin);
            if (*caller && !strcmp(caller, origin))
                allowed = 1;
            free(origin);
        }
    }
    if (!caller || !core_reader_done(&r)) {
        core_set_internal_error(status, caller ? "malformed origins list" : "out of memory");
        allowed = 0;
    }
    free(caller);
    core_buffer_free(origins);
    return allowed;
}
