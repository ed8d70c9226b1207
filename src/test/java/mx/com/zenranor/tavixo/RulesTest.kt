/*
 * The rules under the jobs, through TavixoState as the app builds it, against the stand-in backend:
 * which failed writes stay pending, reads discarded when the session changed under them, renewal of
 * the access token, and the branches a role may use.
 */
package mx.com.zenranor.tavixo

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import okhttp3.OkHttpClient
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import stubs.Backend

/**
 * Drives TavixoState directly, with no UI, against the Backend rule, settling after each call and
 * checking the model's fields and the vault. It covers which failed writes stay pending across
 * retries, reads dropped when the session changes while they are in flight, early and after-401
 * renewal of the access token, and branch limits by role. Each test builds its model through
 * loggedIn, which settles any startup work before logging in.
 */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @get:Rule
    val backend = Backend()

    private val application = ApplicationProvider.getApplicationContext<Application>()
    private val vault = Vault(application)

    /**
     * settle runs first so anything the new model starts on its own ends before login begins.
     */
    private fun loggedIn(account: Pair<String, String>, model: TavixoState = TavixoState(application)) = model.settle().apply {
        login(SLUG, account.first, account.second)
        settle()
    }

    @Test
    fun submitDropsOrKeepsThePendingWrite() {
        val model = loggedIn(CASHIER)
        backend.answerNext = 403
        // A 403 on the first send drops the write: only the error remains and nothing is stored
        // under "pending".
        model.placeOrder("p1" to 1)
        assertEquals("El servidor rechazó la operación (403).", model.error)
        assertFalse(vault.has("pending"))
        backend.answerNext = 503
        model.placeOrder("p1" to 1)
        backend.answerNext = 403
        // A 503 keeps the write pending; a retry that then gets 403 leaves it in the vault, and a
        // retry that succeeds clears it.
        model.retry()
        model.settle()
        assertTrue(vault.has("pending"))
        model.retry()
        model.settle()
        assertNull(model.pending)
        model.openShift("100")
        model.settle()
        backend.answerNext = 503
        // The withdrawal of 500 is kept pending after a 503, and the retry's 422 answer drops it
        // from both the model and the vault.
        model.movement(model.cash!!.getJSONObject("active"), "WITHDRAWAL", "500", "Banco")
        model.settle()
        assertNotNull(model.pending)
        model.retry()
        model.settle()
        assertEquals("El servidor rechazó la operación (422).", model.error)
        assertNull(model.pending)
        assertFalse(vault.has("pending"))
    }

    @Test
    fun discardsAReadWhenTheSessionChangesUnderIt() {
        lateinit var api: TavixoApi
        // When the waiter's orders are read, the interceptor logs in as the cashier first, so the
        // session changes while that read is in flight; the model must then drop the session, the
        // tables and the refresh token.
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            if (chain.request().url.encodedPath.endsWith("/orders") && api.session?.userName == "Mario Díaz") {
                api.login(SLUG, CASHIER.first, CASHIER.second)
            }
            chain.proceed(chain.request())
        }.build()
        api = TavixoApi(vault, client)
        val model = loggedIn(WAITER, TavixoState(application, vault, api))
        assertEquals("Tu sesión terminó. Entra de nuevo.", model.error)
        assertNull(model.session)
        assertTrue(model.tables.isEmpty())
        assertFalse(vault.has("refresh"))
    }

    @Test
    fun renewsTheAccessTokenBeforeItExpiresAndAfterA401() {
        val model = loggedIn(WAITER)
        val first = vault.read("refresh")
        // Moves the clock to 44 seconds short of 900 seconds after login; the next reload must
        // renew, which rotates the stored refresh token.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(900 - 44))
        model.reload()
        model.settle()
        val second = vault.read("refresh")
        assertNotEquals(first, second)
        // The server now rejects current access tokens, so the reload gets a 401, renews and still
        // loads both tables with no error.
        backend.expireAccessTokens()
        model.reload()
        model.settle()
        assertNotEquals(second, vault.read("refresh"))
        assertNull(model.error)
        assertEquals(2, model.tables.size)
    }

    @Test
    fun keepsARoleToTheBranchesItMayUse() {
        val model = loggedIn(WAITER)
        assertEquals(listOf("b1"), model.branches.map { it.id() })
        // b2 is not among the waiter's branches, so selecting it leaves b1 selected and loads no
        // cash data.
        model.selectBranch(JSONObject().put("id", "b2").put("active", true))
        model.settle()
        assertEquals("b1", model.branch?.id())
        assertNull(model.cash)
    }
}
