/*
 * Declares the operations on a SQLite vault database: raw SQL execution and queries, adding,
 * looking up and replacing passkeys, appending field values, reading TOTP codes, recording item
 * use, and export. Every method is marked as throwing VaultException, so callers must handle that
 * error on each call.
 */
package uniffi.prirotra_core

/**
 * Every method surfaces core failures as VaultException.
 */
public interface SqliteMemoryDatabaseInterface {
    
    @Throws(VaultException::class)
    fun addPasskeyToItem(itemId: kotlin.String, manifestId: kotlin.String, passkey: NewPasskey, url: kotlin.String, logo: kotlin.ByteArray?)
    
    @Throws(VaultException::class)
    fun appendFieldValue(itemId: kotlin.String, manifestId: kotlin.String, fieldKey: kotlin.String, value: kotlin.String): kotlin.ULong
    
    @Throws(VaultException::class)
    fun createItemWithPasskey(manifestId: kotlin.String, itemId: kotlin.String, itemName: kotlin.String, url: kotlin.String, userName: kotlin.String?, passkey: NewPasskey, logo: kotlin.ByteArray?)
    
    @Throws(VaultException::class)
    fun credentialExchangeExport(optionsJson: kotlin.String): kotlin.String
    
    /**
     * Takes its statements as one JSON string, unlike executeBatch, which takes SQL text directly.
     */
    @Throws(VaultException::class)
    fun exec(statementsJson: kotlin.String)
    
    /**
     * Parameters are passed as typed SqlValue cells rather than as JSON, as query takes them.
     */
    @Throws(VaultException::class)
    fun execute(sql: kotlin.String, params: List<SqlValue>): kotlin.ULong
    
    @Throws(VaultException::class)
    fun executeBatch(sql: kotlin.String)
    
    @Throws(VaultException::class)
    fun `export`(): kotlin.ByteArray
    
    @Throws(VaultException::class)
    fun getAllActiveItems(): List<VaultItem>
    
    @Throws(VaultException::class)
    fun getAllPasskeysWithItems(): List<VaultPasskeyWithItem>
    
    @Throws(VaultException::class)
    fun getItemsWithoutPasskeyForRpId(rpId: kotlin.String, rpName: kotlin.String?, userName: kotlin.String?): List<PasskeyMergeCandidate>
    
    /**
     * The nullable return type means a lookup can come back empty, so callers must handle null as
     * well as VaultException.
     */
    @Throws(VaultException::class)
    fun getPasskeyByCredentialId(rpId: kotlin.String, credentialId: kotlin.ByteArray): VaultPasskeyWithItem?
    
    @Throws(VaultException::class)
    fun getPasskeyById(passkeyId: kotlin.String): VaultPasskeyWithItem?
    
    @Throws(VaultException::class)
    fun getPasskeyInManifest(passkeyId: kotlin.String, manifestId: kotlin.String): VaultPasskeyWithItem?
    
    @Throws(VaultException::class)
    fun getPasskeysForItem(itemId: kotlin.String, manifestId: kotlin.String): List<VaultPasskey>
    
    /**
     * userName and userHandle are optional in the signature; either may be null.
     */
    @Throws(VaultException::class)
    fun getPasskeysForRpId(rpId: kotlin.String, userName: kotlin.String?, userHandle: kotlin.ByteArray?): List<VaultPasskeyWithItem>
    
    @Throws(VaultException::class)
    fun getTotpCodesForItem(itemId: kotlin.String, manifestId: kotlin.String): List<VaultTotpCode>
    
    /**
     * Parameters arrive as a JSON string and the result is a plain String, whereas queryValues
     * takes typed SqlValue params and returns a SqlResult.
     */
    @Throws(VaultException::class)
    fun query(sql: kotlin.String, paramsJson: kotlin.String): kotlin.String
    
    @Throws(VaultException::class)
    fun queryValues(sql: kotlin.String, params: List<SqlValue>): SqlResult
    
    /**
     * Records a usage action on `itemId` from the device `deviceId`.
     */
    @Throws(VaultException::class)
    fun recordItemUse(itemId: kotlin.String, manifestId: kotlin.String, deviceId: kotlin.String, action: ItemUsageAction): kotlin.Boolean
    
    /**
     * Replaces the passkey `oldPasskeyId` with `passkey`.
     */
    @Throws(VaultException::class)
    fun replacePasskey(oldPasskeyId: kotlin.String, manifestId: kotlin.String, passkey: NewPasskey, url: kotlin.String, logo: kotlin.ByteArray?): kotlin.String
    
    companion object
}
