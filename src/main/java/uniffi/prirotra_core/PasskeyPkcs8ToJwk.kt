package uniffi.prirotra_core

/**
 * The private key JWK (P-256: x, y and d) of a passkey key given as PKCS#8 DER; any other key
 * throws VaultException.
 */
@Throws(VaultException::class) fun `passkeyPkcs8ToJwk`(`pkcs8Der`: kotlin.ByteArray): kotlin.String {
    return FfiConverterString.lift(
    rustCallWithError(VaultException) { _status ->
    UniffiLib.uniffi_prirotra_core_fn_func_passkey_pkcs8_to_jwk(
        FfiConverterByteArray.lower(`pkcs8Der`),_status)
}
    )
}
