package net.prirotra.app.utils

import net.prirotra.app.rustcore.JnaInitializer
import org.junit.Assert.assertEquals
import org.junit.Test

/** TOTP codes through the core: RFC 6238 appendix B's first SHA-1 vector, in 6 digits. */
class TotpUtilityTest {
    @Test fun rfc6238Vector() {
        JnaInitializer.ensureInitialized()
        assertEquals("287082", TotpUtility.generateTotpCode("GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ", 59L))
    }
}
