// Stand-in for the API server's SRP-6a sign-in (RFC 5054 2048-bit group, SHA-256, as stubs/core/srp.c).
package stubs.server

import java.math.BigInteger
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject
import stubs.server.ApiServer.Call
import stubs.server.ApiServer.Reply

class SrpLogin(private val server: ApiServer) {
    private class Account(val salt: String, val verifier: BigInteger, val data: JSONObject)
    private class Challenge(val b: BigInteger, val serverPublic: BigInteger)

    private val accounts = ConcurrentHashMap<String, Account>()
    private val challenges = ConcurrentHashMap<String, Challenge>()
    private val random = SecureRandom()

    init {
        server.routes["POST v1/Auth/login"] = ::login
        server.routes["POST v1/Auth/validate"] = ::validate
    }

    /** An account: salt and verifier (hex), and what a login hands back. */
    fun register(username: String, salt: String, verifier: String, data: JSONObject = JSONObject()) {
        accounts[username] = Account(salt, BigInteger(verifier, 16), data)
    }

    private fun login(call: Call): Reply {
        val username = call.json().getString("username")
        val account = accounts[username] ?: return Reply(404, JSONObject().put("error", "No such user"))
        val b = BigInteger(256, random).setBit(255)
        val serverPublic = k.multiply(account.verifier).add(G.modPow(b, N)).mod(N)
        challenges[username] = Challenge(b, serverPublic)
        return Reply(200, JSONObject().put("salt", account.salt).put("serverEphemeral", serverPublic.toString(16)))
    }

    private fun validate(call: Call): Reply {
        val body = call.json()
        val username = body.getString("username")
        val account = accounts[username]
        val challenge = challenges.remove(username)
        val clientPublic = BigInteger(body.getString("clientPublicEphemeral"), 16)
        if (account == null || challenge == null || clientPublic.mod(N).signum() == 0) {
            return Reply(400, JSONObject().put("error", "No login in progress"))
        }
        val u = BigInteger(1, sha256(pad(clientPublic), pad(challenge.serverPublic)))
        val secret = clientPublic.multiply(account.verifier.modPow(u, N)).modPow(challenge.b, N)
        val key = sha256(pad(secret))
        val (hN, hg) = sha256(pad(N)) to sha256(pad(G))
        val expected = sha256(
            ByteArray(32) { (hN[it].toInt() xor hg[it].toInt()).toByte() }, sha256(username.toByteArray()),
            unhex(account.salt), pad(clientPublic), pad(challenge.serverPublic), key,
        )
        val proof = unhex(body.getString("clientSessionProof"))
        if (!MessageDigest.isEqual(expected, proof)) return Reply(401, JSONObject().put("error", "Wrong password"))
        val (token, refreshToken) = server.signIn(username)
        val reply = JSONObject(account.data.toString()).put("token", token).put("refreshToken", refreshToken)
        return Reply(200, reply.put("serverSessionProof", sha256(pad(clientPublic), proof, key).joinToString("") { "%02x".format(it) }))
    }

    private companion object {
        val N = BigInteger(
            "AC6BDB41324A9A9BF166DE5E1389582FAF72B6651987EE07FC3192943DB56050A37329CBB4A099ED8193E0757767A13DD52312AB4B03310DCD7F48A9DA04FD50E8083969EDB767B0CF6095179A163AB3661A05FBD5FAAAE82918A9962F0B93B855F97993EC975EEAA80D740ADBF4FF747359D041D5C33EA71D281E446B14773BCA97B43A23FB801676BD207A436C6481F1D2B9078717461A5B9D32E688F87748544523B524B0D57D5EA77A2775D2ECFA032CFBDBF52FB3786160279004E57AE6AF874E7303CE53299CCC041C7BC308D82A5698F3A8D0C38271AE35F8E9DBFBB694B5C803D89F7AE435DE236D525F54759B65E372FCD68EF20FA7111F9E4AFF73",
            16,
        )
        val G: BigInteger = BigInteger.TWO
        val k = BigInteger(1, sha256(pad(N), pad(G)))

        fun pad(n: BigInteger): ByteArray = n.toByteArray().let { it.copyOfRange(maxOf(0, it.size - 256), it.size) }
            .let { ByteArray(256 - it.size) + it }

        fun sha256(vararg parts: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").apply { parts.forEach(::update) }.digest()

        fun unhex(s: String) = ByteArray(s.length / 2) { s.substring(2 * it, 2 * it + 2).toInt(16).toByte() }
    }
}
