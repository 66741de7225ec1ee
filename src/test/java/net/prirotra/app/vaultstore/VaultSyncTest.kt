/*
 * Robolectric tests of vault sync between two stores that share one ApiServer account. Both are
 * unlocked with the same test key before each test, and the server is closed after it. The tests
 * check that a stale revision is refused, and that an old server, an ended login and an
 * unreachable server each raise an AppError of their own kind.
 */
package net.prirotra.app.vaultstore

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.server.ApiServer

@RunWith(RobolectricTestRunner::class)
class VaultSyncTest {
    private val server = ApiServer()
    private val app = RuntimeEnvironment.getApplication()
    private val a = VaultStore.getInstance(app)
    private val other = OtherDevice(app)
    /**
     * Store b lives on OtherDevice, with its own files and preferences, so it does not share a
     * vault file with a.
     */
    private val b = VaultStore(other)
    private val apiA = server.connect(app)
    private val apiB = server.connect(other)

    @Before
    fun setUp() {
        a.unlockVault(TEST_KEY)
        b.unlockVault(TEST_KEY)
    }

    @After
    fun tearDown() = server.close()

    private fun error(block: () -> Unit) = assertThrows(AppError::class.java) { block() }

    @Test
    fun changesOnAnOlderRevisionAreRefused() {
        b.addLogin("Bank", "bob", "pw")
        a.addLogin("Mail", "alice", "pw")
        a.syncVaultWithServer(apiA)
        // Store a's sync has moved the server revision past the one b started from, so b's upload
        // is refused, and b keeps its change marked dirty.
        assertEquals("VAULT_CONFLICT", error { b.syncVaultWithServer(apiB) }.code)
        assertTrue(b.getSyncState().isDirty)
    }

    @Test
    fun anOldServerAnEndedLoginAndNoServerAreErrorsOfTheirKind() {
        server.serverVersion = "0.30.9"
        assertTrue(error { a.syncVaultWithServer(apiA) }.isVersionError)
        // 0.30.9 is too old, while a 0.31.0 prerelease is accepted.
        server.serverVersion = "0.31.0-alpha"
        a.syncVaultWithServer(apiA)

        // A negative lifetime issues an access token that has already expired. The lifetime is
        // restored before syncing so that the refreshed token stays valid.
        server.accessTokenLifetimeMs = -1
        val (token, refreshToken) = server.signIn("alice")
        server.accessTokenLifetimeMs = 60_000
        apiA.setAuthTokens(token, refreshToken)
        a.addLogin("Shop", "alice", "pw")
        assertEquals(1L, a.syncVaultWithServer(apiA).revision)
        // The sync succeeded and the stored access token changed, so the expired token was
        // refreshed rather than rejected.
        assertTrue(apiA.getAccessToken() != token)

        apiB.revokeTokens()
        assertTrue(error { b.syncVaultWithServer(apiB) }.isAuthenticationError)
        server.close()
        // With the server closed, the failure is classed as a network error, not an authentication
        // or version error.
        assertTrue(error { a.syncVaultWithServer(apiA) }.isNetworkError)
    }
}
