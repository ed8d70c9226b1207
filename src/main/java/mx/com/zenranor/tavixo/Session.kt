/*
 * Parses the staff login response into a token, an expiry, user and restaurant fields, and role
 * permissions. A missing required key throws from JSONObject, and a blank token or out-of-range
 * expiry fails require.
 */
package mx.com.zenranor.tavixo

import android.os.SystemClock
import org.json.JSONObject

/** Sesión de staff. */
class Session(json: JSONObject) {
    val token: String = json.getString("accessToken").also { require(it.isNotBlank()) }
    /**
     * expiresIn seconds, from 1 to 86400, become an absolute deadline in elapsedRealtime
     * milliseconds; for example, 3600 adds 3,600,000.
     */
    val expiresAt = SystemClock.elapsedRealtime().plus(json.getLong("expiresIn").also {
        require(it in 1..86_400)
    } * 1000)
    private val user = json.getJSONObject("user")
    private val restaurant = json.getJSONObject("restaurant")
    val userId = user.getString("id")
    val userName = user.getString("name")
    val role = user.getString("role")
    val branchId = user.optional("branchId")
    val restaurantId = restaurant.getString("id")
    val restaurantName = restaurant.getString("name")
    val brand = restaurant.optJSONObject("branding")
    val canOrder = role in setOf("OWNER", "MANAGER", "WAITER", "CASHIER")
    val admin = role == "OWNER" || role == "MANAGER"
    val canCash = role in setOf("OWNER", "MANAGER", "CASHIER")
    /**
     * Only active branches pass. OWNER and MANAGER may use any of them, and other roles only their
     * own branchId.
     */
    fun permits(branch: JSONObject) =
        branch.optBoolean("active") && (admin || branch.getString("id") == branchId)
}
