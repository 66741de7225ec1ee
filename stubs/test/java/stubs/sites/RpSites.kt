// Stand-in for the relying parties' web sites: a local HTTPS server for OriginVerifier's https://<rpId>/.well-known/ URLs.
package stubs.sites

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.math.BigInteger
import java.net.InetSocketAddress
import java.net.Socket
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.Principal
import java.security.PrivateKey
import java.security.PublicKey
import java.security.cert.X509Certificate
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.ExtendedSSLSession
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManager
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509ExtendedKeyManager
import javax.security.auth.x500.X500Principal
import net.prirotra.app.credentialprovider.certHex
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.x509.X509V3CertificateGenerator

/**
 * Relying-party sites on 127.0.0.1:443 for the code's `https://<rpId>/...` URLs: hosts resolve
 * through the JVM's hosts file (`-Djdk.net.hosts.file`), each with its own certificate (by SNI)
 * from a CA that HttpsURLConnection trusts.
 */
object RpSites {
    private class Page(val status: Int, val body: String, val contentType: String)

    private val pages = ConcurrentHashMap<String, Page>()
    private val hosts = linkedSetOf<String>()
    private val rsa = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }
    private val caKeys = rsa.generateKeyPair()
    private val caCert = certificate("RP test CA", caKeys.public, null)
    private val leafKeys = rsa.generateKeyPair()

    private val server: HttpsServer by lazy {
        val keys = object : X509ExtendedKeyManager() {
            override fun chooseEngineServerAlias(keyType: String, issuers: Array<Principal>?, engine: SSLEngine) =
                ((engine.handshakeSession as ExtendedSSLSession).requestedServerNames
                    .firstOrNull() as? SNIHostName)?.asciiName?.takeIf { keyType == "RSA" }
            override fun getCertificateChain(alias: String) =
                arrayOf(certificate(alias, leafKeys.public, alias), caCert)
            override fun getPrivateKey(alias: String): PrivateKey = leafKeys.private
            override fun chooseServerAlias(keyType: String, issuers: Array<Principal>?, socket: Socket?) = null
            override fun getServerAliases(keyType: String, issuers: Array<Principal>?) = null
            override fun getClientAliases(keyType: String, issuers: Array<Principal>?) = null
            override fun chooseClientAlias(keyType: Array<String>, issuers: Array<Principal>?, socket: Socket?) = null
        }
        val trust = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            load(null)
            setCertificateEntry("ca", caCert)
        }
        val trustManagers = TrustManagerFactory.getInstance("PKIX", "SunJSSE").apply { init(trust) }.trustManagers
        // Unlike a real site, starting the server swaps the JVM-wide default HTTPS socket factory,
        // so every later HttpsURLConnection trusts only this test CA.
        HttpsURLConnection.setDefaultSSLSocketFactory(
            SSLContext.getInstance("TLS", "SunJSSE").apply { init(null, trustManagers, null) }.socketFactory)
        HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(
                SSLContext.getInstance("TLS", "SunJSSE").apply { init(arrayOf<KeyManager>(keys), null, null) })
            createContext("/") { exchange ->
                val page = pages[exchange.requestHeaders.getFirst("Host").substringBefore(':') + exchange.requestURI.path]
                    ?: Page(404, "", "text/plain")
                val body = page.body.toByteArray()
                exchange.responseHeaders.add("Content-Type", page.contentType)
                exchange.sendResponseHeaders(page.status, if (body.isEmpty()) -1 else body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
    }

    /** Serves [body] at `https://[host][path]` until [clear]; other paths answer 404. */
    @Synchronized
    fun serve(host: String, path: String, body: String, status: Int = 200, contentType: String = "application/json") {
        server
        if (hosts.add(host)) {
            File(checkNotNull(System.getProperty("jdk.net.hosts.file")) { "run with -Djdk.net.hosts.file" }).writeText(
                "127.0.0.1 localhost\n" + hosts.joinToString("") { "127.0.0.1 $it\n" })
        }
        pages["$host$path"] = Page(status, body, contentType)
    }

    /** Serves [rp]'s assetlinks.json: the site itself and [pkg] signed by one of [certs], both under [relation]. */
    fun linkApp(rp: String, pkg: String, vararg certs: String, relation: String = "delegate_permission/common.get_login_creds") {
        val fingerprints = certs.joinToString(",") { "\"" + certHex(it).chunked(2).joinToString(":") + "\"" }
        serve(rp, "/.well-known/assetlinks.json", """[{"relation":["$relation"],"target":{"namespace":"web","site":"https://$rp"}},
            {"relation":["$relation"],"target":{"namespace":"android_app","package_name":"$pkg","sha256_cert_fingerprints":[$fingerprints]}}]""")
    }

    fun clear() = pages.clear()

    @Suppress("DEPRECATION")
    private fun certificate(name: String, key: PublicKey, dnsName: String?): X509Certificate =
        X509V3CertificateGenerator().run {
            setSerialNumber(BigInteger.valueOf(System.nanoTime()))
            setIssuerDN(X500Principal("CN=RP test CA"))
            setSubjectDN(X500Principal("CN=$name"))
            setNotBefore(Date(System.currentTimeMillis() - 86_400_000))
            setNotAfter(Date(System.currentTimeMillis() + 86_400_000))
            setPublicKey(key)
            setSignatureAlgorithm("SHA256withRSA")
            if (dnsName == null) {
                addExtension(Extension.basicConstraints, true, BasicConstraints(true))
            } else {
                addExtension(Extension.subjectAlternativeName, false, GeneralNames(GeneralName(GeneralName.dNSName, dnsName)))
            }
            generate(caKeys.private)
        }
}
