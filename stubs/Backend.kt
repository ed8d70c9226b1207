/*
 * Stand-in for the restaurant backend at https://backend.example, for the tests and the start
 * command only (it can't be had on these machines). An HTTPS server on 127.0.0.1:443, which the
 * hosts file and trust store that pom.xml hands to the JVM lead the app to, with the key in
 * target/backend.p12. It keeps everything in memory from stubs/seed.json and does the real work:
 * credentials, expiring access tokens, rotating refresh tokens, orders and rounds priced from the
 * catalog, kitchen status moves, payments, cash shifts, tickets (the PDF written with Apache
 * PDFBox), requestIds answered as the first time, and 401, 403, 409 and 422 refusals. As a JUnit
 * rule, each test starts from the seed.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import mx.com.zenranor.tavixo.id
import mx.com.zenranor.tavixo.money
import mx.com.zenranor.tavixo.objects
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.json.JSONArray
import org.json.JSONObject
import org.junit.rules.ExternalResource

/**
 * Each request is handled under a lock on the instance. route serves the logo, sends /api/auth
 * calls to auth, and otherwise checks the bearer token and its expiry in access, the branch's
 * active flag and the user's role or branchId, then gives GETs to read and other methods to write.
 * A write with a requestId runs once and its Answer is cached in answers; a refusal there is
 * cached as a bodiless status. answerNext replaces only such cached answers. total recomputes an
 * order after each change, and pay adds into the branch's open shift.
 */
class Backend : ExternalResource() {
    private class Refusal(val status: Int) : Exception()
    private class Answer(val status: Int, val body: ByteArray = ByteArray(0), val type: String = "application/json", val cookie: String? = null)

    private val seed = JSONObject(File("stubs/seed.json").readText())
    private val restaurant = seed.getJSONObject("restaurant")
    private val users = seed.getJSONArray("users").objects()
    private val branches = seed.getJSONArray("branches").objects()
    private val random = SecureRandom()
    private val access = mutableMapOf<String, Pair<JSONObject, Long>>() // token to user and expiry
    private val refresh = mutableMapOf<String, JSONObject>()
    private val answers = mutableMapOf<String, Answer>() // by requestId
    private val orders = mutableMapOf<String, MutableList<JSONObject>>() // by branch
    private val payments = mutableMapOf<String, JSONObject>() // by order
    private val active = mutableMapOf<String, JSONObject>() // open shift by branch
    private val history = mutableMapOf<String, MutableList<JSONObject>>() // closed shifts by branch
    private var serial = 0
    private var server: HttpsServer? = null

    /** The next write is carried out, but answered with this status, as if its answer were lost. */
    var answerNext: Int? = null

    public override fun before() {
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val store = KeyStore.getInstance("PKCS12")
        File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { store.load(it, password) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, password) }
        val tls = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/") { handle(it) }
            start()
        }
    }

    public override fun after() {
        server?.stop(0)
    }

    /** Every access token stops working, as when it expires. */
    fun expireAccessTokens() = synchronized(this) { access.replaceAll { _, (user, _) -> user to 0L } }

    private fun refuse(status: Int): Nothing = throw Refusal(status)
    private fun json(value: Any, cookie: String? = null) = Answer(200, value.toString().toByteArray(), cookie = cookie)
    private fun token() = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))
    private fun next(prefix: String) = "$prefix${++serial}"
    private fun now() = Instant.now().toString()
    private fun role(user: JSONObject, vararg roles: String) = user.getString("role") in roles

    private fun handle(exchange: HttpExchange) = synchronized(this) {
        val answer = try {
            route(exchange)
        } catch (refusal: Refusal) {
            Answer(refusal.status, JSONObject().put("status", refusal.status).toString().toByteArray())
        }
        exchange.responseHeaders.add("Content-Type", answer.type)
        answer.cookie?.let { exchange.responseHeaders.add("Set-Cookie", "tavixo_refresh=$it; Path=/api/auth; Secure; HttpOnly") }
        exchange.sendResponseHeaders(answer.status, if (answer.body.isEmpty()) -1 else answer.body.size.toLong())
        exchange.responseBody.use { it.write(answer.body) }
    }

    private fun route(exchange: HttpExchange): Answer {
        val path = exchange.requestURI.path
        if (path.startsWith("/branding/")) {
            if (exchange.requestMethod != "GET" || path != restaurant.getJSONObject("branding").getString("logo")) refuse(404)
            return Answer(200, File("stubs/logo.png").readBytes(), "image/png")
        }
        val parts = path.removePrefix("/api/").split('/')
        val text = exchange.requestBody.readBytes().decodeToString()
        val body = if (text.isBlank()) JSONObject() else JSONObject(text)
        if (parts[0] == "auth") return auth(parts.getOrNull(1), exchange.requestHeaders.getFirst("Cookie"), body)
        val (user, expiry) = access[exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")] ?: refuse(401)
        if (expiry < System.currentTimeMillis()) refuse(401)
        if (parts.take(2) != listOf("restaurant", "branches")) refuse(404)
        if (parts.size == 2) return json(JSONArray(branches.map { JSONObject(it, arrayOf("id", "name", "active", "address")) }))
        val branch = branches.firstOrNull { it.id() == parts[2] } ?: refuse(404)
        if (!branch.getBoolean("active") || !role(user, "OWNER", "MANAGER") && user.optString("branchId") != branch.id()) refuse(403)
        val rest = parts.drop(3)
        if (exchange.requestMethod == "GET") return read(branch, user, rest, exchange.requestURI.query.orEmpty().removePrefix("kind="))
        val requestId = body.optString("requestId")
        val change = { write(branch, user, rest, exchange.requestMethod, body) }
        if (requestId.isEmpty()) return change()
        val answer = answers.getOrPut(requestId) {
            try {
                change()
            } catch (refusal: Refusal) {
                Answer(refusal.status)
            }
        }
        return answerNext?.let { answerNext = null; Answer(it) } ?: answer
    }

    private fun auth(action: String?, cookie: String?, body: JSONObject): Answer {
        val old = cookie?.substringAfter("tavixo_refresh=", "")?.substringBefore(';')
        val user = when (action) {
            "login" -> users.firstOrNull {
                body.optString("restaurantSlug") == restaurant.getString("slug") &&
                    it.getString("email") == body.optString("email") && it.getString("password") == body.optString("password")
            }
            "refresh" -> refresh.remove(old)
            "logout" -> return Answer(if (refresh.remove(old) == null) 401 else 204)
            else -> refuse(404)
        } ?: refuse(401)
        val token = token()
        val expiresIn = seed.getLong("expiresIn")
        access[token] = user to System.currentTimeMillis() + expiresIn * 1000
        val renewal = token()
        refresh[renewal] = user
        return json(
            JSONObject().put("accessToken", token).put("expiresIn", expiresIn)
                .put("user", JSONObject(user, arrayOf("id", "name", "role", "branchId")))
                .put("restaurant", JSONObject(restaurant, arrayOf("id", "name", "branding"))),
            renewal,
        )
    }

    private fun read(branch: JSONObject, user: JSONObject, rest: List<String>, kind: String): Answer {
        val branchOrders = orders.getOrPut(branch.id()) { mutableListOf() }
        return when {
            rest.size == 1 && rest[0] in setOf("tables", "categories", "products") -> json(branch.getJSONArray(rest[0]))
            rest == listOf("orders") -> json(JSONArray(branchOrders))
            rest == listOf("cash", "shifts") -> {
                if (!role(user, *cashiers)) refuse(403)
                val limit = seed.getInt("historyLimit")
                json(
                    JSONObject().put("active", active[branch.id()]?.let(::shift) ?: JSONObject.NULL)
                        .put("history", JSONArray(history[branch.id()].orEmpty().take(limit))).put("historyLimit", limit),
                )
            }
            rest.size == 3 && rest[0] == "orders" && rest[2] in setOf("ticket", "ticket.pdf") -> {
                val ticket = ticket(branch, branchOrders.firstOrNull { it.id() == rest[1] } ?: refuse(404), kind)
                if (rest[2] == "ticket") json(ticket) else Answer(200, pdf(ticket), "application/pdf")
            }
            else -> refuse(404)
        }
    }

    private fun write(branch: JSONObject, user: JSONObject, rest: List<String>, method: String, body: JSONObject): Answer {
        val branchOrders = orders.getOrPut(branch.id()) { mutableListOf() }
        if (rest[0] == "cash") return cash(branch, user, rest, body)
        if (rest[0] != "orders") refuse(404)
        val order = rest.getOrNull(1)?.let { id -> branchOrders.firstOrNull { it.id() == id } ?: refuse(404) }
        val action = rest.drop(2).filter { it in setOf("rounds", "status", "payment") }
        if (action.isEmpty() || action == listOf("rounds")) {
            if (method != "POST" || !role(user, "OWNER", "MANAGER", "WAITER", "CASHIER")) refuse(403)
            val items = items(branch, body)
            if (order == null) {
                val table = branch.getJSONArray("tables").objects().firstOrNull { it.id() == body.optString("tableId") && it.getBoolean("active") }
                    ?: refuse(422)
                val created = JSONObject().put("id", next("o")).put("number", branchOrders.size + 1).put("tableId", table.id())
                    .put("tableName", table.getString("name")).put("notes", body.optString("notes")).put("createdAt", now())
                    .put("rounds", JSONArray().put(round(1, items, "")))
                branchOrders.add(created)
                return json(total(created))
            }
            if (order.getString("status") == "CLOSED" || body.optLong("expectedTotalCents", -1) != order.getLong("totalCents")) refuse(409)
            val rounds = order.getJSONArray("rounds")
            rounds.put(round(rounds.length() + 1, items, body.optString("notes")))
            return json(total(order))
        }
        order ?: refuse(404)
        if (action == listOf("payment")) return json(pay(branch, user, order, body))
        if (method != "PATCH") refuse(405)
        val from = body.optString("expectedStatus")
        val to = body.optString("status")
        if (steps.indexOf(to) != steps.indexOf(from) + 1 || to == "SENT") refuse(422)
        val roundId = rest.getOrNull(3)?.takeIf { action.size == 2 }
        val rounds = order.getJSONArray("rounds").objects()
        if (roundId == null) {
            if (order.getString("status") != from) refuse(409)
            rounds.filter { steps.indexOf(it.getString("status")) < steps.indexOf(to) }.forEach { it.put("status", to) }
        } else {
            val round = rounds.firstOrNull { it.id() == roundId } ?: refuse(404)
            if (round.getString("status") != from) refuse(409)
            round.put("status", to)
        }
        return json(total(order))
    }

    private val steps = listOf("SENT", "PREPARING", "READY", "DELIVERED")
    private val cashiers = arrayOf("OWNER", "MANAGER", "CASHIER")

    /** The payment sums a shift keeps. */
    private val sums = arrayOf("paymentCount", "totalCents", "cashCents", "cardCents")

    private fun items(branch: JSONObject, body: JSONObject): JSONArray {
        val lines = body.optJSONArray("items")?.objects().orEmpty()
        if (lines.isEmpty()) refuse(422)
        val categories = branch.getJSONArray("categories").objects()
        return JSONArray(lines.map { line ->
            val product = branch.getJSONArray("products").objects().firstOrNull { it.id() == line.optString("productId") }
            val category = categories.firstOrNull { it.id() == product?.getString("categoryId") }
            if (product == null || !product.getBoolean("active") || !product.getBoolean("available") ||
                category?.getBoolean("active") != true || line.optInt("quantity") !in 1..100
            ) refuse(422)
            JSONObject().put("productId", product.id()).put("productName", product.getString("name"))
                .put("quantity", line.getInt("quantity")).put("notes", line.optString("notes")).put("priceCents", product.getLong("priceCents"))
        })
    }

    private fun round(number: Int, items: JSONArray, notes: String) =
        JSONObject().put("id", next("r")).put("number", number).put("status", "SENT").put("notes", notes).put("items", items)

    /** Sets the order's total from its items, and its status from its least advanced round. */
    private fun total(order: JSONObject): JSONObject {
        val rounds = order.getJSONArray("rounds").objects()
        order.put("totalCents", rounds.sumOf { round -> round.getJSONArray("items").objects().sumOf { it.getLong("priceCents") * it.getInt("quantity") } })
        if (order.optString("status") != "CLOSED") order.put("status", steps[rounds.minOf { steps.indexOf(it.getString("status")) }])
        return order
    }

    private fun pay(branch: JSONObject, user: JSONObject, order: JSONObject, body: JSONObject): JSONObject {
        if (!role(user, *cashiers)) refuse(403)
        val total = order.getLong("totalCents")
        if (order.getString("status") != "DELIVERED" || body.optLong("expectedTotalCents", -1) != total) refuse(409)
        val method = body.optString("method")
        val card = when (method) {
            "CASH" -> 0L
            "CARD" -> total
            "MIXED" -> body.optLong("cardAmountCents").takeIf { it in 1 until total } ?: refuse(422)
            else -> refuse(422)
        }
        val received = body.optLong("receivedCents")
        val reference = body.optString("reference").trim()
        if (received < total || method != "CASH" && reference.isEmpty()) refuse(422)
        payments[order.id()] = JSONObject().put("method", method).put("cashAmountCents", total - card).put("cardAmountCents", card)
            .put("changeCents", received - total).put("reference", reference).put("createdAt", now())
        active[branch.id()]?.let { shift ->
            for ((key, amount) in listOf("paymentCount" to 1L, "totalCents" to total, "cashCents" to total - card, "cardCents" to card)) {
                shift.put(key, shift.optLong(key) + amount)
            }
            shift.put("revision", shift.getInt("revision") + 1)
        }
        return order.put("status", "CLOSED")
    }

    /** The summary of a shift: its sums and expected cash, and its latest movements first. */
    private fun summary(shift: JSONObject): JSONObject {
        val movements = shift.getJSONArray("all").objects()
        fun sum(kind: String) = movements.filter { it.getString("kind") == kind }.sumOf { it.getLong("amountCents") }
        val summary = JSONObject(shift, sums)
        return summary.put("withdrawalsCents", sum("WITHDRAWAL")).put("expensesCents", sum("EXPENSE"))
            .put("expectedCents", shift.getLong("openingCents") + shift.getLong("cashCents") - sum("WITHDRAWAL") - sum("EXPENSE"))
            .put("movementCount", movements.size).put("movements", JSONArray(movements.reversed().take(5)))
    }

    private fun shift(shift: JSONObject) =
        JSONObject(shift, arrayOf("id", "revision", "openedByName", "openedAt", "openingCents")).put("summary", summary(shift))

    private fun cash(branch: JSONObject, user: JSONObject, rest: List<String>, body: JSONObject): Answer {
        if (!role(user, *cashiers)) refuse(403)
        val open = active[branch.id()]
        if (rest.size == 2) {
            if (open != null) refuse(409)
            val opening = body.optLong("openingCents", -1).takeIf { it >= 0 } ?: refuse(422)
            val shift = JSONObject().put("id", next("s")).put("revision", 1).put("openedByName", user.getString("name"))
                .put("openedAt", now()).put("openingCents", opening).put("all", JSONArray())
            for (key in sums) shift.put(key, 0)
            active[branch.id()] = shift
            return json(shift(shift))
        }
        if (open == null || open.id() != rest[2] || body.optInt("expectedRevision") != open.getInt("revision")) refuse(409)
        val summary = summary(open)
        if (rest.getOrNull(3) == "close") {
            val counted = body.optLong("countedCents", -1).takeIf { it >= 0 } ?: refuse(422)
            val closed = JSONObject().put("id", open.id()).put("closedAt", now()).put("closedByName", user.getString("name"))
                .put("openingCents", open.getLong("openingCents")).put("countedCents", counted).put("notes", body.optString("notes"))
                .put("snapshot", summary.put("differenceCents", counted - summary.getLong("expectedCents")))
            history.getOrPut(branch.id()) { mutableListOf() }.add(0, closed)
            active.remove(branch.id())
            return json(closed)
        }
        val amount = body.optLong("amountCents")
        val reason = body.optString("reason").trim()
        if (body.optString("kind") !in setOf("WITHDRAWAL", "EXPENSE") || amount !in 1..summary.getLong("expectedCents") || reason.length !in 1..500) refuse(422)
        open.getJSONArray("all").put(
            JSONObject().put("kind", body.getString("kind")).put("amountCents", amount).put("reason", reason)
                .put("actorName", user.getString("name")).put("createdAt", now()),
        )
        open.put("revision", open.getInt("revision") + 1)
        return json(shift(open))
    }

    private fun ticket(branch: JSONObject, order: JSONObject, kind: String): JSONObject {
        val payment = payments[order.id()]
        if (kind !in setOf("ACCOUNT", "PAYMENT")) refuse(422)
        if (kind == "PAYMENT" && payment == null) refuse(409)
        val items = order.getJSONArray("rounds").objects().flatMap { it.getJSONArray("items").objects() }.map {
            JSONObject(it, arrayOf("quantity", "productName", "notes")).put("part_price", it.getLong("priceCents") * it.getInt("quantity"))
        }
        return JSONObject().put("kind", kind).put("title", if (kind == "ACCOUNT") "Cuenta" else "Comprobante de pago")
            .put("restaurant", restaurant.getString("name")).put("branch", branch.getString("name")).put("address", branch.getString("address"))
            .put("notice", if (kind == "ACCOUNT") "Este documento no es un comprobante de pago." else "Gracias por su visita.")
            .put("order", JSONObject(order, arrayOf("id", "number", "tableName", "createdAt", "totalCents")).put("items", JSONArray(items)))
            .put("payment", if (kind == "PAYMENT") payment else null)
    }

    /** The ticket as a one-page PDF of text lines. */
    private fun pdf(ticket: JSONObject): ByteArray {
        val order = ticket.getJSONObject("order")
        val lines = listOf(ticket.getString("title"), ticket.getString("restaurant"), ticket.getString("branch"), ticket.getString("address"),
            "Comanda #${order.getInt("number")} · ${order.getString("tableName")}", order.getString("createdAt")) +
            order.getJSONArray("items").objects().map { "${it.getInt("quantity")}x ${it.getString("productName")} · ${money(it.getLong("part_price"))}" } +
            "Total · ${money(order.getLong("totalCents"))}" +
            ticket.optJSONObject("payment")?.let { listOf("Pago · ${it.getString("method")}", "Cambio · ${money(it.getLong("changeCents"))}") }.orEmpty() +
            ticket.getString("notice")
        return PDDocument().use { document ->
            val page = PDPage(PDRectangle(240f, 60f + 14f * lines.size))
            document.addPage(page)
            PDPageContentStream(document, page).use { text ->
                text.beginText()
                text.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA), 9f)
                text.setLeading(14f)
                text.newLineAtOffset(16f, page.mediaBox.height - 30f)
                lines.forEach { text.showText(it); text.newLine() }
                text.endText()
            }
            ByteArrayOutputStream().also(document::save).toByteArray()
        }
    }
}
