package uniffi.prirotra_core

/**
 * A new random SRP salt (32 bytes) as hex.
 */
fun `srpGenerateSalt`(): kotlin.String {
    return FfiConverterString.lift(
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_prirotra_core_fn_func_srp_generate_salt(
        _status)
}
    )
}
