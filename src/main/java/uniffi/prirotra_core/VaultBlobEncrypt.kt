package uniffi.prirotra_core

/**
 * Encrypts the vault's SQLite bytes with the 32-byte vault `key` (AES-256-GCM). A key of another
 * length throws VaultException.
 */
@Throws(VaultException::class) fun `vaultBlobEncrypt`(`sqliteBytes`: kotlin.ByteArray, `key`: kotlin.ByteArray): kotlin.ByteArray {
    return FfiConverterByteArray.lift(
    rustCallWithError(VaultException) { _status ->
    UniffiLib.uniffi_prirotra_core_fn_func_vault_blob_encrypt(
        FfiConverterByteArray.lower(`sqliteBytes`),FfiConverterByteArray.lower(`key`),_status)
}
    )
}
