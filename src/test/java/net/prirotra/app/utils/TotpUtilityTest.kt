package net.prirotra.app.utils

import net.prirotra.app.rustcore.JnaInitializer
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test

/** TOTP codes through the core, checked against RFC 6238 appendix B. */
class TotpUtilityTest {
    companion object {
        @BeforeClass @JvmStatic fun loadCore() = JnaInitializer.ensureInitialized()

        /** The RFC's ASCII seed of n bytes, in base32 as the app stores secrets. */
        fun seed(n: Int): String {
            val bits = "1234567890".repeat(7).take(n).toByteArray()
                .joinToString("") { it.toString(2).padStart(8, '0') }
            return bits.chunked(5).joinToString("") {
                "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"[it.padEnd(5, '0').toInt(2)].toString()
            }
        }
    }

    @Test fun rfc6238Vectors() {
        val times = listOf(59L, 1111111109L, 1111111111L, 1234567890L, 2000000000L, 20000000000L)
        val expected = mapOf(
            "SHA1" to (20 to "94287082 07081804 14050471 89005924 69279037 65353130"),
            "SHA256" to (32 to "46119246 68084774 67062674 91819424 90698825 77737706"),
            "SHA512" to (64 to "90693936 25091201 99943326 93441116 38618901 47863826"),
        )
        for ((algorithm, vector) in expected) {
            val codes = times.map { TotpUtility.generateTotpCode(seed(vector.first), it, 30, 8, algorithm) }
            assertEquals(algorithm, vector.second, codes.joinToString(" "))
        }
        assertEquals("287082", TotpUtility.generateTotpCode(seed(20).lowercase() + "====", 59L))
    }
}
