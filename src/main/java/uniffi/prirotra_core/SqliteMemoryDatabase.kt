/*
 * Wraps a native SQLite database object, held through a Long handle, and exposes its vault,
 * passkey, TOTP and raw SQL operations to Kotlin. Every instance method runs its body inside
 * callWithHandle. The body lowers Kotlin arguments with FfiConverter objects, calls the matching
 * UniffiLib function with a cloned handle and a fresh UniffiRustCallStatus, and checks that status
 * so native errors surface as VaultException. Most methods then lift the raw result back to a
 * Kotlin type. A shared atomic counter lets destroy/close and in-flight calls agree on who frees
 * the native object, and the companion's fromBytes builds a live instance from serialised bytes.
 */
package uniffi.prirotra_core

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Handle to an in-memory SQLite database owned by the Rust core.
 */
open class SqliteMemoryDatabase : Disposable, AutoCloseable, SqliteMemoryDatabaseInterface
{

    // Registers the clean action with the cleaner right away, so the native object is freed even
    // if close() is never called once the wrapper becomes unreachable.
    constructor(withHandle: UniffiWithHandle, handle: Long) {
        this.handle = handle
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    /**
     * @suppress
     * This constructor can be used to instantiate a fake object.
     * Any attempt to actually use an object constructed this way will fail as there is no
     * connected Rust object.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(noHandle: NoHandle) {
        // A zero handle marks a fake object: UniffiCleanAction skips freeing it, and
        // uniffiCloneHandle throws InternalException, so every method call on it fails.
        this.handle = 0
        this.cleanable = null
    }

    // Native handle owned by this wrapper; methods never pass it directly but hand the native call
    // a clone obtained from uniffiCloneHandle.
    protected val handle: Long
    // Null only for NoHandle objects, which is why both clean sites use the safe call and then do
    // nothing.
    protected val cleanable: UniffiCleaner.Cleanable?

    private val wasDestroyed: AtomicBoolean = AtomicBoolean(false)
    // Starts at 1 for the owner's reference, and each in-flight call adds one; reaching 0 frees
    // the native object and makes later calls throw. Example: owner plus two running calls gives
    // 3, destroy drops it to 2, and the two calls finishing bring it to 1 then 0, so the last call
    // frees.
    private val callCounter: AtomicLong = AtomicLong(1)

    // Reflects only whether destroy ran; calls already in flight may still be using the native
    // object after this turns true.
    val uniffiIsDestroyed: Boolean
        get() = wasDestroyed.get()

    // The compareAndSet lets only the first call remove the owner's reference, so repeated destroy
    // or close calls cannot drive the counter below the number of running calls. If calls are
    // still running, freeing is left to whichever of them decrements last.
    override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    // Synchronized only serialises close callers; destroy itself relies on the atomics for thread
    // safety.
    @Synchronized
    override fun close() {
        this.destroy()
    }

    // Pins the object by incrementing callCounter, runs block with a cloned handle, and always
    // releases the pin in finally, even when block throws VaultException.
    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            // Reads the current count so the increment can be retried if another thread changes it
            // between this read and the compareAndSet.
            val c = this.callCounter.get()
            // Zero means the native object has been or is being freed; incrementing from zero
            // would let a call use a freed handle.
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            // Refuses to increment at Long.MAX_VALUE, because c + 1 would wrap to a negative count
            // and break the zero check.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the handle being freed concurrently.
        try {
            // The clone is taken after the counter was raised, so the original handle cannot be
            // freed while it is being cloned.
            return block(this.uniffiCloneHandle())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                // If destroy ran while this call was in flight, this call holds the last reference
                // and performs the free.
                cleanable?.clean()
            }
        }
    }

    // Static nested class, so the cleaner action holds no reference to the object itself.
    private class UniffiCleanAction(private val handle: Long) : Runnable {
        /**
         * Invoked either through cleanable.clean() when the counter hits zero or by the cleaner
         * after the wrapper becomes unreachable.
         */
        override fun run() {
            if (handle == 0L) {
                // Fake object created with `NoHandle`, don't try to free.
                return
            }
            val status = UniffiRustCallStatus()
            UniffiLib.uniffi_prirotra_core_fn_free_sqlitememorydatabase(handle, status)
            // Uses the null error handler instead of VaultException.ErrorHandler, so a failed free
            // is not mapped to a VaultException.
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
        }
    }

    // Asks the native side for a new handle to the same object; each method call obtains one
    // through callWithHandle.
    fun uniffiCloneHandle(): Long {
        if (handle == 0L) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object");
        }
        val status = UniffiRustCallStatus()
        val result = UniffiLib.uniffi_prirotra_core_fn_clone_sqlitememorydatabase(handle, status)
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
        return result
    }

    /**
     * Adds a new passkey to an existing item.
     */
    @Throws(VaultException::class)override fun `addPasskeyToItem`(`itemId`: kotlin.String, `manifestId`: kotlin.String, `passkey`: NewPasskey, `url`: kotlin.String, `logo`: kotlin.ByteArray?) =
        callWithHandle {
    // Each call gets its own status object, which the native function fills in and which is
    // checked right after the call returns.
    val status = UniffiRustCallStatus()
    UniffiLib.uniffi_prirotra_core_fn_method_sqlitememorydatabase_add_passkey_to_item(
        it,
        FfiConverterString.lower(`itemId`),
        FfiConverterString.lower(`manifestId`),
        FfiConverterTypeNewPasskey.lower(`passkey`),
        FfiConverterString.lower(`url`),
        FfiConverterOptionalByteArray.lower(`logo`),
        status)
    // Throws VaultException if the status reports an error; otherwise the method returns Unit
    // because nothing is lifted.
    uniffiCheckCallStatus(VaultException.ErrorHandler, status)
}
        


    /**
     * Appends `value` to the field `fieldKey` of the item identified by
     * `itemId` and `manifestId`.
     */
    @Throws(VaultException::class)override fun `appendFieldValue`(`itemId`: kotlin.String, `manifestId`: kotlin.String, `fieldKey`: kotlin.String, `value`: kotlin.String): kotlin.ULong =
        callWithHandle {
    val status = UniffiRustCallStatus()
    val result = UniffiLib.uniffi_prirotra_core_fn_method_sqlitememorydatabase_append_field_value(
        it,
        FfiConverterString.lower(`itemId`),
        FfiConverterString.lower(`manifestId`),
        FfiConverterString.lower(`fieldKey`),
        FfiConverterString.lower(`value`),
        status)
    uniffiCheckCallStatus(VaultException.ErrorHandler, status)
    // Returns the raw native value out of callWithHandle, so the lift below runs after the call
    // counter has been released.
    result
}.let {
        // Converts the raw value into the ULong returned to the caller, which the interface
        // documents as the result of the append.
        FfiConverterULong.lift(it)
    }
        


    /**
     * Creates a new passkey together with its parent item.
     */
    @Throws(VaultException::class)override fun `createItemWithPasskey`(`manifestId`: kotlin.String, `itemId`: kotlin.String, `itemName`: kotlin.String, `url`: kotlin.String, `userName`: kotlin.String?, `passkey`: NewPasskey, `logo`: kotlin.ByteArray?) =
        callWithHandle {
    val status = UniffiRustCallStatus()
    UniffiLib.uniffi_prirotra_core_fn_method_sqlitememorydatabase_create_item_with_passkey(
        it,
        FfiConverterString.lower(`manifestId`),
        FfiConverterString.lower(`itemId`),
        FfiConverterString.lower(`itemName`),
        FfiConverterString.lower(`url`),
        FfiConverterOptionalString.lower(`userName`),
        FfiConverterTypeNewPasskey.lower(`passkey`),
        FfiConverterOptionalByteArray.lower(`logo`),
        status)
    // A failing status throws before callWithHandle returns, so callers only see a normal return
    // when creation succeeded.
    uniffiCheckCallStatus(VaultException.ErrorHandler, status)
}
        


    /**
     * Generates a credential exchange export using the platform options
     * given in `optionsJson`.
     */
    @Throws(VaultException::class)override fun `credentialExchangeExport`(`optionsJson`: kotlin.String): kotlin.String =
        callWithHandle {
    val status = UniffiRustCallStatus()
    val result = UniffiLib.uniffi_prirotra_core_fn_method_sqlitememorydatabase_credential_exchange_export(
        it,
        FfiConverterString.lower(`optionsJson`),
        status)
    uniffiCheckCallStatus(VaultException.ErrorHandler, status)
    // The result stays raw here, and conversion to a Kotlin String happens in the let after the
    // pin is dropped.
    result
}.let {
        FfiConverterString.lift(it)
    }
        


    /**
     * Executes the statements given as a JSON array.
     */
    @Throws(VaultException::class)override fun `exec`(`statementsJson`: kotlin.String) = 
    callWithHandle {
    val status = UniffiRustCallStatus()
    UniffiLib.uniffi_prirotra_core_fn_method_sqlitememorydatabase_exec(
        it,
        FfiConverterString.lower(`statementsJson`),
        status)
    // statementsJson goes across as one string, so JSON parsing and any statement errors come back
    // through this status check.
    uniffiCheckCallStatus(VaultException.ErrorHandler, status)
}
        


    /**
     * Run a single write statement with positional bind.
     */
    @Throws(VaultException::class)override fun `execute`(`sql`: kotlin.String, `params`: List<SqlValue>): kotlin.ULong =
        callWithHandle {
    // Parameters are lowered as a SqlValue sequence rather than JSON text, which is the difference
    // from the query path.
    val status = UniffiRustCallStatus()
    val result = UniffiLib.uniffi_prirotra_core_fn_method_sqlitememorydatabase_execute(
        it,
        FfiConverterString.lower(`sql`),
        FfiConverterSequenceTypeSqlValue.lower(`params`),
        status)
    uniffiCheckCallStatus(VaultException.ErrorHandler, status)
    result
}.let {
        // The lifted ULong is what the native execute returned; callers that need an affected-row
        // count take it from here.
        FfiConverterULong.lift(it)
    }
    


    /**
     * Run a multi-statement SQL script.
     */
    @Throws(VaultException::class)override fun `executeBatch`(`sql`: kotlin.String) = 
    callWithHandle {
    val status = UniffiRustCallStatus()
    UniffiLib.uniffi_prirotra_core_fn_method_sqlitememorydatabase_execute_batch(
        it,
        FfiConverterString.lower(`sql`),
        status)
    // Returns Unit; all statements run in one native call, and a failure anywhere in the script
    // surfaces as a single VaultException.
    uniffiCheckCallStatus(VaultException.ErrorHandler, status)
}
        


    /**
     * Serialises the database to SQLite bytes.
     */
    @Throws(VaultException::class)override fun `export`(): kotlin.ByteArray =
        callWithHandle {
    val status = UniffiRustCallStatus()
    val result = UniffiLib.uniffi_prirotra_core_fn_method_sqlitememorydatabase_export(
        it,
        status)
    uniffiCheckCallStatus(VaultException.ErrorHandler, status)
    result
}.let {
        // Lifts the returned buffer into a Kotlin ByteArray; fromBytes accepts such bytes to open
        // a new instance.
        FfiConverterByteArray.lift(it)
    }
    


    /**
     * Returns all non-deleted items.
     */
    @Throws(VaultException::class)override fun `getAllActiveItems`(): List<VaultItem> =
        callWithHandle {
    val status = UniffiRustCallStatus()
    val result = UniffiLib.uniffi_prirotra_core_fn_method_sqlitememorydatabase_get_all_active_items(
        it,
        status)
    uniffiCheckCallStatus(VaultException.ErrorHandler, status)
    result
}.let {
        // Lifts a native sequence into a List, which may be empty when no items qualify.
        FfiConverterSequenceTypeVaultItem.lift(it)
    }
    


    /**
     * Returns all passkeys together with their parent items.
     */
    @Throws(VaultException::class)override fun `getAllPasskeysWithItems`(): List<VaultPasskeyWithItem> =
        callWithHandle {
    val status = UniffiRustCallStatus()
    val result = UniffiLib.uniffi_prirotra_core_fn_method_sqlitememorydatabase_get_all_passkeys_with_items(
        it,
        status)
    uniffiCheckCallStatus(VaultException.ErrorHandler, status)
    result
}.let {
        // Each VaultPasskeyWithItem pairs a passkey with its parent item, so callers do not need a
        // second lookup.
        FfiConverterSequenceTypeVaultPasskeyWithItem.lift(it)
    }
    


    // Passes rpName and userName through optional-string converters, so either may be null; the
    // native result is lifted into a list of PasskeyMergeCandidate.
    @Throws(VaultException::class)override fun `getItemsWithoutPasskeyForRpId`(`rpId`: kotlin.String, `rpName`: kotlin.String?, `userName`: kotlin.String?): List<PasskeyMergeCandidate> =
        callWithHandle {
    val status = UniffiRustCallStatus()
    val result = UniffiLib.uniffi_prirotra_core_fn_method_sqlitememorydatabase_get_items_without_passkey_for_rp_id(
        it,
        FfiConverterString.lower(`rpId`),
        FfiConverterOptionalString.lower(`rpName`),
        FfiConverterOptionalString.lower(`userName`),
        status)
    uniffiCheckCallStatus(VaultException.ErrorHandler, status)
    result
}.let {
        FfiConverterSequenceTypePasskeyMergeCandidate.lift(it)
    }
    


    /**
     * Looks up a passkey by its credential id within `rpId`, joined with its
     * parent item.
     */
    @Throws(VaultException::class)override fun `getPasskeyByCredentialId`(`rpId`: kotlin.String, `credentialId`: kotlin.ByteArray): VaultPasskeyWithItem? =
        callWithHandle {
    val status = UniffiRustCallStatus()
    val result = UniffiLib.uniffi_prirotra_core_fn_method_sqlitememorydatabase_get_passkey_by_credential_id(
        it,
        FfiConverterString.lower(`rpId`),
        FfiConverterByteArray.lower(`credentialId`),
        status)
    uniffiCheckCallStatus(VaultException.ErrorHandler, status)
    result
}.let {
        // The optional converter yields null when no passkey matches, instead of an exception.
        FfiConverterOptionalTypeVaultPasskeyWithItem.lift(it)
    }
    


    /**
     * Looks up a passkey by its id, joined with its parent item.
     */
    @Throws(VaultException::class)override fun `getPasskeyById`(`passkeyId`: kotlin.String): VaultPasskeyWithItem? =
        callWithHandle {
    val status = UniffiRustCallStatus()
    val result = UniffiLib.uniffi_prirotra_core_fn_method_sqlitememorydatabase_get_passkey_by_id(
        it,
        FfiConverterString.lower(`passkeyId`),
        status)
    uniffiCheckCallStatus(VaultException.ErrorHandler, status)
    result
}.let {
        // As with the credential-id lookup, a missing passkey comes back as null rather than as a
        // VaultException.
        FfiConverterOptionalTypeVaultPasskeyWithItem.lift(it)
    }
    


    /**
     * Looks up a passkey by its id within the given manifest.
     */
    @Throws(VaultException::class)override fun `getPasskeyInManifest`(`passkeyId`: kotlin.String, `manifestId`: kotlin.String): VaultPasskeyWithItem? =
        callWithHandle {
    val status = UniffiRustCallStatus()
    val result = UniffiLib.uniffi_prirotra_core_fn_method_sqlitememorydatabase_get_passkey_in_manifest(
        it,
        FfiConverterString.lower(`passkeyId`),
        FfiConverterString.lower(`manifestId`),
        status)
    uniffiCheckCallStatus(VaultException.ErrorHandler, status)
    result
}.let {
        // The manifestId is lowered with passkeyId, so the lookup is scoped to that manifest; no
        // match gives null.
        FfiConverterOptionalTypeVaultPasskeyWithItem.lift(it)
    }
    


    /**
     * Get passkeys for a specific item.
     */
    @Throws(VaultException::class)override fun `getPasskeysForItem`(`itemId`: kotlin.String, `manifestId`: kotlin.String): List<VaultPasskey> =
        callWithHandle {
    val status = UniffiRustCallStatus()
    val result = UniffiLib.uniffi_prirotra_core_fn_method_sqlitememorydatabase_get_passkeys_for_item(
        it,
        FfiConverterString.lower(`itemId`),
        FfiConverterString.lower(`manifestId`),
        status)
    uniffiCheckCallStatus(VaultException.ErrorHandler, status)
    result
}.let {
        // Returns the lifted list for the item; it can be empty.
        FfiConverterSequenceTypeVaultPasskey.lift(it)
    }
    


    /**
     * Get passkeys for an RP with optional username and `userHandle` filtering.
     */
    @Throws(VaultException::class)override fun `getPasskeysForRpId`(`rpId`: kotlin.String, `userName`: kotlin.String?, `userHandle`: kotlin.ByteArray?): List<VaultPasskeyWithItem> =
        callWithHandle {
    val status = UniffiRustCallStatus()
    val result = UniffiLib.uniffi_prirotra_core_fn_method_sqlitememorydatabase_get_passkeys_for_rp_id(
        it,
        FfiConverterString.lower(`rpId`),
        FfiConverterOptionalString.lower(`userName`),
        FfiConverterOptionalByteArray.lower(`userHandle`),
        status)
    uniffiCheckCallStatus(VaultException.ErrorHandler, status)
    result
}.let {
        // Null userName or userHandle is lowered as an absent optional, so only the rpId narrows
        // the search in that case.
        FfiConverterSequenceTypeVaultPasskeyWithItem.lift(it)
    }
    


    /**
     * Returns all TOTP codes for the item identified by `itemId` in the
     * manifest identified by `manifestId`.
     */
    @Throws(VaultException::class)override fun `getTotpCodesForItem`(`itemId`: kotlin.String, `manifestId`: kotlin.String): List<VaultTotpCode> =
        callWithHandle {
    val status = UniffiRustCallStatus()
    val result = UniffiLib.uniffi_prirotra_core_fn_method_sqlitememorydatabase_get_totp_codes_for_item(
        it,
        FfiConverterString.lower(`itemId`),
        FfiConverterString.lower(`manifestId`),
        status)
    uniffiCheckCallStatus(VaultException.ErrorHandler, status)
    result
}.let {
        // Lifts the native sequence into VaultTotpCode values for the given item and manifest.
        FfiConverterSequenceTypeVaultTotpCode.lift(it)
    }
    


    /**
     * Execute a read query.
     */
    @Throws(VaultException::class)override fun `query`(`sql`: kotlin.String, `paramsJson`: kotlin.String): kotlin.String =
        callWithHandle {
    val status = UniffiRustCallStatus()
    val result = UniffiLib.uniffi_prirotra_core_fn_method_sqlitememorydatabase_query(
        it,
        FfiConverterString.lower(`sql`),
        FfiConverterString.lower(`paramsJson`),
        status)
    uniffiCheckCallStatus(VaultException.ErrorHandler, status)
    result
}.let {
        // Both the bind parameters and the result travel as JSON strings; queryValues is the typed
        // counterpart.
        FfiConverterString.lift(it)
    }
    


    /**
     * Execute a read query with positional bind parameters.
     */
    @Throws(VaultException::class)override fun `queryValues`(`sql`: kotlin.String, `params`: List<SqlValue>): SqlResult =
        callWithHandle {
    val status = UniffiRustCallStatus()
    val result = UniffiLib.uniffi_prirotra_core_fn_method_sqlitememorydatabase_query_values(
        it,
        FfiConverterString.lower(`sql`),
        FfiConverterSequenceTypeSqlValue.lower(`params`),
        status)
    uniffiCheckCallStatus(VaultException.ErrorHandler, status)
    result
}.let {
        // Unlike query, the result is a typed SqlResult lifted from the native buffer, not a JSON
        // string.
        FfiConverterTypeSqlResult.lift(it)
    }
    


    /**
     * Records a use of the given item on the given device.
     */
    @Throws(VaultException::class)override fun `recordItemUse`(`itemId`: kotlin.String, `manifestId`: kotlin.String, `deviceId`: kotlin.String, `action`: ItemUsageAction): kotlin.Boolean =
        callWithHandle {
    val status = UniffiRustCallStatus()
    val result = UniffiLib.uniffi_prirotra_core_fn_method_sqlitememorydatabase_record_item_use(
        it,
        FfiConverterString.lower(`itemId`),
        FfiConverterString.lower(`manifestId`),
        FfiConverterString.lower(`deviceId`),
        FfiConverterTypeItemUsageAction.lower(`action`),
        status)
    uniffiCheckCallStatus(VaultException.ErrorHandler, status)
    result
}.let {
        // Lifts the native boolean result of recording the use.
        FfiConverterBoolean.lift(it)
    }
    


    /**
     * Replaces an existing passkey with a new one.
     */
    @Throws(VaultException::class)override fun `replacePasskey`(`oldPasskeyId`: kotlin.String, `manifestId`: kotlin.String, `passkey`: NewPasskey, `url`: kotlin.String, `logo`: kotlin.ByteArray?): kotlin.String =
        callWithHandle {
    val status = UniffiRustCallStatus()
    val result = UniffiLib.uniffi_prirotra_core_fn_method_sqlitememorydatabase_replace_passkey(
        it,
        FfiConverterString.lower(`oldPasskeyId`),
        FfiConverterString.lower(`manifestId`),
        FfiConverterTypeNewPasskey.lower(`passkey`),
        FfiConverterString.lower(`url`),
        FfiConverterOptionalByteArray.lower(`logo`),
        status)
    uniffiCheckCallStatus(VaultException.ErrorHandler, status)
    result
}.let {
        // Returns the lifted string produced by the native replace call.
        FfiConverterString.lift(it)
    }
    

    
    // Holds the factory that creates a live instance from bytes, not from an existing wrapper.
    companion object {

        /**
         * Opens a database from serialised SQLite bytes.
         */
        @Throws(VaultException::class)
        fun fromBytes(`bytes`: kotlin.ByteArray): SqliteMemoryDatabase {
            // No callWithHandle here, since no wrapper exists yet; the status is checked before
            // any wrapper is built.
            val status = UniffiRustCallStatus()
            val result = UniffiLib.uniffi_prirotra_core_fn_constructor_sqlitememorydatabase_from_bytes(
                FfiConverterByteArray.lower(`bytes`),
                status
            )
            uniffiCheckCallStatus(VaultException.ErrorHandler, status)
            // Reached only when the status check passed, so a failed open throws VaultException
            // and leaves no object to close.
            return FfiConverterTypeSqliteMemoryDatabase.lift(result)
        }
    }
    
}
