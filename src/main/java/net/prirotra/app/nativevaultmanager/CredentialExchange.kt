/*
 * Moves credentials between the vault database and the FIDO Credential Exchange JSON shape. export
 * hands the database a small exporter header, and summary counts a header's items and credential
 * types. import walks accounts, then items, then credentials inside one savepoint, and persists
 * only when every row has been written. It also holds at most one import token handed over by
 * Android, which takeImportToken gives out once.
 */
package net.prirotra.app.nativevaultmanager

import android.content.Context
import com.facebook.react.bridge.WritableMap
import java.util.UUID
import net.prirotra.app.R
import net.prirotra.app.vaultstore.VaultStore
import org.json.JSONArray
import org.json.JSONObject
import uniffi.prirotra_core.SqlValue
import uniffi.prirotra_core.SqliteMemoryDatabase
import uniffi.prirotra_core.passkeyPkcs8ToJwk

/** Credential exchange (FIDO CXF): export, import, and the import that Android handed over. */
internal object CredentialExchange {
    /**
     * Volatile makes a token set on one thread visible to others. A later receiveImport replaces a
     * token that hasn't been taken yet.
     */
    @Volatile
    private var pendingImportToken: String? = null

    fun receiveImport(token: String) = run { pendingImportToken = token }

    fun hasPendingImport(): Boolean = pendingImportToken != null

    /**
     * Returns the token and clears it, so a second call returns null until receiveImport runs
     * again.
     */
    @Synchronized
    fun takeImportToken(): String? = pendingImportToken.also { pendingImportToken = null }

    /**
     * The exporter rp id is the app's package name. A null username leaves that key out, because
     * JSONObject.put with null removes it.
     */
    fun export(context: Context, store: VaultStore, username: String?): String = store.database().credentialExchangeExport(
        JSONObject().put("exporterRpId", context.packageName)
            .put("exporterDisplayName", context.getString(R.string.app_name)).put("username", username).toString(),
    )

    fun summary(exportJson: String): WritableMap {
        // computeIfPresent counts only these three types and ignores others such as
        // "custom-fields". For example, one item holding basic-auth and totp gives itemCount 1,
        // loginCount 1, passkeyCount 0 and totpCount 1.
        val counts = mutableMapOf("basic-auth" to 0, "passkey" to 0, "totp" to 0)
        var items = 0
        forEachItem(JSONObject(exportJson)) { item ->
            items++
            item.optJSONArray("credentials").objects().forEach { c -> counts.computeIfPresent(c.optString("type")) { _, n -> n + 1 } }
        }
        return jsMap("itemCount" to items, "loginCount" to counts["basic-auth"], "passkeyCount" to counts["passkey"], "totpCount" to counts["totp"])
    }

    /** Adds a CXF header's items to the personal manifest, all or none; returns how many. */
    fun import(store: VaultStore, envelopeJson: String): Int {
        val header = JSONObject(envelopeJson)
        val db = store.database()
        val manifestId = store.requirePersonalManifestId()
        var count = 0
        // A savepoint lets the import nest inside a transaction that is already open. On any
        // failure, every row since the savepoint is rolled back, the savepoint is released and the
        // exception is rethrown.
        db.executeBatch("SAVEPOINT cxf_import")
        try {
            forEachItem(header) { importItem(db, manifestId, it); count++ }
            db.executeBatch("RELEASE cxf_import")
        } catch (e: Exception) {
            db.executeBatch("ROLLBACK TO cxf_import; RELEASE cxf_import")
            throw e
        }
        // The store is persisted only after the savepoint has been released successfully.
        store.persistAndMarkDirty()
        return count
    }

    private fun forEachItem(header: JSONObject, block: (JSONObject) -> Unit) =
        header.getJSONArray("accounts").objects().forEach { it.optJSONArray("items").objects().forEach(block) }

    /**
     * A null array gives an empty list, so a missing "items" or "credentials" is skipped.
     * "accounts" itself is required by getJSONArray.
     */
    private fun JSONArray?.objects(): List<JSONObject> = this?.let { a -> List(a.length()) { a.getJSONObject(it) } } ?: emptyList()

    private fun text(value: String?): SqlValue = value?.let { SqlValue.Text(it) } ?: SqlValue.Null

    private fun id() = text(UUID.randomUUID().toString())

    /**
     * The placeholders are numbered by position; for example, three values give "?1, ?2, ?3".
     */
    private fun SqliteMemoryDatabase.insert(table: String, columns: String, vararg values: SqlValue) =
        execute("INSERT INTO $table ($columns) VALUES (${values.indices.joinToString { "?${it + 1}" }})", values.toList())

    private fun importItem(db: SqliteMemoryDatabase, manifest: String, item: JSONObject) {
        val itemId = id()
        val manifestId = text(manifest)
        val now = System.currentTimeMillis()
        // CXF times are in seconds and are stored as milliseconds, so 12 becomes 12000. A missing
        // key uses the time of the import.
        fun ms(key: String) = SqlValue.Integer(if (item.has(key)) item.getLong(key) * 1000 else now)
        db.insert("items", "id, manifest_id, name, created_at, updated_at", itemId, manifestId, text(item.optString("title")), ms("creationAt"), ms("modifiedAt"))
        // order goes up with each field across all credentials and then the URLs, so display_order
        // follows the input starting at 0.
        var order = 0L
        fun field(key: String, label: String?, value: String, hidden: Boolean) = db.insert(
            "fields", "item_id, manifest_id, field_key, label, value, is_hidden, display_order",
            itemId, manifestId, text(key), text(label), text(value), SqlValue.Integer(if (hidden) 1 else 0), SqlValue.Integer(order++),
        )
        // Only the four types below are written. Credentials of any other type are dropped.
        for (c in item.optJSONArray("credentials").objects()) {
            when (c.optString("type")) {
                "basic-auth" -> {
                    c.optJSONObject("username")?.let { field("login.username", null, it.getString("value"), false) }
                    // The password is stored hidden and the username visible.
                    c.optJSONObject("password")?.let { field("login.password", null, it.getString("value"), true) }
                }
                "custom-fields" -> c.optJSONArray("fields").objects().forEach {
                    // The field key is the text of the field id after b64url, or the label when
                    // the id is empty.
                    val key = it.optString("id").ifEmpty { null }?.let { id -> String(b64url(id)) } ?: it.optString("label")
                    // A field is hidden only when its fieldType is "concealed-string".
                    field(key, it.optString("label").ifEmpty { null }, it.getString("value"), it.optString("fieldType") == "concealed-string")
                }
                "totp" -> db.insert(
                    "totp_codes", "id, item_id, manifest_id, name, secret_key, algorithm, digits, period", id(), itemId, manifestId,
                    text(c.optString("issuer")), text(c.getString("secret")), text(c.optString("algorithm", "sha1").uppercase()),
                    SqlValue.Integer(c.optLong("digits", 6)), SqlValue.Integer(c.optLong("period", 30)),
                )
                "passkey" -> {
                    // The stored public key is the private JWK with its "d" member removed, which
                    // is the private component in a JWK.
                    val privateKey = passkeyPkcs8ToJwk(b64url(c.getString("key")))
                    val publicKey = JSONObject(privateKey).apply { remove("d") }.toString()
                    // An absent user handle is stored as SQL NULL.
                    val userHandle = c.optString("userHandle").ifEmpty { null }?.let { SqlValue.Blob(b64url(it)) } ?: SqlValue.Null
                    db.insert(
                        "passkeys", "id, item_id, manifest_id, rp_id, credential_id, user_handle, public_key, private_key, display_name, created_at, updated_at",
                        id(), itemId, manifestId, text(c.getString("rpId")), SqlValue.Blob(b64url(c.getString("credentialId"))), userHandle, text(publicKey),
                        text(privateKey), text(c.optString("userDisplayName").ifEmpty { c.optString("username") }), SqlValue.Integer(now), SqlValue.Integer(now),
                    )
                }
            }
        }
        // Each URL in the item's scope becomes its own login.url field, added after the credential
        // fields.
        item.optJSONObject("scope")?.optJSONArray("urls")?.let { urls ->
            for (i in 0 until urls.length()) field("login.url", null, urls.getString(i), false)
        }
    }
}
