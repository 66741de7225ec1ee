/*
 * Calls NativeVaultManager's bridge methods as the JS side would, each through a TestPromise, and
 * checks their answers or reject codes against an ApiServer. Before each test a fresh module logs
 * in as alice and opens the vault, so session keys and the personal manifest are ready. The server
 * is closed afterwards. One test round-trips manifest keys, answers a mobile login and decrypts
 * invitation names, with RSA-OAEP done independently here. Another checks rustCall dispatch and
 * its errors, and the third exports, clears, reimports and summarises the vault and takes a
 * pending import token.
 */
package net.prirotra.app.nativevaultmanager

import com.facebook.react.bridge.WritableMap
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.interfaces.RSAPublicKey
import java.security.spec.MGF1ParameterSpec
import java.security.spec.RSAPublicKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import net.prirotra.app.utils.TotpUtility
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.server.ApiServer
import uniffi.prirotra_core.NewPasskey
import uniffi.prirotra_core.passkeyCreate

@RunWith(RobolectricTestRunner::class)
class AccountsSharingExchangeTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = ApiServer()
    /**
     * freshModule clears keys held in memory, so no session from an earlier test carries over.
     */
    private val module = BridgeHost.freshModule()

    private fun b64(s: String) = Base64.getEncoder().encodeToString(s.toByteArray())
    /**
     * BigInteger.toByteArray adds a leading zero byte when the top bit is set, e.g. 257 bytes for
     * a 2048-bit modulus; dropping leading zeros gives the unsigned big-endian bytes a JWK's n and
     * e hold.
     */
    private fun b64url(n: BigInteger) = Base64.getUrlEncoder().withoutPadding().encodeToString(n.toByteArray().dropWhile { it == 0.toByte() }.toByteArray())
    /**
     * SHA-256 is used for both the OAEP digest and MGF1; a given label becomes the OAEP label,
     * otherwise none is set.
     */
    private fun oaep(label: String? = null) = OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, label?.let { PSource.PSpecified(it.toByteArray()) } ?: PSource.PSpecified.DEFAULT)

    @Before
    fun openSession() {
        // Login comes first because openVault needs the session and key hierarchy the login sets
        // up.
        module.logIn(server)
        module.openVault()
    }

    @After
    fun stop() = server.close()

    @Test
    fun sharingMobileLoginAndInvitationThroughTheModule() {
        val chain = resolved<WritableMap> { module.getAccountKeyChain(it) }.toHashMap()
        val jwk = JSONObject(chain["accountPrivateKey"] as String)
        // A public JWK is rebuilt from just n and e of the account's private JWK, as another
        // member would see it.
        val accountPublicKey = JSONObject().put("kty", "RSA").put("n", jwk.getString("n")).put("e", jwk.getString("e")).toString()
        val manifestKey = b64("0123456789abcdef0123456789abcdef")
        val payload = b64(JSONObject().put("manifestKey", manifestKey).put("publicKeyJwk", accountPublicKey).toString())
        // runSharingOperation takes its arguments as Base64 of a JSON object.
        val encrypted = resolved<String> { module.runSharingOperation("encryptManifestKey", payload, it) }
        val decrypt = b64(JSONObject().put("encryptedManifestKey", encrypted).toString())
        assertEquals(manifestKey, resolved { module.runSharingOperation("decryptManifestKey", decrypt, it) })
        assertEquals("UNKNOWN_OPERATION", rejected { module.runSharingOperation("shareVault", payload, it) })
        // A ciphertext that doesn't decrypt is rejected with SHARING_ERROR.
        assertEquals("SHARING_ERROR", rejected { module.runSharingOperation("decryptManifestKey", b64("""{"encryptedManifestKey":"AAAA"}"""), it) })

        // The test owns this key pair, standing for the new device, so it can decrypt what the
        // module sends.
        val device = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val devicePublic = device.public as RSAPublicKey
        val requestId = server.requestMobileLogin(JSONObject().put("kty", "RSA").put("n", b64url(devicePublic.modulus)).put("e", b64url(devicePublic.publicExponent)).toString())
        // The module encrypts its account key to the device key the server holds for this request
        // and posts the answer there.
        ok { module.encryptAccountKeyForMobileLogin(requestId, it) }
        val answer = server.mobileLoginAnswer(requestId)!!
        assertEquals("alice", answer.getString("username"))
        val cipher = Cipher.getInstance("RSA/ECB/OAEPPadding").apply { init(Cipher.DECRYPT_MODE, device.private, oaep()) }
        // The device must recover exactly the account key the key chain reported.
        assertTrue(Base64.getDecoder().decode(chain["accountKey"] as String).contentEquals(cipher.doFinal(Base64.getDecoder().decode(answer.getString("encryptedAccountKey")))))
        assertEquals("MOBILE_LOGIN_NOT_FOUND", rejected { module.encryptAccountKeyForMobileLogin("no-such-request", it) })

        // Signum 1 reads the decoded bytes as a positive number even when the first byte has its
        // top bit set.
        fun member(name: String) = BigInteger(1, Base64.getUrlDecoder().decode(JSONObject(accountPublicKey).getString(name)))
        val accountRsa = KeyFactory.getInstance("RSA").generatePublic(RSAPublicKeySpec(member("n"), member("e")))
        // The label binds the encrypted name to manifest m-1, so the same ciphertext offered for
        // m-2 must fail to decrypt.
        val name = Cipher.getInstance("RSA/ECB/OAEPPadding").apply { init(Cipher.ENCRYPT_MODE, accountRsa, oaep("m-1")) }.doFinal("Family ✓".toByteArray())
        server.invite("m-1", "ab12", Base64.getEncoder().encodeToString(name))
        server.invite("m-2", "ab12", Base64.getEncoder().encodeToString(name))
        assertEquals("Family ✓", resolved { module.decryptManifestInvitationName("m-1", "ab12", it) })
        assertEquals("INVITATION_DECRYPT_ERROR", rejected { module.decryptManifestInvitationName("m-2", "ab12", it) })
        // An invitation that exists for m-1 is not found once the second argument differs.
        assertEquals("INVITATION_NOT_FOUND", rejected { module.decryptManifestInvitationName("m-1", "ffff", it) })
    }

    @Test
    fun rustCallDispatchesToTheCore() {
        val totp = b64("""{"secret":"JBSWY3DPEHPK3PXP","unixSeconds":59,"algorithm":"SHA256","digits":8,"period":30}""")
        // The core's TOTP code must match the Kotlin TotpUtility for the same secret, time,
        // period, digits and algorithm.
        assertEquals(TotpUtility.generateTotpCode("JBSWY3DPEHPK3PXP", 59, 30, 8, "SHA256"), resolved { module.rustCall("generate_totp_code", totp, it) })
        // A host that is a subdomain of the rp id is allowed; an origin absent from the list is
        // not.
        assertEquals(true, resolved { module.rustCall("is_rp_id_allowed_for_host", b64("""{"rpId":"example.com","host":"login.example.com"}"""), it) })
        assertEquals(false, resolved { module.rustCall("is_related_origin_allowed", b64("""{"callerOrigin":"https://a.test","origins":["https://b.test"]}"""), it) })
        assertEquals("UNKNOWN_OPERATION", rejected { module.rustCall("format_disk", totp, it) })
        // A payload that isn't Base64 fails before dispatch; valid Base64 with bad parameters
        // fails inside the core with RUST_CALL_ERROR.
        assertEquals("INVALID_PAYLOAD", rejected { module.rustCall("generate_totp_code", "not base64!", it) })
        assertEquals("RUST_CALL_ERROR", rejected { module.rustCall("generate_totp_code", b64("""{"secret":"JBSW","unixSeconds":1,"digits":99}"""), it) })
    }

    @Test
    fun exportSummaryImportAndPendingImport() {
        val db = module.vaultStore.database()
        val id = "6f1c0d2e-1111-4a4a-9b9b-0123456789ab"
        // The item and its TOTP code are written with raw SQL, giving the export data that doesn't
        // come from the module's own paths.
        db.executeBatch(
            "INSERT INTO items (id, manifest_id, name, created_at, updated_at) VALUES ('$id', 'personal', 'Mail', 1000, 2000);" +
                "INSERT INTO totp_codes (id, item_id, manifest_id, name, secret_key) VALUES ('t1', '$id', 'personal', 'Mail', 'JBSWY3DPEHPK3PXP')",
        )
        // Two login.url values give the item two URLs, and the quote in the password checks that
        // text survives export and import.
        for ((key, value) in listOf("login.username" to "ann", "login.password" to "p\"w", "login.email" to "ann@mail.test", "login.url" to "https://mail.test", "login.url" to "https://m.mail.test")) {
            db.appendFieldValue(id, "personal", key, value)
        }
        // passkeyCreate makes real key material so the imported passkey can be compared with the
        // private key JWK.
        val creation = passkeyCreate(byteArrayOf(9, 8, 7), "site.test", -7, true, false, null)
        db.createItemWithPasskey("personal", "7a2b3c4d-2222-4b4b-8c8c-0123456789ab", "Site", "https://site.test", "bo",
            NewPasskey("p-1", byteArrayOf(9, 8, 7), "site.test", byteArrayOf(1, 2), creation.publicKeyJwk, creation.privateKeyJwk, null, "Bo"), null)
        // A snapshot of every item's fields and TOTP secrets, so the vault after reimport can be
        // compared with the one before.
        fun items() = module.vaultStore.getAllItems().map { listOf(it.name, it.username, it.password, it.email, it.urls, module.vaultStore.database().getTotpCodesForItem("${it.id}", it.manifestId).map { t -> t.secretKey }) }
        val before = items()

        ok { module.setUsername("ann", it) }
        val export = JSONObject(resolved<String> { module.credentialExchangeExport(it) })
        val account = export.getJSONArray("accounts").getJSONObject(0)
        // The export names the app's package as exporter and the username set just above.
        assertEquals(listOf(context.packageName, "ann"), listOf(export.getString("exporterRpId"), account.getString("username")))
        val items = account.getJSONArray("items")
        assertEquals(listOf("Mail", "Site"), List(items.length()) { items.getJSONObject(it).getString("title") })
        val summary = resolved<WritableMap> { module.credentialExchangeExportSummary(it) }.toHashMap()
        // Two items, both logins, one passkey (on Site) and one TOTP code (on Mail).
        assertEquals(mapOf("itemCount" to 2, "loginCount" to 2, "passkeyCount" to 1, "totpCount" to 1), summary)

        // Clearing drops the vault; unlocking again gives an empty one to import into.
        ok { module.clearVault(it) }
        module.unlock()
        assertTrue(items().isEmpty())
        assertEquals(2, resolved { module.credentialExchangeImport(export.toString(), it) })
        // The import rebuilds both items with the same fields, URLs and TOTP secrets.
        assertEquals(before, items())
        val passkey = module.vaultStore.database().getAllPasskeysWithItems().single().passkey
        assertEquals(listOf("site.test", "Bo", creation.privateKeyJwk), listOf(passkey.rpId, passkey.displayName, passkey.privateKey))
        assertTrue(byteArrayOf(9, 8, 7).contentEquals(passkey.credentialId))
        // A passkey credential without its required fields fails the whole import, and the vault
        // still holds only the two items.
        assertEquals("CREDENTIAL_IMPORT_ERROR", rejected { module.credentialExchangeImport("""{"accounts":[{"items":[{"credentials":[{"type":"passkey","key":"AAAA"}]}]}]}""", it) })
        assertEquals(2, items().size)

        assertEquals(false, resolved { module.credentialExchangeHasPendingImport(it) })
        CredentialExchange.receiveImport("import-token-1")
        // receiveImport leaves a token that can be taken once; a second take finds nothing
        // pending.
        assertEquals(true, resolved { module.credentialExchangeHasPendingImport(it) })
        assertEquals("import-token-1", resolved { module.credentialExchangeTakeImportToken(it) })
        assertEquals("NO_PENDING_IMPORT", rejected { module.credentialExchangeTakeImportToken(it) })
    }
}
