package uniffi.prirotra_core

/**
 * A new client ephemeral key pair for one SRP login.
 */
fun `srpGenerateEphemeral`(): SrpEphemeral {
    return FfiConverterTypeSrpEphemeral.lift(
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_prirotra_core_fn_func_srp_generate_ephemeral(
        _status)
}
    )
}
