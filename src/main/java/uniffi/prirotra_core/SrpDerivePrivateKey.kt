package uniffi.prirotra_core

/**
 * The SRP private key `x` (hex) of `identity` for `salt` (hex) and `passwordHash`.
 */
@Throws(SrpException::class) fun `srpDerivePrivateKey`(`salt`: kotlin.String, `identity`: kotlin.String, `passwordHash`: kotlin.String): kotlin.String {
    return FfiConverterString.lift(
    rustCallWithError(SrpException) { _status ->
    UniffiLib.uniffi_prirotra_core_fn_func_srp_derive_private_key(
        FfiConverterString.lower(`salt`),FfiConverterString.lower(`identity`),FfiConverterString.lower(`passwordHash`),_status)
}
    )
}
