package net.prirotra.app.credentialprovider

import android.content.pm.Signature
import android.content.pm.SigningInfo
import java.security.MessageDigest
import net.prirotra.app.utils.AppSigners
import net.prirotra.app.utils.TrustedAppStore
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The signing info of an app signed by the stand-in certificate [cert] (its UTF-8 bytes). */
fun signedBy(cert: String) = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(cert.toByteArray()))) }

fun certSha256(cert: String): ByteArray = MessageDigest.getInstance("SHA-256").digest(cert.toByteArray())

fun certHex(cert: String) = certSha256(cert).joinToString("") { "%02X".format(it) }

/** The user trusts [pkg], signed by the stand-in certificate [pkg]. */
fun trustApp(pkg: String) = TrustedAppStore.trust(RuntimeEnvironment.getApplication(), pkg, AppSigners.from(signedBy(pkg))!!, pkg)
