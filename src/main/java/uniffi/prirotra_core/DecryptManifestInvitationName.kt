package uniffi.prirotra_core

/**
 * The name of the invitation to the manifest `manifestId`, decrypted with the invitee's RSA private
 * key `privateKeyJwk`; a name encrypted for another manifest or key throws VaultException.
 */
@Throws(VaultException::class) fun `decryptManifestInvitationName`(`encryptedName`: kotlin.String, `manifestId`: kotlin.String, `privateKeyJwk`: kotlin.String): kotlin.String {
    return FfiConverterString.lift(
    rustCallWithError(VaultException) { _status ->
    UniffiLib.uniffi_prirotra_core_fn_func_decrypt_manifest_invitation_name(
        FfiConverterString.lower(`encryptedName`),FfiConverterString.lower(`manifestId`),FfiConverterString.lower(`privateKeyJwk`),_status)
}
    )
}
