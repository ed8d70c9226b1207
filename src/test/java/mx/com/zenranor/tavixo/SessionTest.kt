/*
 * Session's reading of the login response and the branches each role may use.
 */
package mx.com.zenranor.tavixo

import android.os.SystemClock
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    /**
     * Builds a Session from a JSONObject shaped like the login response. A bare call gives branch
     * b1, 900 seconds and token t, so each test changes only what it checks.
     */
    private fun session(role: String, branch: Any = "b1", expiresIn: Long = 900, token: String = "t") = Session(
        JSONObject().put("accessToken", token).put("expiresIn", expiresIn)
            .put("user", JSONObject().put("id", "u1").put("name", "Ana").put("role", role).put("branchId", branch))
            .put("restaurant", JSONObject().put("id", "r1").put("name", "Casa")),
    )

    /**
     * Only an id and an active flag are set, which is all the permits() checks below need.
     */
    private fun branch(id: String, active: Boolean) = JSONObject().put("id", id).put("active", active)

    @Test
    fun readsTheLoginResponseAndRefusesABadOne() {
        // JSONObject.NULL as branchId stands for a user tied to no branch, and Session reads it as
        // a null branchId.
        val owner = session("OWNER", JSONObject.NULL)
        // 900 seconds become 900_000 ms past elapsedRealtime. Exact equality relies on
        // Robolectric's clock not moving between building the session and this read.
        assertEquals(SystemClock.elapsedRealtime() + 900_000, owner.expiresAt)
        assertNull(owner.branchId)
        // The restaurant object has no branding, so brand stays null.
        assertNull(owner.brand)
        // 86_401 and 0 are refused while 900 passes, so expiresIn must fall inside a bounded range
        // of positive seconds.
        assertThrows(IllegalArgumentException::class.java) { session("OWNER", expiresIn = 86_401) }
        assertThrows(IllegalArgumentException::class.java) { session("OWNER", expiresIn = 0) }
        assertThrows(IllegalArgumentException::class.java) { session("OWNER", token = " ") }
        // A response without user and restaurant fails with JSONException, not
        // IllegalArgumentException.
        assertThrows(JSONException::class.java) { Session(JSONObject().put("accessToken", "t").put("expiresIn", 60)) }
    }

    @Test
    fun rolesPermitActiveBranchesAndTheirJobs() {
        val b1 = branch("b1", true)
        val b2 = branch("b2", true)
        val closed = branch("b3", false)
        // A manager with no branch permits every active branch and may both order and take
        // payments.
        val manager = session("MANAGER", JSONObject.NULL)
        assertTrue(manager.permits(b1) && manager.permits(b2) && manager.canOrder && manager.canCash)
        assertFalse(manager.permits(closed))
        val waiter = session("WAITER")
        assertTrue(waiter.permits(b1) && waiter.canOrder)
        // A waiter tied to b1 is refused b2 and has neither cash nor admin rights.
        assertFalse(waiter.permits(b2) || waiter.canCash || waiter.admin)
        val kitchen = session("KITCHEN")
        assertTrue(kitchen.permits(b1))
        // Kitchen staff reach their own branch but can neither order nor take cash.
        assertFalse(kitchen.canOrder || kitchen.canCash)
        assertTrue(session("CASHIER").canCash)
    }
}
