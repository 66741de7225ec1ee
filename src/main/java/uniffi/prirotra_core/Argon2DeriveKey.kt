package uniffi.prirotra_core

/**
 * Derives a 32-byte key from `password` and `salt` with Argon2. `encryptionSettings` is JSON:
 * `type` (Argon2id, Argon2i or Argon2d), `iterations`, `memorySize` (KiB) and `parallelism`;
 * unusable settings throw Argon2Exception.
 */
@Throws(Argon2Exception::class) fun `argon2DeriveKey`(`password`: kotlin.String, `salt`: kotlin.ByteArray, `encryptionSettings`: kotlin.String): kotlin.ByteArray {
    return FfiConverterByteArray.lift(
    rustCallWithError(Argon2Exception) { _status ->
    UniffiLib.uniffi_prirotra_core_fn_func_argon2_derive_key(
        FfiConverterString.lower(`password`),FfiConverterByteArray.lower(`salt`),FfiConverterString.lower(`encryptionSettings`),_status)
}
    )
}
