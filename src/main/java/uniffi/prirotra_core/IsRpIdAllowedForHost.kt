package uniffi.prirotra_core

/**
 * Whether a WebAuthn RP ID may be used from `host`: the host itself, or a parent domain of it that
 * is not a public suffix.
 */
fun `isRpIdAllowedForHost`(`rpId`: kotlin.String, `host`: kotlin.String): kotlin.Boolean {
    return FfiConverterBoolean.lift(
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_prirotra_core_fn_func_is_rp_id_allowed_for_host(
        FfiConverterString.lower(`rpId`),FfiConverterString.lower(`host`),_status)
}
    )
}
