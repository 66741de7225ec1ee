package uniffi.prirotra_core

/**
 * The vault's SQLite bytes from a blob that vaultBlobEncrypt made. A wrong key or damaged blob
 * throws VaultException.
 */
@Throws(VaultException::class) fun `vaultBlobDecrypt`(`encryptedBlob`: kotlin.ByteArray, `key`: kotlin.ByteArray): kotlin.ByteArray {
    return FfiConverterByteArray.lift(
    rustCallWithError(VaultException) { _status ->
    UniffiLib.uniffi_prirotra_core_fn_func_vault_blob_decrypt(
        FfiConverterByteArray.lower(`encryptedBlob`),FfiConverterByteArray.lower(`key`),_status)
}
    )
}
