package uniffi.prirotra_core

/**
 * Opens the account's key chain: the unlock key decrypts the account key, which decrypts the
 * vault-encryption key and, if given, the account private key (each base64 AES-256-GCM). A key
 * that does not open its part throws KeyChainException.
 */
@Throws(KeyChainException::class) fun `openKeyChainWithUnlockKey`(`unlockKey`: kotlin.ByteArray, `encryptedAccountKey`: kotlin.String, `encryptedVek`: kotlin.String, `encryptedAccountPrivateKey`: kotlin.String?): KeyChainKeys {
    return FfiConverterTypeKeyChainKeys.lift(
    rustCallWithError(KeyChainException) { _status ->
    UniffiLib.uniffi_prirotra_core_fn_func_open_key_chain_with_unlock_key(
        FfiConverterByteArray.lower(`unlockKey`),FfiConverterString.lower(`encryptedAccountKey`),FfiConverterString.lower(`encryptedVek`),FfiConverterOptionalString.lower(`encryptedAccountPrivateKey`),_status)
}
    )
}
