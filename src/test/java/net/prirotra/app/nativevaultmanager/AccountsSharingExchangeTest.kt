package net.prirotra.app.nativevaultmanager

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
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
import net.prirotra.app.credentialprovider.PasskeyFormFragment
import net.prirotra.app.utils.TotpUtility
import net.prirotra.app.webapi.WebApiService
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
    /** A promise as the JS side holds it. */
    private class Result : Promise {
        var value: Any? = null
        var code: String? = null
        override fun resolve(value: Any?) { this.value = value }
        override fun reject(code: String?, message: String?) { this.code = code ?: "?" }
        override fun reject(code: String?, message: String?, throwable: Throwable?) = reject(code, message)
    }

    private val context = RuntimeEnvironment.getApplication()
    private val server = ApiServer()
    private lateinit var module: NativeVaultManager
    private lateinit var accountKey: ByteArray
    private lateinit var accountPublicKey: String

    private fun call(block: (Promise) -> Unit) = Result().also(block)
    private fun resolved(block: (Promise) -> Unit): Any? = call(block).also { assertEquals(null, it.code) }.value
    private fun rejected(block: (Promise) -> Unit): String? = call(block).code
    private fun b64(s: String) = Base64.getEncoder().encodeToString(s.toByteArray())
    private fun b64url(n: BigInteger) = Base64.getUrlEncoder().withoutPadding().encodeToString(n.toByteArray().dropWhile { it == 0.toByte() }.toByteArray())
    private fun oaep(label: String? = null) = OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, label?.let { PSource.PSpecified(it.toByteArray()) } ?: PSource.PSpecified.DEFAULT)

    @Before
    fun openSession() {
        context.getSharedPreferences(WebApiService.PREFS_NAME, 0).edit().putString(WebApiService.KEY_API_URL, server.apiUrl).commit()
        server.signIn("alice").let { (token, refresh) -> WebApiService(context).setAuthTokens(token, refresh) }
        module = NativeVaultManagerPackage().createNativeModules(ReactApplicationContext(context)).single() as NativeVaultManager
        module.vaultStore.prefs.edit().putString(PasskeyFormFragment.PERSONAL_MANIFEST_ID, "personal").commit()
        val unlockKey = Base64.getUrlEncoder().encodeToString(ByteArray(32) { 3 })
        val keyName = resolved { module.openSessionWithUnlockKey("""{"kty":"oct","k":"$unlockKey"}""", false, it) } as String
        resolved { module.resolveVaultKey(keyName, it) }
        resolved { module.unlockVault(it) }
        val chain = (resolved { module.getAccountKeyChain(it) } as WritableMap).toHashMap()
        accountKey = Base64.getDecoder().decode(chain["accountKey"] as String)
        val jwk = JSONObject(chain["accountPrivateKey"] as String)
        accountPublicKey = JSONObject().put("kty", "RSA").put("n", jwk.getString("n")).put("e", jwk.getString("e")).toString()
    }

    @After
    fun stop() = server.close()

    @Test
    fun sharingMobileLoginAndInvitationThroughTheModule() {
        val manifestKey = b64("0123456789abcdef0123456789abcdef")
        val payload = b64(JSONObject().put("manifestKey", manifestKey).put("publicKeyJwk", accountPublicKey).toString())
        val encrypted = resolved { module.runSharingOperation("encryptManifestKey", payload, it) } as String
        val decrypt = b64(JSONObject().put("encryptedManifestKey", encrypted).toString())
        assertEquals(manifestKey, resolved { module.runSharingOperation("decryptManifestKey", decrypt, it) })
        assertEquals("UNKNOWN_OPERATION", rejected { module.runSharingOperation("shareVault", payload, it) })
        assertEquals("SHARING_ERROR", rejected { module.runSharingOperation("decryptManifestKey", b64("""{"encryptedManifestKey":"AAAA"}"""), it) })

        // A new device asks to log in; the app answers with the account key that only it can open.
        val device = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val devicePublic = device.public as RSAPublicKey
        val requestId = server.requestMobileLogin(JSONObject().put("kty", "RSA").put("n", b64url(devicePublic.modulus)).put("e", b64url(devicePublic.publicExponent)).toString())
        resolved { module.encryptAccountKeyForMobileLogin(requestId, it) }
        val answer = server.mobileLoginAnswer(requestId)!!
        assertEquals("alice", answer.getString("username"))
        val cipher = Cipher.getInstance("RSA/ECB/OAEPPadding").apply { init(Cipher.DECRYPT_MODE, device.private, oaep()) }
        assertTrue(accountKey.contentEquals(cipher.doFinal(Base64.getDecoder().decode(answer.getString("encryptedAccountKey")))))
        assertEquals("MOBILE_LOGIN_NOT_FOUND", rejected { module.encryptAccountKeyForMobileLogin("no-such-request", it) })

        // An invitation's name opens for its manifest only.
        fun member(name: String) = BigInteger(1, Base64.getUrlDecoder().decode(JSONObject(accountPublicKey).getString(name)))
        val accountRsa = KeyFactory.getInstance("RSA").generatePublic(RSAPublicKeySpec(member("n"), member("e")))
        val name = Cipher.getInstance("RSA/ECB/OAEPPadding").apply { init(Cipher.ENCRYPT_MODE, accountRsa, oaep("m-1")) }.doFinal("Family ✓".toByteArray())
        server.invite("m-1", "ab12", Base64.getEncoder().encodeToString(name))
        server.invite("m-2", "ab12", Base64.getEncoder().encodeToString(name))
        assertEquals("Family ✓", resolved { module.decryptManifestInvitationName("m-1", "ab12", it) })
        assertEquals("INVITATION_DECRYPT_ERROR", rejected { module.decryptManifestInvitationName("m-2", "ab12", it) })
        assertEquals("INVITATION_NOT_FOUND", rejected { module.decryptManifestInvitationName("m-1", "ffff", it) })
    }

    @Test
    fun rustCallDispatchesToTheCore() {
        val totp = b64("""{"secret":"JBSWY3DPEHPK3PXP","unixSeconds":59,"algorithm":"SHA256","digits":8,"period":30}""")
        assertEquals(TotpUtility.generateTotpCode("JBSWY3DPEHPK3PXP", 59, 30, 8, "SHA256"), resolved { module.rustCall("generate_totp_code", totp, it) })
        assertEquals(true, resolved { module.rustCall("is_rp_id_allowed_for_host", b64("""{"rpId":"example.com","host":"login.example.com"}"""), it) })
        assertEquals(false, resolved { module.rustCall("is_related_origin_allowed", b64("""{"callerOrigin":"https://a.test","origins":["https://b.test"]}"""), it) })
        assertEquals("UNKNOWN_OPERATION", rejected { module.rustCall("format_disk", totp, it) })
        assertEquals("INVALID_PAYLOAD", rejected { module.rustCall("generate_totp_code", "not base64!", it) })
        assertEquals("RUST_CALL_ERROR", rejected { module.rustCall("generate_totp_code", b64("""{"secret":"JBSW","unixSeconds":1,"digits":99}"""), it) })
    }

    @Test
    fun exportSummaryImportAndPendingImport() {
        val db = module.vaultStore.database()
        db.executeBatch(
            "INSERT INTO items (id, manifest_id, name, created_at, updated_at) VALUES ('6f1c0d2e-1111-4a4a-9b9b-0123456789ab', 'personal', 'Mail', 1000, 2000);" +
                "INSERT INTO totp_codes (id, item_id, manifest_id, name, secret_key) VALUES ('t1', '6f1c0d2e-1111-4a4a-9b9b-0123456789ab', 'personal', 'Mail', 'JBSWY3DPEHPK3PXP')",
        )
        for ((key, value) in listOf("login.username" to "ann", "login.password" to "p\"w", "login.email" to "ann@mail.test", "login.url" to "https://mail.test", "login.url" to "https://m.mail.test")) {
            db.appendFieldValue("6f1c0d2e-1111-4a4a-9b9b-0123456789ab", "personal", key, value)
        }
        val creation = passkeyCreate(byteArrayOf(9, 8, 7), "site.test", -7, true, false, null)
        db.createItemWithPasskey("personal", "7a2b3c4d-2222-4b4b-8c8c-0123456789ab", "Site", "https://site.test", "bo",
            NewPasskey("p-1", byteArrayOf(9, 8, 7), "site.test", byteArrayOf(1, 2), creation.publicKeyJwk, creation.privateKeyJwk, null, "Bo"), null)
        val before = module.vaultStore.getAllItems()

        resolved { module.setUsername("ann", it) }
        val export = JSONObject(resolved { module.credentialExchangeExport(it) } as String)
        val account = export.getJSONArray("accounts").getJSONObject(0)
        assertEquals(listOf(context.packageName, "ann"), listOf(export.getString("exporterRpId"), account.getString("username")))
        val items = account.getJSONArray("items")
        assertEquals(listOf("Mail", "Site"), List(items.length()) { items.getJSONObject(it).getString("title") })
        val summary = (resolved { module.credentialExchangeExportSummary(it) } as WritableMap).toHashMap()
        assertEquals(mapOf("itemCount" to 2, "loginCount" to 2, "passkeyCount" to 1, "totpCount" to 1), summary)

        // Into an empty vault: the same items, with their passkey.
        resolved { module.clearVault(it) }
        resolved { module.resolveVaultKey(VaultKeyStorage.SESSION, it) }
        resolved { module.unlockVault(it) }
        assertTrue(module.vaultStore.getAllItems().isEmpty())
        assertEquals(2, resolved { module.credentialExchangeImport(export.toString(), it) })
        val after = module.vaultStore.getAllItems()
        assertEquals(before.map { listOf(it.name, it.username, it.password, it.email, it.urls, it.totpSecret) },
            after.map { listOf(it.name, it.username, it.password, it.email, it.urls, it.totpSecret) })
        val passkey = module.vaultStore.database().getAllPasskeysWithItems().single()
        assertEquals(listOf("site.test", "Bo", creation.privateKeyJwk), listOf(passkey.passkey.rpId, passkey.passkey.displayName, passkey.passkey.privateKey))
        assertTrue(byteArrayOf(9, 8, 7).contentEquals(passkey.passkey.credentialId))
        assertEquals("CREDENTIAL_IMPORT_ERROR", rejected { module.credentialExchangeImport("""{"accounts":[{"items":[{"credentials":[{"type":"passkey","key":"AAAA"}]}]}]}""", it) })
        assertEquals(2, module.vaultStore.getAllItems().size)

        // Android hands an import over; its token is taken once.
        assertEquals(false, resolved { module.credentialExchangeHasPendingImport(it) })
        CredentialExchange.receiveImport("import-token-1")
        assertEquals(true, resolved { module.credentialExchangeHasPendingImport(it) })
        assertEquals("import-token-1", resolved { module.credentialExchangeTakeImportToken(it) })
        assertEquals("NO_PENDING_IMPORT", rejected { module.credentialExchangeTakeImportToken(it) })
    }
}
