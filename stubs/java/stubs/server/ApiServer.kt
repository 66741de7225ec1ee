// Stand-in for the app's API server (not reachable here): a JDK HttpServer on 127.0.0.1 at an
// ephemeral port, answering the endpoints that the app calls under /api/, with its state in
// memory: each user's vault (revision and encrypted blob) and the logins. Its sign-in is a plain
// stand-in: signIn(user) hands out tokens without checking anything.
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

class ApiServer(
    /** The version that v1/Status reports. */
    @Volatile var serverVersion: String = "0.31.0",
) : AutoCloseable {
    /** A request as a route sees it; [user] is null without a valid access token. */
    class Call(val method: String, val path: String, val headers: Headers, val body: String, val user: String?) {
        fun json(): JSONObject = JSONObject(body.ifEmpty { "{}" })
    }

    /** A route's answer. */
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

    /** How long an access token lasts. */
    @Volatile var accessTokenLifetimeMs = 15 * 60_000L

    /** The routes by "METHOD path" (path after /api/, e.g. "GET v1/Status"). */
    val routes = ConcurrentHashMap<String, (Call) -> Reply>()

    /** What the app's API URL setting is set to. */
    val apiUrl: String get() = "http://127.0.0.1:${http.address.port}/api"

    /** The accounts that log in by SRP (POST v1/Auth/login and v1/Auth/validate). */
    val logins = SrpLogin(this)

    init {
        routes["GET v1/Status"] = signedIn { user ->
            Reply(200, JSONObject().put("serverVersion", serverVersion).put("vaultRevision", vault(user).revision))
        }
        routes["GET v1/Vault"] = signedIn { user ->
            val vault = vault(user)
            synchronized(vault) {
                vault.blob?.let { Reply(200, JSONObject().put("revision", vault.revision).put("blob", it)) }
                    ?: Reply(404, JSONObject().put("error", "No vault uploaded yet"))
            }
        }
        routes["POST v1/Vault"] = { call ->
            call.user?.let { user ->
                val body = call.json()
                val vault = vault(user)
                synchronized(vault) {
                    // An upload must be based on the revision the server holds.
                    if (body.optLong("baseRevision", -1) != vault.revision) {
                        Reply(409, JSONObject().put("error", "The vault has a newer revision").put("revision", vault.revision))
                    } else {
                        vault.blob = body.getString("blob")
                        vault.revision++
                        Reply(200, JSONObject().put("revision", vault.revision))
                    }
                }
            } ?: UNAUTHORIZED
        }
        routes["POST v1/Auth/refresh"] = { call ->
            refreshTokens.remove(call.json().optString("refreshToken"))?.let { user ->
                val (token, refreshToken) = signIn(user)
                Reply(200, JSONObject().put("token", token).put("refreshToken", refreshToken))
            } ?: UNAUTHORIZED
        }
        routes["POST v1/Auth/revoke"] = { call ->
            refreshTokens.remove(call.json().optString("refreshToken"))
            bearer(call.headers)?.let { accessTokens.remove(it) }
            Reply(200, "{}")
        }
        http.createContext("/api/") { exchange -> handle(exchange) }
        http.executor = Executors.newCachedThreadPool()
        http.start()
    }

    /** Signs [user] in: a new access token and refresh token. */
    fun signIn(user: String): Pair<String, String> {
        val token = UUID.randomUUID().toString()
        val refreshToken = UUID.randomUUID().toString()
        accessTokens[token] = Login(user, System.currentTimeMillis() + accessTokenLifetimeMs)
        refreshTokens[refreshToken] = user
        return token to refreshToken
    }

    /**
     * A new device asks to log in with its RSA public key JWK, as its own client would. The app,
     * signed in, reads the key at GET v1/Auth/mobile-login/<id> and answers at POST (same path)
     * with the account key encrypted for it; [mobileLoginAnswer] is what the device then gets.
     */
    fun requestMobileLogin(publicKeyJwk: String): String {
        val id = UUID.randomUUID().toString()
        routes["GET v1/Auth/mobile-login/$id"] = signedIn { Reply(200, JSONObject().put("publicKey", publicKeyJwk)) }
        routes["POST v1/Auth/mobile-login/$id"] = { call ->
            call.user?.let { user ->
                mobileLoginAnswers[id] = JSONObject().put("username", user).put("encryptedAccountKey", call.json().getString("encryptedAccountKey"))
                Reply(200, "{}")
            } ?: UNAUTHORIZED
        }
        return id
    }

    /** The answer to mobile login [id] (username, encryptedAccountKey), null while none came. */
    fun mobileLoginAnswer(id: String): JSONObject? = mobileLoginAnswers[id]

    /** Another account invites this one's key [fingerprintHex] to [manifestId] under an encrypted name. */
    fun invite(manifestId: String, fingerprintHex: String, encryptedName: String) {
        routes["GET v1/Manifests/$manifestId/invitations/$fingerprintHex"] =
            signedIn { Reply(200, JSONObject().put("manifestId", manifestId).put("encryptedName", encryptedName)) }
    }

    override fun close() {
        http.stop(0)
    }

    private fun vault(user: String): Vault = vaults.getOrPut(user) { Vault() }

    private fun signedIn(route: (String) -> Reply): (Call) -> Reply = { call -> call.user?.let(route) ?: UNAUTHORIZED }

    private fun bearer(headers: Headers): String? = headers.getFirst("Authorization")?.removePrefix("Bearer ")

    private fun handle(exchange: HttpExchange) {
        exchange.let {
            val path = it.requestURI.path.removePrefix("/api/")
            val user = bearer(it.requestHeaders)?.let { token -> accessTokens[token] }
                ?.takeIf { login -> login.expiresAtMs > System.currentTimeMillis() }?.user
            val call = Call(it.requestMethod, path, it.requestHeaders, it.requestBody.readBytes().decodeToString(), user)
            val reply = try {
                routes["${call.method} $path"]?.invoke(call) ?: Reply(404, JSONObject().put("error", "No such endpoint"))
            } catch (e: Exception) {
                Reply(400, JSONObject().put("error", e.message ?: e.toString()))
            }
            val bytes = reply.body.toByteArray()
            it.responseHeaders.set("Content-Type", "application/json")
            it.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) it.responseBody.write(bytes)
            it.close()
        }
    }

    private companion object {
        val UNAUTHORIZED get() = Reply(401, JSONObject().put("error", "Not signed in"))
    }
}
