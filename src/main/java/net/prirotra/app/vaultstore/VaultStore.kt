package net.prirotra.app.vaultstore

import android.content.Context
import java.io.File
import java.util.UUID
import net.prirotra.app.rustcore.JnaInitializer
import net.prirotra.app.vaultstore.models.Item
import net.prirotra.app.webapi.WebApiService
import uniffi.prirotra_core.SqliteMemoryDatabase
import uniffi.prirotra_core.vaultBlobDecrypt
import uniffi.prirotra_core.vaultBlobEncrypt

/**
 * The app's one vault: the encrypted vault file in the app's storage and, once unlocked, the
 * core's in-memory database.
 */
class VaultStore private constructor(internal val context: Context) {
    companion object {
        private const val VAULT_FILE = "vault.db.enc"
        internal const val PREFS_NAME = "prirotra_vault"

        @Volatile
        private var instance: VaultStore? = null

        /** The app's store, created on first use. */
        fun getInstance(context: Context): VaultStore = instance ?: synchronized(this) {
            instance ?: VaultStore(context.applicationContext).also { instance = it }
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

    // SKELETON (issue 4 fills these): the sync with the server through the core's VaultSyncSession.
    fun syncVaultWithServer(webApi: WebApiService): VaultSyncResult = TODO("issue 4")

    suspend fun mutateVault(webApi: WebApiService): VaultSyncResult = TODO("issue 4")
}
