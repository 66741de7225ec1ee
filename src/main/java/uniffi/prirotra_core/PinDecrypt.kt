package uniffi.prirotra_core

/**
 * The secret that pinEncrypt encrypted with `pin` and `salt`. A wrong PIN throws VaultException.
 */
@Throws(VaultException::class) fun `pinDecrypt`(`pin`: kotlin.String, `salt`: kotlin.ByteArray, `encrypted`: kotlin.ByteArray): kotlin.ByteArray {
    return FfiConverterByteArray.lift(
    rustCallWithError(VaultException) { _status ->
    UniffiLib.uniffi_prirotra_core_fn_func_pin_decrypt(
        FfiConverterString.lower(`pin`),FfiConverterByteArray.lower(`salt`),FfiConverterByteArray.lower(`encrypted`),_status)
}
    )
}
