package uniffi.prirotra_core

/**
 * The COSE algorithm to create for the `requested` ones (pubKeyCredParams, in order): the first
 * that the core can create, its default for an empty list; none creatable throws VaultException.
 */
@Throws(VaultException::class) fun `passkeyPickAlgorithm`(`requested`: List<kotlin.Long>): kotlin.Long {
    return FfiConverterLong.lift(
    rustCallWithError(VaultException) { _status ->
    UniffiLib.uniffi_prirotra_core_fn_func_passkey_pick_algorithm(
        FfiConverterSequenceLong.lower(`requested`),_status)
}
    )
}
