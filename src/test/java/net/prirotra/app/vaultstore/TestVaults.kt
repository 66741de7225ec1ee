package net.prirotra.app.vaultstore

import android.content.Context
import android.content.ContextWrapper
import java.io.File
import java.util.UUID
import net.prirotra.app.webapi.WebApiService
import stubs.server.ApiServer
import uniffi.prirotra_core.SqlValue.Integer
import uniffi.prirotra_core.SqlValue.Text

/** The vault key of the tests. */
val TEST_KEY = ByteArray(32) { (it * 7).toByte() }

/** Adds a login item to the open vault through the core's SQL, as the screens do, and stores the vault, marked dirty. */
fun VaultStore.addLogin(name: String, username: String?, password: String?, urls: List<String> = emptyList(), totpSecret: String? = null): UUID {
    val id = UUID.randomUUID()
    val item = listOf(Text(id.toString()), Text("personal"))
    val db = database()
    db.execute("INSERT INTO items (id, manifest_id, name, created_at) VALUES (?1, ?2, ?3, ?4)", item + Text(name) + Integer(System.nanoTime()))
    val fields = listOfNotNull(username?.let { "login.username" to it }, password?.let { "login.password" to it }) + urls.map { "login.url" to it }
    for ((key, value) in fields) {
        db.execute("INSERT INTO fields (item_id, manifest_id, field_key, value) VALUES (?1, ?2, ?3, ?4)", item + Text(key) + Text(value))
    }
    totpSecret?.let {
        db.execute("INSERT INTO totp_codes (id, item_id, manifest_id, secret_key) VALUES (?3, ?1, ?2, ?4)", item + Text(UUID.randomUUID().toString()) + Text(it))
    }
    persistAndMarkDirty()
    return id
}

/** A second device: its own files and settings. */
class OtherDevice(base: Context) : ContextWrapper(base) {
    private val dir = File(base.filesDir, "other").apply { mkdirs() }
    override fun getFilesDir() = dir
    override fun getSharedPreferences(name: String, mode: Int) = super.getSharedPreferences("other_$name", mode)
    override fun getApplicationContext() = this
}

/** Points [context]'s API URL at this server, signed in as [user]. */
fun ApiServer.connect(context: Context, user: String = "alice") = WebApiService(context).also { api ->
    context.getSharedPreferences(WebApiService.PREFS_NAME, Context.MODE_PRIVATE).edit().putString(WebApiService.KEY_API_URL, apiUrl).commit()
    signIn(user).let { (token, refreshToken) -> api.setAuthTokens(token, refreshToken) }
}
