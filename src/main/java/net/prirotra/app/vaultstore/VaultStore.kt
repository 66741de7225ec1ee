/*
 * Keeps the vault as an encrypted file on disk and, while unlocked, as the core's in-memory SQLite
 * database plus its key. Changes go to the open database, then storeVault encrypts its export over
 * the file and persistAndMarkDirty sets the dirty flag in shared preferences. runSyncSession hands
 * the stored revision and that flag to the core's sync session and carries out its commands: HTTP
 * requests through WebApiService, reading the local file for upload, and writing a downloaded one.
 * A finished session records the new revision and clears the flag.
 */
package net.prirotra.app.vaultstore

import android.content.Context
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.prirotra.app.rustcore.JnaInitializer
import net.prirotra.app.utils.AppInfo
import net.prirotra.app.vaultstore.models.Item
import net.prirotra.app.webapi.WebApiService
import org.json.JSONObject
import uniffi.prirotra_core.SqliteMemoryDatabase
import uniffi.prirotra_core.VaultException
import uniffi.prirotra_core.VaultSyncSession
import uniffi.prirotra_core.vaultBlobDecrypt
import uniffi.prirotra_core.vaultBlobEncrypt

/** The app's one vault: the encrypted vault file and, once unlocked, the core's in-memory database. */
class VaultStore internal constructor(internal val context: Context) {
    companion object {
        @Volatile
        private var instance: VaultStore? = null

        /** The app's store, created on first use (and anew for another application object). */
        fun getInstance(context: Context): VaultStore = synchronized(this) {
            // A cached store is reused only for the same application context; any other one
            // creates a fresh store and caches it in its place.
            instance?.takeIf { it.context === context.applicationContext }
                ?: VaultStore(context.applicationContext).also { instance = it }
        }

        fun getExistingInstance(): VaultStore? = instance
    }

    private val prefs = context.getSharedPreferences("prirotra_vault", Context.MODE_PRIVATE)
    private val vaultFile = File(context.filesDir, "vault.db.enc")

    /**
     * Assigned only after the database has opened, so an unlock whose decryption or opening throws
     * leaves both fields as they were.
     */
    @Volatile
    internal var vaultKey: ByteArray? = null

    @Volatile
    private var database: SqliteMemoryDatabase? = null

    /**
     * Serializes sync sessions, so two never read or write the vault file at once.
     */
    private val syncLock = Any()

    /** The manifest of the user's own items. */
    var personalManifestId: String?
        get() = prefs.getString("personalManifestId", null)
        set(value) = prefs.edit().putString("personalManifestId", value).apply()

    fun requirePersonalManifestId(): String = personalManifestId ?: throw AppError("NO_PERSONAL_MANIFEST", "The vault has no personal manifest")

    fun isVaultUnlocked(): Boolean = database != null

    fun hasEncryptedDatabase(): Boolean = vaultFile.exists()

    private fun readEncryptedDatabase(): ByteArray? = vaultFile.takeIf { it.exists() }?.readBytes()

    /** Opens the stored vault (or a new one) with [key]; a wrong key leaves it locked. */
    fun unlockVault(key: ByteArray) {
        JnaInitializer.ensureInitialized()
        // Without a stored file the core gets zero bytes; with one, decryption must succeed before
        // anything is assigned.
        val sqliteBytes = readEncryptedDatabase()?.let { vaultBlobDecrypt(it, key) } ?: ByteArray(0)
        database = SqliteMemoryDatabase.fromBytes(sqliteBytes)
        vaultKey = key
    }

    /** Drops the open vault and the key from memory; the stored vault stays. */
    fun lockVault() {
        database?.close()
        database = null
        vaultKey = null
    }

    /** Locks, then removes the stored vault and its sync state. */
    fun clearVault() {
        lockVault()
        vaultFile.delete()
        prefs.edit().remove("revision").remove("isDirty").apply()
    }

    fun database(): SqliteMemoryDatabase = database ?: throw AppError("VAULT_LOCKED", "The vault is locked")

    fun storeVault() {
        val key = vaultKey ?: throw AppError("VAULT_LOCKED", "The vault key is not loaded")
        vaultFile.writeBytes(vaultBlobEncrypt(database().export(), key))
    }

    fun persistAndMarkDirty() {
        // Writes first, so the dirty flag is only set once the encrypted file is on disk.
        storeVault()
        prefs.edit().putBoolean("isDirty", true).apply()
    }

    /**
     * Every login.url field becomes a URL; username, password and email take the first field with
     * that key. UUID.fromString throws on an id that isn't a UUID.
     */
    fun getAllItems(): List<Item> = database().getAllActiveItems().map { v ->
        fun value(key: String) = v.fields.firstOrNull { it.fieldKey == key }?.value
        Item(
            UUID.fromString(v.id), v.manifestId, v.name, v.fields.filter { it.fieldKey == "login.url" }.map { it.value },
            value("login.username"), value("login.password"), value("login.email"),
        )
    }

    fun appendUrl(id: UUID, manifestId: String, url: String) {
        database().appendFieldValue(id.toString(), manifestId, "login.url", url)
        persistAndMarkDirty()
    }

    /**
     * Missing keys read as revision 0 and not dirty, as after clearVault.
     */
    fun getSyncState(): SyncState = SyncState(prefs.getLong("revision", 0), prefs.getBoolean("isDirty", false))

    fun markVaultClean(revision: Long) = prefs.edit().putLong("revision", revision).putBoolean("isDirty", false).apply()

    /** Takes a newer server vault when there are no unsent changes, else uploads the local one. */
    fun syncVaultWithServer(webApi: WebApiService): VaultSyncResult = runSyncSession(webApi, getSyncState().isDirty)

    /**
     * Always reports local changes and runs on the IO dispatcher, unlike syncVaultWithServer,
     * which uses the stored flag on the caller's thread.
     */
    suspend fun mutateVault(webApi: WebApiService): VaultSyncResult = withContext(Dispatchers.IO) { runSyncSession(webApi, true) }

    /** Carries out the core's VaultSyncSession commands (requests, reading and writing the stored vault) until done. */
    private fun runSyncSession(webApi: WebApiService, dirty: Boolean): VaultSyncResult = synchronized(syncLock) {
        JnaInitializer.ensureInitialized()
        val request = JSONObject().put("revision", getSyncState().revision).put("dirty", dirty).put("minServerVersion", AppInfo.MIN_SERVER_VERSION)
        try {
            VaultSyncSession(request.toString()).use { session ->
                var result: VaultSyncResult? = null
                while (result == null) {
                    val command = JSONObject(session.nextCommand())
                    when (command.getString("type")) {
                        "request" -> {
                            val response = webApi.executeRequest(command.getString("method"), command.getString("path"), session.commandBytes()?.decodeToString())
                            // A body that isn't a JSON object, such as "[]" or empty text, goes
                            // back as a plain string.
                            val body: Any = runCatching { JSONObject(response.body) }.getOrDefault(response.body)
                            session.resume(JSONObject().put("status", response.statusCode).put("body", body).toString(), null)
                        }
                        "readLocal" -> {
                            // Exporting the open database first makes the upload include changes
                            // not yet written to the file.
                            if (isVaultUnlocked()) storeVault()
                            val blob = readEncryptedDatabase() ?: throw AppError("VAULT_NOT_FOUND", "There is no stored vault to upload")
                            session.resume("{}", blob)
                        }
                        "writeLocal" -> {
                            val blob = session.commandBytes() ?: ByteArray(0)
                            // The server's vault must open with this key before it replaces the stored one.
                            vaultKey?.let { key ->
                                val opened = SqliteMemoryDatabase.fromBytes(vaultBlobDecrypt(blob, key))
                                // The also block closes the old database before the new one is
                                // assigned; when locked, the test copy is closed and only the file
                                // changes. Without a key the blob is written unchecked.
                                if (database == null) opened.close() else database = opened.also { database?.close() }
                            }
                            vaultFile.writeBytes(blob)
                            session.resume("{}", null)
                        }
                        "done" -> {
                            // Only the done command clears the dirty flag, so a session that
                            // throws leaves local changes marked for the next sync.
                            markVaultClean(command.getLong("revision"))
                            result = VaultSyncResult(command.getLong("revision"), command.getBoolean("downloaded"), command.getBoolean("uploaded"))
                        }
                        else -> {
                            val code = command.getString("code")
                            // Any other type is read as an error carrying a code and a message.
                            throw AppError(code, command.getString("message"), isVersionError = code == "SERVER_VERSION_NOT_SUPPORTED")
                        }
                    }
                }
                result
            }
        } catch (e: VaultException) {
            // Only the core's errors are wrapped; AppErrors from the commands, such as
            // NETWORK_ERROR, pass through unchanged.
            throw AppError("SYNC_FAILED", e.message ?: "The vault sync failed", cause = e)
        }
    }
}
