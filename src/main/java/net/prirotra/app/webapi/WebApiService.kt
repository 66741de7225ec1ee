/*
 * Sends JSON requests to the configured API with HttpURLConnection and keeps the base URL, custom
 * headers and both tokens in one shared preferences file. executeRequest sends with the current
 * access token and, on a 401, refreshes both tokens through v1/Auth/refresh and resends once.
 * Every IOException during a request becomes an AppError marked as a network error.
 */
package net.prirotra.app.webapi

import android.content.Context
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import net.prirotra.app.utils.AppInfo
import net.prirotra.app.vaultstore.AppError
import org.json.JSONObject

/** The client of the app's API at the API URL setting, with the stored tokens; failures become AppError. */
class WebApiService(context: Context) {
    companion object {
        const val PREFS_NAME = "prirotra_api"
        const val KEY_API_URL = "apiUrl"
        private const val KEY_ACCESS_TOKEN = "accessToken"
        private const val KEY_REFRESH_TOKEN = "refreshToken"

        private const val KEY_CUSTOM_HEADERS = "customProxyHeaders"
        /**
         * Used as both the connect and the read timeout; the read timeout bounds each wait for
         * data, not the whole response.
         */
        private const val TIMEOUT_MS = 15_000
    }

    /**
     * body holds the error stream's text for codes from 400 up, or an empty string when there is
     * none.
     */
    data class Response(val statusCode: Int, val body: String)

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    var apiUrl: String
        get() = prefs.getString(KEY_API_URL, null) ?: AppInfo.DEFAULT_API_URL
        set(value) = prefs.edit().putString(KEY_API_URL, value).apply()

    /** A JSON object of name to value, sent with each request. */
    var customHeaders: String?
        get() = prefs.getString(KEY_CUSTOM_HEADERS, null)
        set(value) = prefs.edit().putString(KEY_CUSTOM_HEADERS, value).apply()

    fun getAccessToken(): String? = prefs.getString(KEY_ACCESS_TOKEN, null)

    fun setAuthTokens(accessToken: String, refreshToken: String) =
        prefs.edit().putString(KEY_ACCESS_TOKEN, accessToken).putString(KEY_REFRESH_TOKEN, refreshToken).apply()

    fun clearAuthTokens() = prefs.edit().remove(KEY_ACCESS_TOKEN).remove(KEY_REFRESH_TOKEN).apply()

    /** On a 401 the tokens are refreshed once and the request repeated (unless [skipRetry]); still 401 is SESSION_EXPIRED. */
    fun executeRequest(method: String, endpoint: String, body: String? = null, contentType: String = "application/json", skipRetry: Boolean = false): Response {
        val response = send(method, endpoint, body, contentType, getAccessToken())
        if (response.statusCode != 401 || skipRetry) return response
        // If the refresh fails the first 401 response is reused, so it too ends in
        // SESSION_EXPIRED. Example: 401, refresh 200, resend 200 returns the second response.
        val retried = if (refreshTokens()) send(method, endpoint, body, contentType, getAccessToken()) else response
        if (retried.statusCode == 401) throw AppError("SESSION_EXPIRED", "The login has expired, log in again", isAuthenticationError = true)
        return retried
    }

    fun revokeTokens() {
        // The revoke response is ignored; the tokens are cleared afterwards whatever the server
        // replied.
        refreshTokenBody()?.let { send("POST", "v1/Auth/revoke", it, "application/json", getAccessToken()) }
        clearAuthTokens()
    }

    private fun refreshTokenBody() = prefs.getString(KEY_REFRESH_TOKEN, null)?.let { JSONObject().put("refreshToken", it).toString() }

    /** False when the server refuses the refresh token. */
    private fun refreshTokens(): Boolean {
        // Sent without an Authorization header; with no stored refresh token nothing is sent and
        // the result is false.
        val response = send("POST", "v1/Auth/refresh", refreshTokenBody() ?: return false, "application/json", null)
        if (response.statusCode != 200) return false
        val tokens = JSONObject(response.body)
        // Both new tokens replace the stored pair; a 200 body without them throws JSONException.
        setAuthTokens(tokens.getString("token"), tokens.getString("refreshToken"))
        return true
    }

    private fun send(method: String, endpoint: String, body: String?, contentType: String, token: String?): Response {
        try {
            // Trimming both sides joins with exactly one slash: "base/api/" and "/v1/x" give
            // "base/api/v1/x".
            val connection = URL(apiUrl.trimEnd('/') + "/" + endpoint.trimStart('/')).openConnection() as HttpURLConnection
            try {
                with(connection) {
                    requestMethod = method
                    connectTimeout = TIMEOUT_MS
                    readTimeout = TIMEOUT_MS
                    setRequestProperty("Accept", "application/json")
                    token?.let { setRequestProperty("Authorization", "Bearer $it") }
                    // Set after Authorization, so a custom header of the same name replaces it.
                    customHeaders?.let { JSONObject(it) }?.let { h -> h.keys().forEach { setRequestProperty(it, h.getString(it)) } }
                    if (body != null) {
                        doOutput = true
                        setRequestProperty("Content-Type", contentType)
                        outputStream.use { it.write(body.toByteArray()) }
                    }
                    // responseCode sends the request and reads the status; below 400 the body
                    // comes from inputStream, else from errorStream, which may be null.
                    return Response(responseCode, (if (responseCode < 400) inputStream else errorStream)?.bufferedReader()?.use { it.readText() } ?: "")
                }
            } finally {
                connection.disconnect()
            }
        } catch (e: IOException) {
            // Timeouts and malformed URLs are IOExceptions too, so they also become NETWORK_ERROR.
            throw AppError("NETWORK_ERROR", "The server could not be reached: ${e.message}", isNetworkError = true, cause = e)
        }
    }
}
