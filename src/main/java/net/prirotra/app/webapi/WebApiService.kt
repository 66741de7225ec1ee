package net.prirotra.app.webapi

import android.content.Context
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import net.prirotra.app.utils.AppInfo
import net.prirotra.app.vaultstore.AppError
import org.json.JSONObject

/**
 * The client of the app's API at the API URL setting. It sends the stored access token and, when
 * the server answers 401, refreshes it once with the refresh token and repeats the request.
 * Failures become AppError.
 */
class WebApiService(private val context: Context) {
    companion object {
        /** The SharedPreferences file of the API URL and the tokens. */
        const val PREFS_NAME = "prirotra_api"
        const val KEY_API_URL = "apiUrl"
        const val KEY_ACCESS_TOKEN = "accessToken"
        const val KEY_REFRESH_TOKEN = "refreshToken"
        /** The custom proxy headers, a JSON object of name to value, sent with each request. */
        const val KEY_CUSTOM_HEADERS = "customProxyHeaders"
        private const val TIMEOUT_MS = 15_000
    }

    /** A server's answer: its HTTP status and body. */
    data class Response(val statusCode: Int, val body: String)

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** The API URL setting, AppInfo.DEFAULT_API_URL when unset. */
    val apiUrl: String get() = prefs.getString(KEY_API_URL, null) ?: AppInfo.DEFAULT_API_URL

    fun getAccessToken(): String? = prefs.getString(KEY_ACCESS_TOKEN, null)

    fun setAuthTokens(accessToken: String, refreshToken: String) {
        prefs.edit().putString(KEY_ACCESS_TOKEN, accessToken).putString(KEY_REFRESH_TOKEN, refreshToken).apply()
    }

    fun clearAuthTokens() {
        prefs.edit().remove(KEY_ACCESS_TOKEN).remove(KEY_REFRESH_TOKEN).apply()
    }

    /**
     * Sends [method] to [endpoint] (relative to the API URL) with the access token. On a 401 the
     * tokens are refreshed and the request sent again, unless [skipRetry]; a login that can't be
     * refreshed is an authentication AppError, no answer at all a network AppError. Every other
     * status comes back in the Response.
     */
    fun executeRequest(
        method: String,
        endpoint: String,
        body: String? = null,
        contentType: String = "application/json",
        skipRetry: Boolean = false,
    ): Response {
        val response = send(method, endpoint, body, contentType, getAccessToken())
        if (response.statusCode != 401 || skipRetry) return response
        val retried = if (refreshTokens()) send(method, endpoint, body, contentType, getAccessToken()) else response
        if (retried.statusCode == 401) {
            throw AppError("SESSION_EXPIRED", "The login has expired, log in again", isAuthenticationError = true)
        }
        return retried
    }

    /** Ends the login on the server, then forgets the tokens here. */
    fun revokeTokens() {
        prefs.getString(KEY_REFRESH_TOKEN, null)?.let {
            send("POST", "v1/Auth/revoke", JSONObject().put("refreshToken", it).toString(), "application/json", getAccessToken())
        }
        clearAuthTokens()
    }

    /** Swaps the refresh token for new tokens; false when the server refuses it. */
    private fun refreshTokens(): Boolean {
        val refreshToken = prefs.getString(KEY_REFRESH_TOKEN, null) ?: return false
        val response = send("POST", "v1/Auth/refresh", JSONObject().put("refreshToken", refreshToken).toString(), "application/json", null)
        if (response.statusCode != 200) return false
        val tokens = JSONObject(response.body)
        setAuthTokens(tokens.getString("token"), tokens.getString("refreshToken"))
        return true
    }

    private fun send(method: String, endpoint: String, body: String?, contentType: String, token: String?): Response {
        try {
            val connection = URL(apiUrl.trimEnd('/') + "/" + endpoint.trimStart('/')).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = method
                connection.connectTimeout = TIMEOUT_MS
                connection.readTimeout = TIMEOUT_MS
                connection.setRequestProperty("Accept", "application/json")
                token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
                prefs.getString(KEY_CUSTOM_HEADERS, null)?.let { headers ->
                    JSONObject(headers).let { json -> json.keys().forEach { connection.setRequestProperty(it, json.getString(it)) } }
                }
                if (body != null) {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", contentType)
                    connection.outputStream.use { it.write(body.toByteArray()) }
                }
                val status = connection.responseCode
                val stream = if (status < 400) connection.inputStream else connection.errorStream
                return Response(status, stream?.bufferedReader()?.use { it.readText() } ?: "")
            } finally {
                connection.disconnect()
            }
        } catch (e: IOException) {
            throw AppError("NETWORK_ERROR", "The server could not be reached: ${e.message}", isNetworkError = true, cause = e)
        }
    }
}
