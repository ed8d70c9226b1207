/*
 * The root screen. A ticket takes the whole screen; otherwise it shows the messages, then the
 * session being restored, the login form, or the restaurant's header and branches with one of the
 * order draft, an order's detail or the branch's tables, orders and cash. Every action goes back
 * through TavixoState, and buttons are off while it is busy.
 */
package mx.com.zenranor.tavixo

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * Draws the whole app from one TavixoState: it reads the model's fields on each recomposition and
 * sends every button and edit back as a call on it. The screen is chosen in this order: ticket
 * first, then restoring, then no session, then a draft, then an order's detail, then the branch
 * lists. Nothing here changes state itself except local chip and form fields. The buttons share
 * one enabled flag taken from !model.busy, so no second action can start while one is under way.
 */
private val estados = mapOf(
    "SENT" to "Enviada",
    "PREPARING" to "En preparación",
    "READY" to "Lista",
    "DELIVERED" to "Entregada",
    "CLOSED" to "Cerrada",
)

/** Statuses that advanceOrder moves on. */
private val avanzables = setOf("SENT", "PREPARING", "READY")

/**
 * Maps a server status to its Spanish label and falls back to the raw text for an unknown status;
 * a missing status gives the empty string from optString.
 */
private fun estado(json: JSONObject) = json.optString("status").let { estados[it] ?: it }

@Composable
fun TavixoScreen(model: TavixoState) {
    // The ticket is read once into a local so the null check smart-casts it for TicketScreen;
    // session, draft and detail below are read the same way.
    val ticket = model.ticket
    Column(Modifier.safeDrawingPadding()) {
        // Error and notice sit outside the branch below, so they show over the ticket and every
        // other view.
        model.error?.let { Text(it, Modifier.padding(20.dp, 8.dp), color = MaterialTheme.colorScheme.error) }
        model.notice?.let { Text(it, Modifier.padding(20.dp, 8.dp)) }
        if (ticket != null) {
            TicketScreen(model, ticket)
        } else {
            Column(
                Modifier.verticalScroll(rememberScrollState()).padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                val session = model.session
                when {
                    // restoring is checked before session, so the login form stays hidden while
                    // the saved session is restored, even though session is still null.
                    model.restoring -> Restaurando(model)
                    session == null -> Entrada(model)
                    else -> {
                        Encabezado(model, session)
                        val draft = model.draft
                        val detail = model.detail
                        // A draft wins over an open order, so a round started from Detalle hides
                        // the order until it is sent or cancelled.
                        when {
                            draft != null -> Borrador(model, draft)
                            detail != null -> Detalle(model, session, detail)
                            else -> Sucursal(model, session)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun Restaurando(model: TavixoState) {
    Text("Recuperando tu sesión…", style = MaterialTheme.typography.titleLarge)
    // restore failed when it is no longer busy and restoring is still set.
    if (!model.busy) {
        Button({ model.restore() }) { Text("Reintentar") }
        OutlinedButton({ model.forget() }) { Text("Usar otra cuenta") }
    }
}

@Composable
private fun Entrada(model: TavixoState) {
    // rememberSaveable keeps the typed slug, email and password when the activity is recreated.
    var slug by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    val puede = !model.busy
    Image(painterResource(R.drawable.tavixo_logo), "Tavixo", Modifier.size(96.dp))
    Text("Entrar", style = MaterialTheme.typography.headlineMedium)
    Field(slug, { slug = it }, "Restaurante", puede)
    Field(email, { email = it }, "Correo", puede, keyboard = KeyboardType.Email)
    Field(password, { password = it }, "Contraseña", puede, keyboard = KeyboardType.Password)
    Button({ model.login(slug, email, password) }, enabled = puede) { Text("Iniciar sesión") }
}

@Composable
private fun Encabezado(model: TavixoState, session: Session) {
    val puede = !model.busy
    val logo = model.logo
    // The restaurant's logo bitmap is used when the model has one; otherwise its name is shown as
    // a heading.
    if (logo != null) {
        Image(logo.asImageBitmap(), session.restaurantName, Modifier.size(72.dp))
    } else {
        Text(session.restaurantName, style = MaterialTheme.typography.headlineMedium)
    }
    Text("${session.userName} · ${session.role}")
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton({ model.reload() }, enabled = puede) { Text("Actualizar") }
        TextButton({ model.logout() }, enabled = puede) { Text("Cerrar sesión") }
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // A chip is selected when its id equals the current branch's id; id() throws for a branch
        // without "id".
        model.branches.forEach { sucursal ->
            FilterChip(
                selected = model.branch?.id() == sucursal.id(),
                onClick = { model.selectBranch(sucursal) },
                label = { Text(sucursal.optString("name")) },
                enabled = puede,
            )
        }
    }
    // Any pending write is listed, but the retry button appears only when pendingIsMine is set.
    model.pending?.let { pendiente ->
        Tile {
            Text("Pendiente de confirmar · ${pendiente.optString("target")}")
            if (model.pendingIsMine) Button({ model.retry() }, enabled = puede) { Text("Reintentar envío") }
        }
    }
}

/** Every edit goes through changeDraft with a copy of the draft. */
@Composable
private fun Borrador(model: TavixoState, draft: Draft) {
    // Starts on the first category's id, or null when there are none, in which case no product
    // matches the filter below.
    var categoria by rememberSaveable { mutableStateOf(draft.categories.firstOrNull()?.id()) }
    val puede = !model.busy
    Text(draft.target.name, style = MaterialTheme.typography.headlineMedium)
    // review false shows the editor; review true shows a read-only summary with the send button.
    if (!draft.review) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            draft.categories.forEach { categoriaActual ->
                FilterChip(
                    selected = categoria == categoriaActual.id(),
                    onClick = { categoria = categoriaActual.id() },
                    label = { Text(categoriaActual.optString("name")) },
                )
            }
        }
        // Only products whose categoryId equals the chosen category are listed.
        draft.products.filter { it.optString("categoryId") == categoria }.forEach { producto ->
            OutlinedButton({
                // Tapping a product already in the draft adds one to its line, capped at 100;
                // otherwise it appends a new line with quantity 1. A line at 100 stays at 100.
                val linea = draft.lines.indexOfFirst { it.product.id() == producto.id() }
                val lineas = if (linea < 0) {
                    draft.lines + Line(producto, 1)
                } else {
                    draft.lines.mapIndexed { i, it -> if (i == linea) it.copy(quantity = minOf(it.quantity + 1, 100)) else it }
                }
                // The draft is never changed in place: a copy with the new lines goes to
                // changeDraft.
                model.changeDraft(draft.copy(lines = lineas))
            }, enabled = puede) {
                Text("${producto.optString("name")} · ${money(producto.optLong("priceCents"))}")
            }
        }
        // cambiar swaps in the edited line at index i and leaves the others as they were.
        draft.lines.forEachIndexed { i, linea ->
            fun cambiar(nueva: Line) =
                model.changeDraft(draft.copy(lines = draft.lines.mapIndexed { j, it -> if (j == i) nueva else it }))
            Tile {
                Text("${linea.quantity}x ${linea.product.optString("name")}")
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The two buttons keep every quantity between 1 and 100: minus is off at 1 and
                    // plus is off at 100.
                    OutlinedButton({ cambiar(linea.copy(quantity = linea.quantity - 1)) }, enabled = puede && linea.quantity > 1) { Text("−") }
                    OutlinedButton({ cambiar(linea.copy(quantity = linea.quantity + 1)) }, enabled = puede && linea.quantity < 100) { Text("+") }
                }
                // An edit longer than 300 characters is dropped whole rather than cut short, so
                // the note keeps its last accepted text.
                Field(linea.note, { if (it.length <= 300) cambiar(linea.copy(note = it)) }, "Nota de la línea", puede)
            }
        }
        // Same rule for the order's note, with a 500-character limit.
        Field(draft.note, { if (it.length <= 500) model.changeDraft(draft.copy(note = it)) }, "Nota de la comanda", puede)
        // Review needs at least one line.
        Button({ model.changeDraft(draft.copy(review = true)) }, enabled = puede && draft.lines.isNotEmpty()) {
            Text("Revisar comanda")
        }
    } else {
        Tile {
            draft.lines.forEach { linea ->
                Text("${linea.quantity}x ${linea.product.optString("name")} · ${money(linea.quantity * linea.product.optLong("priceCents"))}")
                if (linea.note.isNotBlank()) Text("Nota · ${linea.note}")
            }
            if (draft.note.isNotBlank()) Text("Nota de la comanda · ${draft.note}")
        }
        Button({ model.sendOrder() }, enabled = puede) { Text("Enviar comanda") }
        OutlinedButton({ model.changeDraft(draft.copy(review = false)) }, enabled = puede) { Text("Seguir editando") }
    }
    // Setting the draft to null leaves the draft view for the detail or branch view.
    TextButton({ model.changeDraft(null) }, enabled = puede) { Text("Cancelar comanda") }
}

@Composable
private fun Detalle(model: TavixoState, session: Session, order: JSONObject) {
    val puede = !model.busy
    val cerrada = order.optString("status") == "CLOSED"
    Text("Comanda #${order.optInt("number")}", style = MaterialTheme.typography.headlineMedium)
    Text("${order.optString("tableName")} · ${estado(order)}")
    Text("Total · ${money(order.optLong("totalCents"))}", style = MaterialTheme.typography.titleLarge)
    order.optString("notes").takeIf(String::isNotBlank)?.let { Text("Nota · $it") }
    // A missing "rounds" array gives an empty list, so no round tiles are drawn.
    order.optJSONArray("rounds")?.objects().orEmpty().forEach { ronda ->
        Tile {
            Text("Ronda ${ronda.optInt("number")} · ${estado(ronda)}", style = MaterialTheme.typography.titleMedium)
            ronda.optJSONArray("items")?.objects().orEmpty().forEach { item ->
                Text("${item.optInt("quantity")}x ${item.optString("productName")}")
                item.optString("notes").takeIf(String::isNotBlank)?.let { Text("Nota · $it") }
            }
            ronda.optString("notes").takeIf(String::isNotBlank)?.let { Text("Nota · $it") }
            // Each round can be moved on from SENT, PREPARING or READY; the order-level button
            // below uses the same set.
            if (ronda.optString("status") in avanzables) {
                OutlinedButton({ model.advanceOrder(order, ronda) }, enabled = puede) { Text("Avanzar ronda ${ronda.optInt("number")}") }
            }
        }
    }
    if (order.optString("status") in avanzables) {
        Button({ model.advanceOrder(order) }, enabled = puede) { Text("Avanzar comanda") }
    }
    OutlinedButton({
        // The target carries the table, this order's id and its total as shown now, so the new
        // round is sent against this order; the button is off once the order is CLOSED.
        model.compose(Target(order.optional("tableId"), order.optString("tableName"), order.id(), order.optInt("totalCents")))
    }, enabled = puede && model.canStartOrder && !cerrada) { Text("Nueva ronda") }
    OutlinedButton({ model.loadTicket(order) }, enabled = puede) { Text("Ver ticket") }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton({ model.refreshOrder() }, enabled = puede) { Text("Actualizar comanda") }
        // Back sets detailId to null directly, not through a method.
        TextButton({ model.detailId = null }, enabled = puede) { Text("Volver") }
    }
    // The charge form appears only for a DELIVERED order and a session with canCash.
    if (order.optString("status") == "DELIVERED" && session.canCash) CobrarCuenta(model, order)
}

@Composable
private fun Sucursal(model: TavixoState, session: Session) {
    Text("Mesas", style = MaterialTheme.typography.headlineMedium)
    if (model.tables.isEmpty()) Text("No hay mesas activas.")
    model.tables.forEach { mesa ->
        Tile {
            Text(mesa.optString("name"), style = MaterialTheme.typography.titleMedium)
            // Starting an order also needs canStartOrder, besides not being busy.
            Button({ model.compose(Target(mesa.id(), mesa.optString("name"))) }, enabled = !model.busy && model.canStartOrder) {
                Text("Nueva comanda")
            }
        }
    }
    Text("Comandas", style = MaterialTheme.typography.headlineMedium)
    if (model.orders.isEmpty()) Text("No hay comandas.")
    model.orders.forEach { comanda ->
        Tile {
            Text("Comanda #${comanda.optInt("number")} · ${comanda.optString("tableName")}", style = MaterialTheme.typography.titleMedium)
            Text("${estado(comanda)} · ${money(comanda.optLong("totalCents"))}")
            // Opening an order only sets detailId on the model.
            OutlinedButton({ model.detailId = comanda.id() }, enabled = !model.busy) { Text("Abrir comanda #${comanda.optInt("number")}") }
        }
    }
    // The cash panel is shown only when the session has canCash.
    if (session.canCash) CajaPanel(model)
}
