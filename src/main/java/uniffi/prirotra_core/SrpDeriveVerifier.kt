package uniffi.prirotra_core

/**
 * The SRP verifier `v = g^x` (hex) of the private key `privateKey` (hex), which the server keeps.
 */
@Throws(SrpException::class) fun `srpDeriveVerifier`(`privateKey`: kotlin.String): kotlin.String {
    return FfiConverterString.lift(
    rustCallWithError(SrpException) { _status ->
    UniffiLib.uniffi_prirotra_core_fn_func_srp_derive_verifier(
        FfiConverterString.lower(`privateKey`),_status)
}
    )
}
