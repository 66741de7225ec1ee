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

/**
 * The app's one vault: the encrypted vault file in the app's storage and, once unlocked, the
 * core's in-memory database.
 */
class VaultStore internal constructor(internal val context: Context) {
    companion object {
        private const val VAULT_FILE = "vault.db.enc"
        internal const val PREFS_NAME = "prirotra_vault"

        @Volatile
        private var instance: VaultStore? = null

        /** The app's store, created on first use (and anew for another application object). */
        fun getInstance(context: Context): VaultStore = synchronized(this) {
            instance?.takeIf { it.context === context.applicationContext }
                ?: VaultStore(context.applicationContext).also { instance = it }
        }

        /** The store if the app created it already; null otherwise. */
        fun getExistingInstance(): VaultStore? = instance
    }

    internal val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val vaultFile = File(context.filesDir, VAULT_FILE)

    /** The vault key in memory, once resolved. */
    @Volatile
    internal var vaultKey: ByteArray? = null

    @Volatile
    private var database: SqliteMemoryDatabase? = null

    private val syncLock = Any()

    fun isVaultUnlocked(): Boolean = database != null

    fun hasEncryptedDatabase(): Boolean = vaultFile.exists()

    internal fun readEncryptedDatabase(): ByteArray? = vaultFile.takeIf { it.exists() }?.readBytes()

    internal fun writeEncryptedDatabase(blob: ByteArray) {
        vaultFile.writeBytes(blob)
    }

    /**
     * Opens the stored vault with [key]; with no stored vault, a new empty one. A wrong key fails
     * in the core and leaves the vault locked.
     */
    fun unlockVault(key: ByteArray) {
        JnaInitializer.ensureInitialized()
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

    /** The open vault, or an AppError when it is locked. */
    fun database(): SqliteMemoryDatabase =
        database ?: throw AppError("VAULT_LOCKED", "The vault is locked")

    /** Encrypts the open vault with the vault key and stores it. */
    fun storeVault() {
        val key = vaultKey ?: throw AppError("VAULT_LOCKED", "The vault key is not loaded")
        writeEncryptedDatabase(vaultBlobEncrypt(database().export(), key))
    }

    /** Stores the open vault and marks it as having changes the server hasn't seen. */
    fun persistAndMarkDirty() {
        storeVault()
        prefs.edit().putBoolean("isDirty", true).apply()
    }

    /** Every active item of the vault. */
    fun getAllItems(): List<Item> = database().getAllActiveItems().map { vaultItem ->
        fun value(key: String) = vaultItem.fields.firstOrNull { it.fieldKey == key }?.value
        Item(
            id = UUID.fromString(vaultItem.id),
            manifestId = vaultItem.manifestId,
            name = vaultItem.name,
            urls = vaultItem.fields.filter { it.fieldKey == "login.url" }.map { it.value },
            username = value("login.username"),
            password = value("login.password"),
            email = value("login.email"),
            totpSecret = database().getTotpCodesForItem(vaultItem.id, vaultItem.manifestId).firstOrNull()?.secretKey,
        )
    }

    /** Adds [url] to the item's URLs, then stores the vault and marks it dirty. */
    fun appendUrl(id: UUID, manifestId: String, url: String) {
        database().appendFieldValue(id.toString(), manifestId, "login.url", url)
        persistAndMarkDirty()
    }

    /** The vault's server revision and whether it holds changes the server hasn't seen. */
    fun getSyncState(): SyncState =
        SyncState(prefs.getLong("revision", 0), prefs.getBoolean("isDirty", false))

    /** Records that the server holds the local vault as [revision]: no unsent changes remain. */
    fun markVaultClean(revision: Long) {
        prefs.edit().putLong("revision", revision).putBoolean("isDirty", false).apply()
    }

    /**
     * Syncs with the server through the core's VaultSyncSession: takes a newer server vault when
     * the local one has no unsent changes, uploads the local one when it has.
     */
    fun syncVaultWithServer(webApi: WebApiService): VaultSyncResult = runSyncSession(webApi, getSyncState().isDirty)

    /** Uploads the local changes and keeps the new revision. */
    suspend fun mutateVault(webApi: WebApiService): VaultSyncResult =
        withContext(Dispatchers.IO) { runSyncSession(webApi, true) }

    /**
     * Carries out the session's commands (see stubs/core/sync.c): its requests through [webApi],
     * reading and writing the stored vault, until it is done.
     */
    private fun runSyncSession(webApi: WebApiService, dirty: Boolean): VaultSyncResult = synchronized(syncLock) {
        JnaInitializer.ensureInitialized()
        val request = JSONObject()
            .put("revision", getSyncState().revision)
            .put("dirty", dirty)
            .put("minServerVersion", AppInfo.MIN_SERVER_VERSION)
        try {
            VaultSyncSession(request.toString()).use { session ->
                var result: VaultSyncResult? = null
                while (result == null) {
                    val command = JSONObject(session.nextCommand())
                    when (command.getString("type")) {
                        "request" -> {
                            val response = webApi.executeRequest(
                                command.getString("method"),
                                command.getString("path"),
                                session.commandBytes()?.decodeToString(),
                            )
                            val body: Any = runCatching { JSONObject(response.body) }.getOrDefault(response.body)
                            session.resume(JSONObject().put("status", response.statusCode).put("body", body).toString(), null)
                        }
                        "readLocal" -> {
                            if (isVaultUnlocked()) storeVault()
                            val blob = readEncryptedDatabase() ?: throw AppError("VAULT_NOT_FOUND", "There is no stored vault to upload")
                            session.resume("{}", blob)
                        }
                        "writeLocal" -> {
                            val blob = session.commandBytes() ?: ByteArray(0)
                            // The server's vault must open with this key before it replaces the stored one.
                            vaultKey?.let { key ->
                                val opened = SqliteMemoryDatabase.fromBytes(vaultBlobDecrypt(blob, key))
                                if (database != null) {
                                    database?.close()
                                    database = opened
                                } else {
                                    opened.close()
                                }
                            }
                            writeEncryptedDatabase(blob)
                            session.resume("{}", null)
                        }
                        "done" -> {
                            prefs.edit().putLong("revision", command.getLong("revision")).putBoolean("isDirty", false).apply()
                            result = VaultSyncResult(command.getLong("revision"), command.getBoolean("downloaded"), command.getBoolean("uploaded"))
                        }
                        else -> {
                            val code = command.getString("code")
                            throw AppError(code, command.getString("message"), isVersionError = code == "SERVER_VERSION_NOT_SUPPORTED")
                        }
                    }
                }
                result
            }
        } catch (e: VaultException) {
            throw AppError("SYNC_FAILED", e.message ?: "The vault sync failed", cause = e)
        }
    }
}
