package uniffi.prirotra_core

/**
 * A new random salt for pinEncrypt.
 */
@Throws(VaultException::class) fun `pinGenerateSalt`(): kotlin.ByteArray {
    return FfiConverterByteArray.lift(
    rustCallWithError(VaultException) { _status ->
    UniffiLib.uniffi_prirotra_core_fn_func_pin_generate_salt(
        _status)
}
    )
}
