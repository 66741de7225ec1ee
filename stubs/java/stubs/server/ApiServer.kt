// Stand-in for the app's API server: a JDK HttpServer on 127.0.0.1 with state in memory; signIn(user) hands out tokens.
package stubs.server

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import org.json.JSONObject

class ApiServer : AutoCloseable {
    /** A request as a route sees it; [user] is null without a valid access token. */
    class Call(val headers: Headers, val body: String, val user: String?) {
        fun json(): JSONObject = JSONObject(body.ifEmpty { "{}" })
    }

    class Reply(val status: Int, val body: String) {
        constructor(status: Int, json: JSONObject) : this(status, json.toString())
    }

    private class Vault(var revision: Long = 0, var blob: String? = null)
    private class Login(val user: String, val expiresAtMs: Long)

    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val accessTokens = ConcurrentHashMap<String, Login>()
    private val refreshTokens = ConcurrentHashMap<String, String>()
    private val vaults = ConcurrentHashMap<String, Vault>()
    private val mobileLoginAnswers = ConcurrentHashMap<String, JSONObject>()

    @Volatile var serverVersion = "0.31.0"
    @Volatile var accessTokenLifetimeMs = 15 * 60_000L

    /** The routes by "METHOD path", path after /api/. */
    val routes = ConcurrentHashMap<String, (Call) -> Reply>()

    val apiUrl: String get() = "http://127.0.0.1:${http.address.port}/api"

    val logins = SrpLogin(this)

    init {
        routes["GET v1/Status"] = signedIn { Reply(200, JSONObject().put("serverVersion", serverVersion).put("vaultRevision", vault(it).revision)) }
        routes["GET v1/Vault"] = signedIn { user ->
            val vault = vault(user)
            synchronized(vault) {
                vault.blob?.let { Reply(200, JSONObject().put("revision", vault.revision).put("blob", it)) }
                    ?: Reply(404, JSONObject().put("error", "No vault uploaded yet"))
            }
        }
        routes["POST v1/Vault"] = { call ->
            signedIn(call) { user ->
                val body = call.json()
                val vault = vault(user)
                synchronized(vault) {
                    if (body.optLong("baseRevision", -1) != vault.revision) {
                        Reply(409, JSONObject().put("error", "The vault has a newer revision").put("revision", vault.revision))
                    } else {
                        vault.blob = body.getString("blob")
                        Reply(200, JSONObject().put("revision", ++vault.revision))
                    }
                }
            }
        }
        routes["POST v1/Auth/refresh"] = { call ->
            refreshTokens.remove(call.json().optString("refreshToken"))?.let { user ->
                val (token, refreshToken) = signIn(user)
                Reply(200, JSONObject().put("token", token).put("refreshToken", refreshToken))
            } ?: unauthorized()
        }
        routes["POST v1/Auth/revoke"] = { call ->
            refreshTokens.remove(call.json().optString("refreshToken"))
            bearer(call.headers)?.let { accessTokens.remove(it) }
            Reply(200, "{}")
        }
        http.createContext("/api/", ::handle)
        http.executor = Executors.newCachedThreadPool()
        http.start()
    }

    fun signIn(user: String): Pair<String, String> {
        val token = UUID.randomUUID().toString()
        val refreshToken = UUID.randomUUID().toString()
        accessTokens[token] = Login(user, System.currentTimeMillis() + accessTokenLifetimeMs)
        refreshTokens[refreshToken] = user
        return token to refreshToken
    }

    /** A new device asks to log in with its RSA public key JWK; the app reads it and answers at v1/Auth/mobile-login/<id>. */
    fun requestMobileLogin(publicKeyJwk: String): String {
        val id = UUID.randomUUID().toString()
        routes["GET v1/Auth/mobile-login/$id"] = signedIn { Reply(200, JSONObject().put("publicKey", publicKeyJwk)) }
        routes["POST v1/Auth/mobile-login/$id"] = { call ->
            signedIn(call) { user ->
                mobileLoginAnswers[id] = JSONObject().put("username", user).put("encryptedAccountKey", call.json().getString("encryptedAccountKey"))
                Reply(200, "{}")
            }
        }
        return id
    }

    fun mobileLoginAnswer(id: String): JSONObject? = mobileLoginAnswers[id]

    fun invite(manifestId: String, fingerprintHex: String, encryptedName: String) {
        routes["GET v1/Manifests/$manifestId/invitations/$fingerprintHex"] =
            signedIn { Reply(200, JSONObject().put("manifestId", manifestId).put("encryptedName", encryptedName)) }
    }

    override fun close() = http.stop(0)

    private fun vault(user: String): Vault = vaults.getOrPut(user) { Vault() }

    private fun signedIn(route: (String) -> Reply): (Call) -> Reply = { signedIn(it, route) }

    private fun signedIn(call: Call, route: (String) -> Reply) = call.user?.let(route) ?: unauthorized()

    private fun unauthorized() = Reply(401, JSONObject().put("error", "Not signed in"))

    private fun bearer(headers: Headers): String? = headers.getFirst("Authorization")?.removePrefix("Bearer ")

    private fun handle(exchange: HttpExchange) = exchange.run {
        val user = bearer(requestHeaders)?.let { accessTokens[it] }?.takeIf { it.expiresAtMs > System.currentTimeMillis() }?.user
        val call = Call(requestHeaders, requestBody.readBytes().decodeToString(), user)
        val reply = try {
            routes["$requestMethod ${requestURI.path.removePrefix("/api/")}"]?.invoke(call) ?: Reply(404, JSONObject().put("error", "No such endpoint"))
        } catch (e: Exception) {
            Reply(400, JSONObject().put("error", e.message ?: e.toString()))
        }
        val bytes = reply.body.toByteArray()
        responseHeaders.set("Content-Type", "application/json")
        sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) responseBody.write(bytes)
        close()
    }
}
