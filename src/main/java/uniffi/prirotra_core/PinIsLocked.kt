package uniffi.prirotra_core

/**
 * Whether `failedAttempts` failed PIN attempts lock the PIN.
 */
fun `pinIsLocked`(`failedAttempts`: kotlin.UInt): kotlin.Boolean {
    return FfiConverterBoolean.lift(
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_prirotra_core_fn_func_pin_is_locked(
        FfiConverterUInt.lower(`failedAttempts`),_status)
}
    )
}
