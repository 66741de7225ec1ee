/*
 * Stand-in for the native core libprirotra_core, whose source can't be had here.
 *
 * Credential exchange: the vault as a CXF 1.0 header, built by SQLite's JSON functions; passkey
 * private keys travel as PKCS#8, which passkey_pkcs8_to_jwk turns back into a P-256 JWK.
 */
#include "sharing.h"
#include "vault.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#include <openssl/bn.h>
#include <openssl/core_names.h>
#include <openssl/evp.h>
#include <openssl/param_build.h>
#include <openssl/x509.h>

/* SQL cxf_b64url(blob): base64url of a blob or text, NULL for NULL. */
static void sql_b64url(sqlite3_context *ctx, int argc, sqlite3_value **argv)
{
    (void)argc;
    if (sqlite3_value_type(argv[0]) == SQLITE_NULL)
        return;
    const void *p = sqlite3_value_blob(argv[0]);
    char *s = b64url(p, (size_t)sqlite3_value_bytes(argv[0]));
    if (s)
        sqlite3_result_text(ctx, s, -1, free);
}

/* SQL cxf_pkcs8(jwk): a P-256 private key JWK as base64url PKCS#8, NULL if it is none. */
static void sql_pkcs8(sqlite3_context *ctx, int argc, sqlite3_value **argv)
{
    (void)argc;
    const char *jwk = (const char *)sqlite3_value_text(argv[0]);
    BIGNUM *x = jwk ? jwk_bn(jwk, "x") : NULL, *y = jwk ? jwk_bn(jwk, "y") : NULL;
    BIGNUM *d = jwk ? jwk_bn(jwk, "d") : NULL;
    uint8_t pub[65] = {4};
    OSSL_PARAM_BLD *bld = OSSL_PARAM_BLD_new();
    OSSL_PARAM *params = NULL;
    if (x && y && d && bld && BN_bn2binpad(x, pub + 1, 32) == 32 && BN_bn2binpad(y, pub + 33, 32) == 32
        && OSSL_PARAM_BLD_push_utf8_string(bld, OSSL_PKEY_PARAM_GROUP_NAME, "prime256v1", 0)
        && OSSL_PARAM_BLD_push_octet_string(bld, OSSL_PKEY_PARAM_PUB_KEY, pub, sizeof pub)
        && OSSL_PARAM_BLD_push_BN(bld, OSSL_PKEY_PARAM_PRIV_KEY, d))
        params = OSSL_PARAM_BLD_to_param(bld);
    EVP_PKEY_CTX *kctx = params ? EVP_PKEY_CTX_new_from_name(NULL, "EC", NULL) : NULL;
    EVP_PKEY *key = NULL;
    PKCS8_PRIV_KEY_INFO *p8 = NULL;
    uint8_t *der = NULL;
    int len = 0;
    if (kctx && EVP_PKEY_fromdata_init(kctx) > 0 && EVP_PKEY_fromdata(kctx, &key, EVP_PKEY_KEYPAIR, params) > 0
        && (p8 = EVP_PKEY2PKCS8(key)) && (len = i2d_PKCS8_PRIV_KEY_INFO(p8, &der)) > 0) {
        char *s = b64url(der, (size_t)len);
        if (s)
            sqlite3_result_text(ctx, s, -1, free);
    }
    OPENSSL_clear_free(der, len > 0 ? (size_t)len : 0);
    PKCS8_PRIV_KEY_INFO_free(p8);
    EVP_PKEY_free(key);
    EVP_PKEY_CTX_free(kctx);
    OSSL_PARAM_free(params);
    OSSL_PARAM_BLD_free(bld);
    BN_free(x);
    BN_free(y);
    BN_clear_free(d);
}

/* Per item: username/password as basic-auth, URLs as scope, passkeys, TOTP codes, the other
 * fields as custom fields. */
#define ITEM_FIELD(key) \
    "(SELECT value FROM fields f WHERE f.item_id = i.id AND f.manifest_id = i.manifest_id" \
    " AND f.is_deleted = 0 AND f.field_key = '" key "' ORDER BY display_order, id LIMIT 1)"
#define OF_ITEM(t) " WHERE " t ".item_id = i.id AND " t ".manifest_id = i.manifest_id AND " t ".is_deleted = 0"

static const char *EXPORT_SQL =
    "SELECT json_object('version', json_object('major', 1, 'minor', 0),"
    " 'exporterRpId', ?1, 'exporterDisplayName', ?2, 'timestamp', ?3,"
    " 'accounts', json_array(json_object('id', cxf_b64url(?4), 'username', ?4, 'email', ?5,"
    "  'collections', json_array(), 'items', (SELECT json_group_array(json(item)) FROM (SELECT json_object("
    "   'id', cxf_b64url(CAST(i.id AS BLOB)), 'creationAt', i.created_at / 1000,"
    "   'modifiedAt', i.updated_at / 1000, 'title', COALESCE(i.name, ''),"
    "   'scope', json_object('urls', (SELECT json_group_array(value) FROM (SELECT value FROM fields f" OF_ITEM("f")
    "     AND f.field_key = 'login.url' ORDER BY display_order, id)), 'androidApps', json_array()),"
    "   'credentials', (SELECT json_group_array(json(c)) FROM ("
    "    SELECT json_patch(json_object('type', 'basic-auth'), json_object("  /* a null member drops out */
    "     'username', CASE WHEN u IS NOT NULL THEN json_object('fieldType', 'string', 'value', u) END,"
    "     'password', CASE WHEN pw IS NOT NULL THEN json_object('fieldType', 'concealed-string', 'value', pw) END)) AS c"
    "     FROM (SELECT " ITEM_FIELD("login.username") " AS u, " ITEM_FIELD("login.password") " AS pw)"
    "     WHERE u IS NOT NULL OR pw IS NOT NULL"
    "    UNION ALL SELECT json_object('type', 'passkey', 'credentialId', cxf_b64url(p.credential_id),"
    "     'rpId', p.rp_id, 'username', COALESCE(" ITEM_FIELD("login.username") ", p.display_name),"
    "     'userDisplayName', p.display_name, 'userHandle', COALESCE(cxf_b64url(p.user_handle), ''),"
    "     'key', cxf_pkcs8(p.private_key)) FROM passkeys p" OF_ITEM("p")
    "    UNION ALL SELECT json_object('type', 'totp', 'secret', t.secret_key, 'period', t.period,"
    "     'digits', t.digits, 'algorithm', lower(t.algorithm), 'issuer', t.name) FROM totp_codes t" OF_ITEM("t")
    "    UNION ALL SELECT json_object('type', 'custom-fields', 'fields', json_group_array(json_object("
    "     'id', cxf_b64url(CAST(field_key AS BLOB)), 'label', COALESCE(label, field_key), 'value', value,"
    "     'fieldType', CASE WHEN is_hidden THEN 'concealed-string'"
    "      WHEN field_key = 'login.email' THEN 'email' ELSE 'string' END)))"
    "     FROM (SELECT * FROM fields f" OF_ITEM("f")
    "      AND f.field_key NOT IN ('login.username', 'login.password', 'login.url') ORDER BY display_order, id)"
    "     HAVING count(*) > 0))"
    "  ) AS item FROM items i WHERE i.is_deleted = 0 ORDER BY i.created_at, i.rowid)))))";

/* The options name the exporter and the account; missing ones are empty. */
CORE_EXPORT RustBuffer uniffi_prirotra_core_fn_method_sqlitememorydatabase_credential_exchange_export(int64_t ptr, RustBuffer options_json, RustCallStatus *status)
{
    VaultDb *v = db_of(ptr);
    char *options = core_take_string(options_json);
    static const char *names[] = {"exporterRpId", "exporterDisplayName", "username", "email"};
    char *values[4] = {0};
    for (int i = 0; options && i < 4; i++)
        values[i] = json_string(json_find(options, names[i]), NULL);
    sqlite3_stmt *st = NULL;
    RustBuffer result = CORE_NO_BUFFER;
    int object = options && json_ws(options)[0] == '{';
    if (object
        && sqlite3_create_function(v->db, "cxf_b64url", 1, SQLITE_UTF8 | SQLITE_DETERMINISTIC, NULL, sql_b64url, NULL, NULL) == SQLITE_OK
        && sqlite3_create_function(v->db, "cxf_pkcs8", 1, SQLITE_UTF8 | SQLITE_DETERMINISTIC, NULL, sql_pkcs8, NULL, NULL) == SQLITE_OK
        && sqlite3_prepare_v2(v->db, EXPORT_SQL, -1, &st, NULL) == SQLITE_OK) {
        for (int i = 0; i < 4; i++)
            sqlite3_bind_text(st, i < 2 ? i + 1 : i + 2, values[i] ? values[i] : "", -1, SQLITE_TRANSIENT);
        sqlite3_bind_int64(st, 3, (sqlite3_int64)time(NULL));
        if (sqlite3_step(st) == SQLITE_ROW)
            result = core_return_string((const char *)sqlite3_column_text(st, 0));
    }
    if (!result.data) {
        char message[512];
        snprintf(message, sizeof message, "credential_exchange_export: %s",
                 object ? sqlite3_errmsg(v->db) : "the options are no JSON object");
        core_set_error(status, VAULT_ERROR_GENERAL, message);
    }
    sqlite3_finalize(st);
    for (int i = 0; i < 4; i++)
        free(values[i]);
    free(options);
    db_release(v);
    return result;
}

/* The private key JWK of a P-256 key, as passkey_create writes it. */
CORE_EXPORT RustBuffer uniffi_prirotra_core_fn_func_passkey_pkcs8_to_jwk(RustBuffer pkcs8_der, RustCallStatus *status)
{
    CoreReader r = core_reader(pkcs8_der);
    size_t n = 0;
    uint8_t *der = core_read_bytes(&r, &n);
    const unsigned char *p = der;
    PKCS8_PRIV_KEY_INFO *p8 = der && core_reader_done(&r) ? d2i_PKCS8_PRIV_KEY_INFO(NULL, &p, (long)n) : NULL;
    EVP_PKEY *key = p8 ? EVP_PKCS82PKEY(p8) : NULL;
    static const char *params[] = {OSSL_PKEY_PARAM_EC_PUB_X, OSSL_PKEY_PARAM_EC_PUB_Y, OSSL_PKEY_PARAM_PRIV_KEY};
    char group[32] = "", *parts[3] = {0};
    int ok = key && EVP_PKEY_get_utf8_string_param(key, OSSL_PKEY_PARAM_GROUP_NAME, group, sizeof group, NULL)
        && strcmp(group, "prime256v1") == 0;
    for (int i = 0; ok && i < 3; i++) {
        BIGNUM *bn = NULL;
        uint8_t raw[32];
        ok = EVP_PKEY_get_bn_param(key, params[i], &bn) && BN_bn2binpad(bn, raw, 32) == 32
            && (parts[i] = b64url(raw, 32));
        BN_clear_free(bn);
    }
    RustBuffer result = CORE_NO_BUFFER;
    if (ok) {
        char jwk[224];
        snprintf(jwk, sizeof jwk, "{\"kty\":\"EC\",\"crv\":\"P-256\",\"x\":\"%s\",\"y\":\"%s\",\"d\":\"%s\"}",
                 parts[0], parts[1], parts[2]);
        result = core_return_string(jwk);
        OPENSSL_cleanse(jwk, sizeof jwk);
    } else {
        core_set_error(status, VAULT_ERROR_GENERAL, "passkey_pkcs8_to_jwk: no P-256 private key");
    }
    for (int i = 0; i < 3; i++)
        free(parts[i]);
    EVP_PKEY_free(key);
    PKCS8_PRIV_KEY_INFO_free(p8);
    free(der);
    core_buffer_free(pkcs8_der);
    return result;
}
