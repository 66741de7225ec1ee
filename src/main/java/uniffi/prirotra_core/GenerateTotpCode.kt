package uniffi.prirotra_core

/**
 * The TOTP code (RFC 6238) for the base32 `secret` at `unixSeconds`. `algorithm` is SHA1, SHA256
 * or SHA512; an unusable secret, algorithm, digit count or period throws VaultException.
 */
@Throws(VaultException::class) fun `generateTotpCode`(`secret`: kotlin.String, `unixSeconds`: kotlin.Long, `algorithm`: kotlin.String, `digits`: kotlin.UInt, `period`: kotlin.UInt): kotlin.String {
    return FfiConverterString.lift(
    rustCallWithError(VaultException) { _status ->
    UniffiLib.uniffi_prirotra_core_fn_func_generate_totp_code(
        FfiConverterString.lower(`secret`),FfiConverterLong.lower(`unixSeconds`),FfiConverterString.lower(`algorithm`),FfiConverterUInt.lower(`digits`),FfiConverterUInt.lower(`period`),_status)
}
    )
}
