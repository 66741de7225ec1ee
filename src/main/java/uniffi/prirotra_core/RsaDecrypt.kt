package uniffi.prirotra_core

/**
 * Decrypts base64 RSA-OAEP (SHA-256) ciphertext with the RSA private key `privateKeyJwk`; a wrong
 * key or damaged ciphertext throws VaultException.
 */
@Throws(VaultException::class) fun `rsaDecrypt`(`base64Ciphertext`: kotlin.String, `privateKeyJwk`: kotlin.String): kotlin.ByteArray {
    return FfiConverterByteArray.lift(
    rustCallWithError(VaultException) { _status ->
    UniffiLib.uniffi_prirotra_core_fn_func_rsa_decrypt(
        FfiConverterString.lower(`base64Ciphertext`),FfiConverterString.lower(`privateKeyJwk`),_status)
}
    )
}
