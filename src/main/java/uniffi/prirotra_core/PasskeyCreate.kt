package uniffi.prirotra_core

/**
 * Creates a passkey for `rpId` under `credentialId`: a new key pair for the COSE `algorithm`
 * (ES256, -7), the authenticator data and a "none" attestation object. With `enablePrf`, a PRF
 * secret and the results for `prfInputs`. Unusable arguments throw VaultException.
 */
@Throws(VaultException::class) fun `passkeyCreate`(`credentialId`: kotlin.ByteArray, `rpId`: kotlin.String, `algorithm`: kotlin.Long, `uvPerformed`: kotlin.Boolean, `enablePrf`: kotlin.Boolean, `prfInputs`: PasskeyPrfInputs?): PasskeyCreation {
    return FfiConverterTypePasskeyCreation.lift(
    rustCallWithError(VaultException) { _status ->
    UniffiLib.uniffi_prirotra_core_fn_func_passkey_create(
        FfiConverterByteArray.lower(`credentialId`),FfiConverterString.lower(`rpId`),FfiConverterLong.lower(`algorithm`),FfiConverterBoolean.lower(`uvPerformed`),FfiConverterBoolean.lower(`enablePrf`),FfiConverterOptionalTypePasskeyPrfInputs.lower(`prfInputs`),_status)
}
    )
}
