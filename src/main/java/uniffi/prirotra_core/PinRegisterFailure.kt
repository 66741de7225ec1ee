package uniffi.prirotra_core

/**
 * The count after one more failed PIN attempt, the attempts left and whether the PIN is now locked.
 */
fun `pinRegisterFailure`(`failedAttempts`: kotlin.UInt): PinFailure {
    return FfiConverterTypePinFailure.lift(
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_prirotra_core_fn_func_pin_register_failure(
        FfiConverterUInt.lower(`failedAttempts`),_status)
}
    )
}
