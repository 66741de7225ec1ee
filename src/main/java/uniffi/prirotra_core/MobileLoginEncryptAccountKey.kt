package uniffi.prirotra_core

/**
 * The account key encrypted (RSA-OAEP, SHA-256, base64) for the RSA public key `publicKeyJwk` of
 * the device that asks to log in; an unusable key throws VaultException.
 */
@Throws(VaultException::class) fun `mobileLoginEncryptAccountKey`(`accountKey`: kotlin.ByteArray, `publicKeyJwk`: kotlin.String): kotlin.String {
    return FfiConverterString.lift(
    rustCallWithError(VaultException) { _status ->
    UniffiLib.uniffi_prirotra_core_fn_func_mobile_login_encrypt_account_key(
        FfiConverterByteArray.lower(`accountKey`),FfiConverterString.lower(`publicKeyJwk`),_status)
}
    )
}
