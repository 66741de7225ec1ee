package uniffi.prirotra_core

/**
 * True if the server's proof `serverProof` matches this session, so the server knew the verifier.
 */
@Throws(SrpException::class) fun `srpVerifySession`(`clientPublic`: kotlin.String, `clientProof`: kotlin.String, `sessionKey`: kotlin.String, `serverProof`: kotlin.String): kotlin.Boolean {
    return FfiConverterBoolean.lift(
    rustCallWithError(SrpException) { _status ->
    UniffiLib.uniffi_prirotra_core_fn_func_srp_verify_session(
        FfiConverterString.lower(`clientPublic`),FfiConverterString.lower(`clientProof`),FfiConverterString.lower(`sessionKey`),FfiConverterString.lower(`serverProof`),_status)
}
    )
}
