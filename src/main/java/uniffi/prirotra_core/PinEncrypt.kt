package uniffi.prirotra_core

/**
 * `secret` encrypted under a key derived from `pin` and `salt`. An empty PIN or a short salt
 * throws VaultException.
 */
@Throws(VaultException::class) fun `pinEncrypt`(`pin`: kotlin.String, `salt`: kotlin.ByteArray, `secret`: kotlin.ByteArray): kotlin.ByteArray {
    return FfiConverterByteArray.lift(
    rustCallWithError(VaultException) { _status ->
    UniffiLib.uniffi_prirotra_core_fn_func_pin_encrypt(
        FfiConverterString.lower(`pin`),FfiConverterByteArray.lower(`salt`),FfiConverterByteArray.lower(`secret`),_status)
}
    )
}
