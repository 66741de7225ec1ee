package net.prirotra.app.nativevaultmanager

import android.content.Context
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import java.util.Base64
import java.util.UUID
import net.prirotra.app.R
import net.prirotra.app.credentialprovider.PasskeyFormFragment
import net.prirotra.app.vaultstore.AppError
import net.prirotra.app.vaultstore.VaultStore
import org.json.JSONArray
import org.json.JSONObject
import uniffi.prirotra_core.SqlValue
import uniffi.prirotra_core.SqliteMemoryDatabase
import uniffi.prirotra_core.passkeyPkcs8ToJwk

/**
 * Credential exchange (FIDO CXF): the vault's export through the core, the import of an export
 * into the vault, and the import that Android handed to the app, kept until JS takes its token.
 */
internal object CredentialExchange {
    @Volatile
    private var pendingImportToken: String? = null

    /** Keeps the import that Android handed to the app (its request token) for JS to take. */
    fun receiveImport(token: String) {
        pendingImportToken = token
    }

    fun hasPendingImport(): Boolean = pendingImportToken != null

    /** The pending import's token, taken once; null when none waits. */
    @Synchronized
    fun takeImportToken(): String? = pendingImportToken.also { pendingImportToken = null }

    /** The CXF header of the vault's items, with this app as the exporter and [username]'s account. */
    fun export(context: Context, store: VaultStore, username: String?): String = store.database().credentialExchangeExport(
        JSONObject().put("exporterRpId", context.packageName)
            .put("exporterDisplayName", context.getString(R.string.app_name)).put("username", username).toString(),
    )

    /** How many items an export holds, and how many logins (username and password), passkeys and TOTP codes. */
    fun summary(exportJson: String): WritableMap {
        val counts = mutableMapOf("basic-auth" to 0, "passkey" to 0, "totp" to 0)
        var items = 0
        forEachItem(JSONObject(exportJson)) { item ->
            items++
            item.optJSONArray("credentials").objects().forEach { c -> counts.computeIfPresent(c.optString("type")) { _, n -> n + 1 } }
        }
        return Arguments.createMap().apply {
            putInt("itemCount", items)
            putInt("loginCount", counts.getValue("basic-auth"))
            putInt("passkeyCount", counts.getValue("passkey"))
            putInt("totpCount", counts.getValue("totp"))
        }
    }

    /**
     * Adds the items of a CXF header to the personal manifest as new items (logins, their URLs and
     * other fields, passkeys, TOTP codes), then stores the vault. All or none: a failing item
     * undoes the import. Returns how many items were added.
     */
    fun import(store: VaultStore, envelopeJson: String): Int {
        val header = JSONObject(envelopeJson)
        val db = store.database()
        val manifestId = store.prefs.getString(PasskeyFormFragment.PERSONAL_MANIFEST_ID, null)
            ?: throw AppError("NO_PERSONAL_MANIFEST", "The vault has no personal manifest")
        var count = 0
        db.executeBatch("SAVEPOINT cxf_import")
        try {
            forEachItem(header) { importItem(db, manifestId, it); count++ }
            db.executeBatch("RELEASE cxf_import")
        } catch (e: Exception) {
            db.executeBatch("ROLLBACK TO cxf_import; RELEASE cxf_import")
            throw e
        }
        store.persistAndMarkDirty()
        return count
    }

    private fun forEachItem(header: JSONObject, block: (JSONObject) -> Unit) =
        header.getJSONArray("accounts").objects().forEach { it.optJSONArray("items").objects().forEach(block) }

    private fun JSONArray?.objects(): List<JSONObject> = this?.let { a -> List(a.length()) { a.getJSONObject(it) } } ?: emptyList()

    private fun text(value: String?): SqlValue = value?.let { SqlValue.Text(it) } ?: SqlValue.Null

    private fun b64url(value: String): ByteArray = Base64.getUrlDecoder().decode(value.trimEnd('='))

    private fun importItem(db: SqliteMemoryDatabase, manifestId: String, item: JSONObject) {
        val itemId = UUID.randomUUID().toString()
        val now = System.currentTimeMillis()
        fun ms(key: String) = SqlValue.Integer(if (item.has(key)) item.getLong(key) * 1000 else now)
        db.execute(
            "INSERT INTO items (id, manifest_id, name, created_at, updated_at) VALUES (?1, ?2, ?3, ?4, ?5)",
            listOf(text(itemId), text(manifestId), text(item.optString("title")), ms("creationAt"), ms("modifiedAt")),
        )
        var order = 0L
        fun field(key: String, label: String?, value: String, hidden: Boolean) = db.execute(
            "INSERT INTO fields (item_id, manifest_id, field_key, label, value, is_hidden, display_order) VALUES (?1, ?2, ?3, ?4, ?5, ?6, ?7)",
            listOf(text(itemId), text(manifestId), text(key), text(label), text(value), SqlValue.Integer(if (hidden) 1 else 0), SqlValue.Integer(order++)),
        )
        for (c in item.optJSONArray("credentials").objects()) {
            when (c.optString("type")) {
                "basic-auth" -> {
                    c.optJSONObject("username")?.let { field("login.username", null, it.getString("value"), false) }
                    c.optJSONObject("password")?.let { field("login.password", null, it.getString("value"), true) }
                }
                "custom-fields" -> c.optJSONArray("fields").objects().forEach {
                    val key = it.optString("id").ifEmpty { null }?.let { id -> String(b64url(id)) } ?: it.optString("label")
                    field(key, it.optString("label").ifEmpty { null }, it.getString("value"), it.optString("fieldType") == "concealed-string")
                }
                "totp" -> db.execute(
                    "INSERT INTO totp_codes (id, item_id, manifest_id, name, secret_key, algorithm, digits, period) VALUES (?1, ?2, ?3, ?4, ?5, ?6, ?7, ?8)",
                    listOf(
                        text(UUID.randomUUID().toString()), text(itemId), text(manifestId), text(c.optString("issuer")),
                        text(c.getString("secret")), text(c.optString("algorithm", "sha1").uppercase()),
                        SqlValue.Integer(c.optLong("digits", 6)), SqlValue.Integer(c.optLong("period", 30)),
                    ),
                )
                "passkey" -> {
                    val privateKey = passkeyPkcs8ToJwk(b64url(c.getString("key")))
                    val publicKey = JSONObject(privateKey).apply { remove("d") }.toString()
                    val userHandle = c.optString("userHandle").ifEmpty { null }?.let { SqlValue.Blob(b64url(it)) } ?: SqlValue.Null
                    db.execute(
                        "INSERT INTO passkeys (id, item_id, manifest_id, rp_id, credential_id, user_handle, public_key, private_key, display_name, created_at, updated_at)" +
                            " VALUES (?1, ?2, ?3, ?4, ?5, ?6, ?7, ?8, ?9, ?10, ?10)",
                        listOf(
                            text(UUID.randomUUID().toString()), text(itemId), text(manifestId), text(c.getString("rpId")),
                            SqlValue.Blob(b64url(c.getString("credentialId"))), userHandle, text(publicKey), text(privateKey),
                            text(c.optString("userDisplayName").ifEmpty { c.optString("username") }), SqlValue.Integer(now),
                        ),
                    )
                }
            }
        }
        item.optJSONObject("scope")?.optJSONArray("urls")?.let { urls ->
            for (i in 0 until urls.length()) field("login.url", null, urls.getString(i), false)
        }
    }
}
