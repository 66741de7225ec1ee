package uniffi.prirotra_core

/**
 * Whether `callerOrigin` is one of the related `origins` the RP lists in its
 * `/.well-known/webauthn` file.
 */
fun `isRelatedOriginAllowed`(`callerOrigin`: kotlin.String, `origins`: List<kotlin.String>): kotlin.Boolean {
    return FfiConverterBoolean.lift(
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_prirotra_core_fn_func_is_related_origin_allowed(
        FfiConverterString.lower(`callerOrigin`),FfiConverterSequenceString.lower(`origins`),_status)
}
    )
}
