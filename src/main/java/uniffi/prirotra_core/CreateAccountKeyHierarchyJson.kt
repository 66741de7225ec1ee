package uniffi.prirotra_core

/**
 * A new account key hierarchy for `unlockKey`, as JSON: `encryptedAccountKey`, `encryptedVek`,
 * `encryptedAccountPrivateKey` (an RSA private key JWK) and `accountPublicKey` (its public JWK).
 */
@Throws(KeyChainException::class) fun `createAccountKeyHierarchyJson`(`unlockKey`: kotlin.ByteArray): kotlin.String {
    return FfiConverterString.lift(
    rustCallWithError(KeyChainException) { _status ->
    UniffiLib.uniffi_prirotra_core_fn_func_create_account_key_hierarchy_json(
        FfiConverterByteArray.lower(`unlockKey`),_status)
}
    )
}
