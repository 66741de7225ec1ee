package uniffi.prirotra_core

/**
 * The client's side of the SRP session: its proof and the shared key, from its secret ephemeral,
 * the server's public ephemeral and the account's salt, identity and private key (all hex but
 * `identity`). An invalid server ephemeral throws SrpException.
 */
@Throws(SrpException::class) fun `srpDeriveSession`(`clientSecret`: kotlin.String, `serverPublic`: kotlin.String, `salt`: kotlin.String, `identity`: kotlin.String, `privateKey`: kotlin.String): SrpSession {
    return FfiConverterTypeSrpSession.lift(
    rustCallWithError(SrpException) { _status ->
    UniffiLib.uniffi_prirotra_core_fn_func_srp_derive_session(
        FfiConverterString.lower(`clientSecret`),FfiConverterString.lower(`serverPublic`),FfiConverterString.lower(`salt`),FfiConverterString.lower(`identity`),FfiConverterString.lower(`privateKey`),_status)
}
    )
}
