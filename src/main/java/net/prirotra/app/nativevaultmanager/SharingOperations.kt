/*
 * Carries out the bridge's account and sharing work by combining server requests through
 * WebApiService with core crypto calls. A json helper checks the status of each request and turns
 * non-2xx answers into an AppError with a code the caller picks. Base64 JSON payloads become
 * JSONObject arguments, which rustCall and runSharingOperation then route by operation name.
 * Sharing keys are encrypted here with platform RSA-OAEP and decrypted by the core. The private
 * key is passed as a function, so it is read only by the decrypt case.
 */
package net.prirotra.app.nativevaultmanager

import java.math.BigInteger
import java.security.KeyFactory
import java.security.spec.MGF1ParameterSpec
import java.security.spec.RSAPublicKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import net.prirotra.app.utils.TotpUtility
import net.prirotra.app.vaultstore.AppError
import net.prirotra.app.webapi.WebApiService
import org.json.JSONObject
import uniffi.prirotra_core.decryptManifestInvitationName
import uniffi.prirotra_core.isRelatedOriginAllowed
import uniffi.prirotra_core.isRpIdAllowedForHost
import uniffi.prirotra_core.mobileLoginEncryptAccountKey
import uniffi.prirotra_core.rsaDecrypt

/** The account and sharing calls of the bridge; an unknown operation is an AppError UNKNOWN_OPERATION. */
internal object SharingOperations {
    /** Answers mobile login [requestId] with the account key encrypted for the asking device; returns what was sent. */
    fun answerMobileLogin(webApi: WebApiService, requestId: String, accountKey: ByteArray): String {
        val path = "v1/Auth/mobile-login/$requestId"
        // The public key is read with get().toString(), so it works whether the server sends it as
        // a JSON object or as a string; any non-2xx answer here is reported as
        // MOBILE_LOGIN_NOT_FOUND.
        val encrypted = mobileLoginEncryptAccountKey(accountKey, webApi.executeRequest("GET", path).json("MOBILE_LOGIN_NOT_FOUND").get("publicKey").toString())
        // Only the status of the POST is checked and its body is dropped; a non-2xx answer throws
        // MOBILE_LOGIN_FAILED after the key was already encrypted.
        webApi.executeRequest("POST", path, JSONObject().put("encryptedAccountKey", encrypted).toString()).json("MOBILE_LOGIN_FAILED")
        return encrypted
    }

    /**
     * Fetches the invitation by manifest and fingerprint and has the core open its encrypted name
     * with the account's private key; a missing encryptedName throws a JSONException, not an
     * AppError.
     */
    fun invitationName(webApi: WebApiService, manifestId: String, fingerprintHex: String, privateKeyJwk: String): String {
        val invitation = webApi.executeRequest("GET", "v1/Manifests/$manifestId/invitations/$fingerprintHex").json("INVITATION_NOT_FOUND")
        return decryptManifestInvitationName(invitation.getString("encryptedName"), manifestId, privateKeyJwk)
    }

    /**
     * A 204 with an empty body parses as an empty object. A 404 throws an AppError with the given
     * code and a message carrying the status and the body.
     */
    private fun WebApiService.Response.json(code: String): JSONObject =
        if (statusCode in 200..299) JSONObject(body.ifEmpty { "{}" }) else throw AppError(code, "The server answered $statusCode: $body")

    fun payload(payloadBase64: String): JSONObject = try {
        // Uses the basic base64 alphabet, not the URL one. An illegal character, bad UTF-8 or a
        // non-object JSON all end up in the catch below.
        JSONObject(String(Base64.getDecoder().decode(payloadBase64), Charsets.UTF_8))
    } catch (e: Exception) {
        // The original exception is kept as the cause.
        throw AppError("INVALID_PAYLOAD", "The payload is not base64 encoded JSON", cause = e)
    }

    /**
     * For TOTP, a missing period, digits or algorithm falls back to 30, 6 and SHA1. The result is
     * whatever the core or utility returns, typed as Any.
     */
    fun rustCall(operationType: String, args: JSONObject): Any = when (operationType) {
        "generate_totp_code" -> TotpUtility.generateTotpCode(
            args.getString("secret"), args.getLong("unixSeconds"), args.optInt("period", 30), args.optInt("digits", 6), args.optString("algorithm", "SHA1"),
        )
        "is_rp_id_allowed_for_host" -> isRpIdAllowedForHost(args.getString("rpId"), args.getString("host"))
        "is_related_origin_allowed" -> args.getJSONArray("origins").let { origins ->
            isRelatedOriginAllowed(args.getString("callerOrigin"), List(origins.length()) { origins.getString(it) })
        }
        else -> throw AppError("UNKNOWN_OPERATION", "Unknown core operation: $operationType")
    }

    /** A manifest key (base64) encrypted for a recipient's RSA public key JWK, or decrypted with the account's [privateKeyJwk]. */
    fun runSharingOperation(operationType: String, args: JSONObject, privateKeyJwk: () -> String): String =
        when (operationType) {
            "encryptManifestKey" -> encryptForPublicKey(Base64.getDecoder().decode(args.getString("manifestKey")), args.get("publicKeyJwk").toString())
            "decryptManifestKey" -> b64(rsaDecrypt(args.getString("encryptedManifestKey"), privateKeyJwk()))
            else -> throw AppError("UNKNOWN_OPERATION", "Unknown sharing operation: $operationType")
        }

    /** RSA-OAEP SHA-256 (MGF1 SHA-256), base64, as the core's rsa_decrypt opens it; the core has no such encrypt. */
    private fun encryptForPublicKey(data: ByteArray, publicKeyJwk: String): String {
        val jwk = JSONObject(publicKeyJwk)
        // JWK members are base64url big-endian integers. Signum 1 keeps a leading byte such as
        // 0x80 from being read as a negative number.
        fun member(name: String) = BigInteger(1, b64url(jwk.getString(name)))
        val key = KeyFactory.getInstance("RSA").generatePublic(RSAPublicKeySpec(member("n"), member("e")))
        val cipher = Cipher.getInstance("RSA/ECB/OAEPPadding")
        // Both the OAEP digest and the MGF1 digest are set to SHA-256, so the result matches the
        // decryption no matter what the provider's defaults for this transformation are.
        cipher.init(Cipher.ENCRYPT_MODE, key, OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT))
        // doFinal throws if the data is too long for the key. With a 2048-bit key the limit is 256
        // − 2·32 − 2 = 190 bytes.
        return b64(cipher.doFinal(data))
    }
}
