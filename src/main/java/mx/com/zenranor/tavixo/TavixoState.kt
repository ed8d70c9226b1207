/*
 * A view model that holds the staff app's screen state: the session, the branches, the selected
 * branch's tables, orders and cash shift, a ticket, an order draft and at most one pending write.
 * Every public action goes through run, which allows one action at a time through the busy flag,
 * clears messages and turns failures into error text. Reads flow from loadBranches to loadBranch,
 * and each read compares currentScope before and after its requests. If the session changed
 * meanwhile, the result is discarded as a 401. Order and cash writes are first saved in the vault
 * under "pending" and mirrored in pending, then sent by submit. While pending is set,
 * canStartOrder and canOperateCash stay false, so only retry can resend it.
 */
package mx.com.zenranor.tavixo

import android.app.Application
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The default api is built on the same vault instance, so both use the same stored data.
 */
class TavixoState @JvmOverloads constructor(
    application: Application,
    private val vault: Vault = Vault(application),
    private val api: TavixoApi = TavixoApi(vault),
) : AndroidViewModel(application) {
    var session by mutableStateOf<Session?>(null)
    private set
    /**
     * Stays false until restore has read the vault, which keeps new orders and cash operations
     * blocked until any saved pending write is known. If the stored text is not valid JSON,
     * restore fails before this becomes true.
     */
    private var pendingReadable = false

    /**
     * Starts true only when the vault holds "refresh". restore then renews that session instead of
     * waiting for a login.
     */
    var restoring by mutableStateOf(vault.has("refresh"))
        internal set
    var busy by mutableStateOf(false)
        internal set
    var error by mutableStateOf<String?>(null)
        internal set
    var notice by mutableStateOf<String?>(null)
    private set
    var logo by mutableStateOf<Bitmap?>(null)
    private set
    var branches by mutableStateOf(emptyList<JSONObject>())
    private set
    var branch by mutableStateOf<JSONObject?>(null)
    private set
    var tables by mutableStateOf(emptyList<JSONObject>())
    private set
    var orders by mutableStateOf(emptyList<JSONObject>())
    private set
    var cash by mutableStateOf<JSONObject?>(null)
    private set
    var ticket by mutableStateOf<JSONObject?>(null)
    private set
    var ticketPdf by mutableStateOf<ByteArray?>(null)
    private set
    var draft by mutableStateOf<Draft?>(null)
    private set
    var detailId by mutableStateOf<String?>(null)
    /**
     * Mirrors the vault's "pending" entry; set by sendCashOperation and sendOrder, cleared by
     * submit.
     */
    var pending by mutableStateOf<JSONObject?>(null)
    private set

    init {
        restore()
    }

    /**
     * pending, error, notice, busy and restoring are left untouched, so a saved write survives
     * logout and can be retried once the same user is back (see pendingIsMine).
     */
    private fun clearWorkspace() {
        session = null
        logo = null
        branches = emptyList()
        branch = null
        tables = emptyList()
        orders = emptyList()
        cash = null
        ticket = null
        ticketPdf = null
        draft = null
        detailId = null
    }

    /**
     * A null session gives null, so a check against a snapshot taken while logged in fails once
     * the session is gone.
     */
    private fun currentScope() = session?.run { listOf(restaurantId, userId, role, branchId) }
    val pendingIsMine get() = pending != null && pending?.optString("restaurant") == session?.restaurantId && pending?.optString("user") == session?.userId
    val canStartOrder get() = pendingReadable && pending == null && session?.canOrder == true && branch != null
    val canOperateCash get() = pendingReadable && pending == null && session?.canCash == true && branch != null
    val detail get() = orders.firstOrNull { it.id() == detailId }
    /**
     * Throws IllegalStateException when no branch is selected; run reports that as the connection
     * error.
     */
    private val prefix get() = "restaurant/branches/${checkNotNull(branch).id()}/"
    private suspend fun <T> io(block: () -> T) = withContext(Dispatchers.IO) { block() }
    /**
     * A call made while busy is dropped, not queued. With login set, restoring is cleared only
     * after the block succeeds.
     */
    private fun run(login: Boolean = false, block: suspend () -> Unit) {
        if (busy) return
        busy = true
        error = null
        notice = null
        viewModelScope.launch {
            try {
                block()
                if (login) restoring = false
            } catch (failure: ApiFailure) {
                // The session is treated as over: local state is wiped, the stored session is
                // forgotten and the user is asked to log in again.
                if (failure.status == 401) {
                    clearWorkspace()
                    io { api.forgetSession() }
                    error = "Tu sesión terminó. Entra de nuevo."
                } else {
                    error = failure.message
                }
            } catch (e: Exception) {
                // Any other exception, including failed check calls and JSON errors, shows the
                // same connection message.
                error = "No se pudo conectar con el servidor."
            } finally {
                busy = false
            }
        }
    }
    /**
     * Runs from init, so the pending entry is read before any action can start an order or a cash
     * operation.
     */
    fun restore() = run {
        pendingReadable = false
        pending = io { vault.read("pending")?.let(::JSONObject) }
        pendingReadable = true
        if (restoring) {
            io { api.renew() }
            restoring = false
            loadBranches()
        }
    }
    fun login(slug: String, email: String, password: String) = run(login = true) {
        io { api.login(slug, email, password) }
        restoring = false
        loadBranches()
    }
    /**
     * logout asks the api to end the session. forget only drops the stored session and clears
     * restoring.
     */
    fun logout() = run {
        io { api.logout() }
        clearWorkspace()
    }
    fun forget() = run {
        io { api.forgetSession() }
        restoring = false
        clearWorkspace()
    }
    /**
     * The branch chosen before reloading is kept as a fallback for the new selection.
     */
    private suspend fun loadBranches() {
        val previous = branch?.id()
        session = api.session
        val accessible = io { api.get("restaurant/branches") }
        // The session is read again after the request, so permits is checked against the session
        // as it stands after the call.
        session = api.session
        branches = accessible.filter { session?.permits(it) == true }
        // Priority: the pending write's branch if the write belongs to this user, then the earlier
        // branch, then the first. Example: pending on b2, earlier b1, list [b1,b2] gives b2.
        branch = branches.firstOrNull { it.id() == pending?.optString("branch") && pendingIsMine } ?: branches.firstOrNull { it.id() == previous } ?: branches.firstOrNull()
        loadBranch()
        val branding = session?.brand?.optional("logo")
        logo = io { api.restaurantLogo(branding) }
    }
    /**
     * Only ids already in branches are accepted; the passed object is stored as given.
     */
    fun selectBranch(value: JSONObject) = run {
        if (branches.any { it.id() == value.id() }) {
            branch = value
            loadBranch()
        }
    }
    fun reload() = run { loadBranches() }
    /**
     * loadBranch clears detailId, so the open order is put back afterwards.
     */
    fun refreshOrder() = run {
        val selected = detailId
        loadBranch()
        detailId = selected
    }
    /**
     * Clearing happens before the requests, so a failed load leaves empty lists rather than the
     * old branch's data.
     */
    private suspend fun loadBranch() {
        draft = null
        detailId = null
        tables = emptyList()
        orders = emptyList()
        cash = null
        ticket = null
        ticketPdf = null
        if (branch == null) return
        val scope = currentScope()
        val base = prefix
        val (rawTables, rawOrders) = io {
            api.get("${base}tables") to api.get("${base}orders")
        }
        // The cash shift is requested only when the session can handle cash; otherwise cash stays
        // null.
        val rawCash = api.session?.takeIf { it.canCash }?.let { io { api.getObject("${base}cash/shifts") } }
        session = api.session
        if (scope != currentScope()) {
            clearWorkspace()
            io { api.forgetSession() }
            throw ApiFailure(401)
        }
        // Only active tables are shown. Orders are kept as the server returns them.
        tables = rawTables.filter { it.optBoolean("active") }
        orders = rawOrders
        cash = rawCash
    }
    /**
     * With a round, that round's status is advanced; otherwise the whole order's. Any status other
     * than SENT, PREPARING or READY does nothing.
     */
    fun advanceOrder(order: JSONObject, round: JSONObject? = null) = run {
        val activeSession = session ?: return@run
        val scope = currentScope()
        val branchId = branch?.id() ?: return@run
        val from = (round ?: order).getString("status")
        val to = when (from) {
            "SENT" -> "PREPARING"
            "PREPARING" -> "READY"
            "READY" -> "DELIVERED"
            else -> return@run
        }
        // For example, round r1 of order o1 gives ".../orders/o1/rounds/r1/status".
        val target = round?.let { "/rounds/${it.id()}" }.orEmpty()
        val updated = io {
            api.changeStatus("${prefix}orders/${order.id()}$target/status", from, to, activeSession.restaurantId, activeSession.userId, branchId)
        }
        session = api.session
        if (scope != currentScope()) {
            clearWorkspace()
            io { api.forgetSession() }
            throw ApiFailure(401)
        }
        // Only the order whose id matches the response is replaced; the rest keep their positions.
        orders = orders.map { if (it.id() == updated.id()) updated else it }
        notice = "Estado actualizado."
    }
    /**
     * Only DELIVERED orders are charged. A null from calcularCobro or from an unparsable amount
     * ends the action silently.
     */
    fun charge(order: JSONObject, method: String, cashReceived: String, partialCard: String, reference: String) = run {
        if (!canOperateCash || order.optString("status") != "DELIVERED") return@run
        val charge = calcularCobro(order.getLong("totalCents"), method, importeCentavos(cashReceived), importeCentavos(partialCard), reference)
            ?: return@run
        val body = JSONObject().put("method", method).put("receivedCents", charge.recibido).put("expectedTotalCents", order.getLong("totalCents"))
        // The card share is sent only for MIXED and the reference for every method except CASH.
        if (method == "MIXED") body.put("cardAmountCents", charge.tarjeta)
        if (method != "CASH") body.put("reference", reference.trim())
        sendCashOperation("PAYMENT", body, "Cobro de comanda #${order.optInt("number")}", orderID = order.id())
    }
    /**
     * Refused while the cash data already shows an active shift.
     */
    fun openShift(opening: String) = run {
        if (!canOperateCash || cash?.optJSONObject("active") != null) return@run
        val amount = importeCentavos(opening) ?: return@run
        sendCashOperation("OPEN_SHIFT", JSONObject().put("openingCents", amount), "Apertura de caja")
    }
    /**
     * The trimmed reason must have 1 to 500 characters and the amount must parse to more than
     * zero.
     */
    fun movement(shift: JSONObject, kind: String, amount: String, reason: String) = run {
        if (!canOperateCash || kind !in setOf("WITHDRAWAL", "EXPENSE") || reason.trim().length !in 1..500) return@run
        val cents = importeCentavos(amount)?.takeIf { it > 0 } ?: return@run
        // expectedRevision passes on the shift revision the user saw.
        sendCashOperation("MOVEMENT", JSONObject().put("kind", kind).put("amountCents", cents).put("reason", reason.trim()).put("expectedRevision", shift.getInt("revision")), if (kind == "WITHDRAWAL") "Retiro de caja" else "Gasto de caja", shift = shift.id())
    }
    fun closeShift(shift: JSONObject, counted: String, notes: String) = run {
        if (!canOperateCash || notes.trim().length > 500) return@run
        val amount = importeCentavos(counted) ?: return@run
        sendCashOperation("CLOSE_SHIFT", JSONObject().put("countedCents", amount).put("notes", notes.trim()).put("expectedRevision", shift.getInt("revision")), "Cierre de caja", shift = shift.id())
    }
    /**
     * The request id is built into the stored body string, so a retry resends the same id.
     */
    private suspend fun sendCashOperation(operation: String, body: JSONObject, target: String, orderID: String? = null, shift: String? = null) {
        val activeSession = checkNotNull(session)
        val activeBranch = checkNotNull(branch)
        val payload = body.put("requestId", UUID.randomUUID().toString()).toString()
        val memory = JSONObject()
            .put("restaurant", activeSession.restaurantId)
            .put("user", activeSession.userId)
            .put("branch", activeBranch.id())
            .put("target", target)
            .put("operation", operation)
            .put("body", payload)
        orderID?.let { memory.put("order", it) }
        shift?.let { memory.put("shift", it) }
        // Saved to the vault before sending, so the write stays on record if sending fails or the
        // process ends.
        io { vault.write("pending", memory.toString()) }
        pending = memory
        submit(memory, retry = false)
    }

    /**
     * CLOSED orders get the PAYMENT ticket; every other status gets ACCOUNT.
     */
    fun loadTicket(order: JSONObject) = run {
        ticket = null
        ticketPdf = null
        val scope = currentScope()
        val previousBranch = branch?.id()
        val kind = if (order.optString("status") == "CLOSED") "PAYMENT" else "ACCOUNT"
        val path = "${prefix}orders/${order.id()}/ticket"
        val payload = io { api.getObject("$path?kind=$kind") }
        val pdf = io { api.download("$path.pdf?kind=$kind") }
        session = api.session
        // A branch change during the download also discards the result as a 401.
        if (scope != currentScope() || previousBranch != branch?.id()) {
            clearWorkspace()
            io { api.forgetSession() }
            throw ApiFailure(401)
        }
        // The file must start with the PDF header; otherwise check throws and nothing is shown.
        check(pdf.take(5).toByteArray().decodeToString() == "%PDF-")
        ticket = payload
        ticketPdf = pdf
    }
    /**
     * Ignored while an action runs, so a ticket load in progress is not undone.
     */
    fun dismissTicket() {
        if (!busy) {
            ticket = null
            ticketPdf = null
        }
    }
    /**
     * Mode "wt" truncates the file. A null stream fails checkNotNull and is reported as an error.
     */
    fun saveTicket(uri: Uri) = run {
        val pdf = ticketPdf ?: return@run
        io {
            checkNotNull(getApplication<Application>().contentResolver.openOutputStream(uri, "wt")).use {
                it.write(pdf)
            }
        }
        notice = "Ticket PDF guardado."
    }
    /**
     * A product is offered only if it is active, available and in an active category.
     */
    fun compose(target: Target) = run {
        if (!canStartOrder) return@run
        val scope = currentScope()
        val base = prefix
        val (rawCategories, rawProducts) = io {
            api.get("${base}categories") to api.get("${base}products")
        }
        session = api.session
        if (scope != currentScope()) {
            clearWorkspace()
            io { api.forgetSession() }
            throw ApiFailure(401)
        }
        val categories = rawCategories.filter { it.optBoolean("active") }
        val products = rawProducts.filter { product ->
            product.optBoolean("active") && product.optBoolean("available") && categories.any { it.id() == product.optString("categoryId") }
        }
        draft = Draft(target, categories, products)
    }
    /**
     * Ignored while busy, so sendOrder's clearing of the draft is not overwritten.
     */
    fun changeDraft(value: Draft?) {
        if (!busy) draft = value
    }
    fun sendOrder() = run {
        val current = draft ?: return@run
        // Needs a reviewed draft with 1 to 100 lines. Each line's quantity must be 1 to 100 and
        // its note at most 300 characters; the order note at most 500.
        if (!canStartOrder || !current.review || current.lines.size !in 1..100) return@run
        if (!current.lines.all { it.quantity in 1..100 && it.note.length <= 300 } || current.note.length > 500) return@run
        val activeSession = checkNotNull(session)
        val activeBranch = checkNotNull(branch)
        val target = current.target
        val items = JSONArray(current.lines.map {
            JSONObject().put("productId", it.product.id()).put("quantity", it.quantity).put("notes", it.note)
        })
        val body = JSONObject().put("requestId", UUID.randomUUID().toString()).put("items", items).put("notes", current.note)
        // A new order names its table. A round for an existing order sends the total the user saw
        // instead.
        if (target.orderId == null) {
            body.put("tableId", checkNotNull(target.tableId))
        } else {
            body.put("expectedTotalCents", checkNotNull(target.total))
        }
        val memory = JSONObject()
            .put("restaurant", activeSession.restaurantId)
            .put("user", activeSession.userId)
            .put("branch", activeBranch.id())
            .put("target", target.name)
            .put("body", body.toString())
        if (target.orderId != null) memory.put("order", target.orderId)
        io { vault.write("pending", memory.toString()) }
        pending = memory
        draft = null
        submit(memory, retry = false)
    }
    /**
     * Cash writes need cash permission, order writes need order permission, and the stored branch
     * must still be listed.
     */
    fun retry() = run {
        val current = pending ?: return@run
        val canRetry = if (current.has("operation")) session?.canCash == true else session?.canOrder == true
        if (pendingIsMine && canRetry && branches.any { it.id() == current.optString("branch") }) submit(current, retry = true)
    }
    /**
     * Paths, for branch b1: MOVEMENT on shift s1 gives
     * "restaurant/branches/b1/cash/shifts/s1/movements". An order write without "order" gives
     * ".../orders", and with o1 gives ".../orders/o1/rounds".
     */
    private suspend fun submit(memory: JSONObject, retry: Boolean) {
        val targetBranch = memory.getString("branch")
        val operation = memory.optional("operation")
        val result = try {
            io {
                val path = operation?.let {
                    when (it) {
                        "OPEN_SHIFT" -> "cash/shifts"
                        "MOVEMENT" -> "cash/shifts/${memory.getString("shift")}/movements"
                        "PAYMENT" -> "orders/${memory.getString("order")}/payment"
                        "CLOSE_SHIFT" -> "cash/shifts/${memory.getString("shift")}/close"
                        else -> throw IOException("Operación pendiente desconocida")
                    }
                } ?: "orders${memory.optional("order")?.let { "/$it/rounds" }.orEmpty()}"
                val endpoint = "restaurant/branches/$targetBranch/$path"
                val body = memory.getString("body")
                val restaurant = memory.getString("restaurant")
                val user = memory.getString("user")
                if (operation == null) api.post(endpoint, body, restaurant, user, targetBranch)
                else api.cashOperation(endpoint, body, restaurant, user, targetBranch).also { it.getString("id") }
            }
        } catch (failure: ApiFailure) {
            // A rejected cash operation, or a first attempt the server refuses, drops the pending entry.
            val rejectedCash = operation != null && failure.status in listOf(400, 409, 422)
            // Example: a cash write refused with 403 on its first try is dropped, but on retry it
            // is kept. A 500 or 401 always keeps the entry.
            if (!rejectedCash && (retry || failure.status !in listOf(400, 403, 409, 422))) throw failure
            io { vault.clear("pending") }
            pending = null
            // Reloads before throwing, so the screen shows fresh data next to the server's
            // message.
            loadBranch()
            throw failure
        }
        io { vault.clear("pending") }
        pending = null
        // After a success the view switches to the branch the write went to, if it is still
        // listed.
        branches.firstOrNull { it.id() == targetBranch }?.let { branch = it }
        notice = if (operation == null) "Comanda #${result.getInt("number")} confirmada." else "${memory.getString("target")} confirmado."
        loadBranch()
        // New orders and payments open their order's detail from the returned id.
        if (operation == null || operation == "PAYMENT") detailId = result.id()
    }
}
