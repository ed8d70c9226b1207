/*
 * Builds the Compose screens for charging an order, running a cash-register shift and showing a
 * sale ticket, all read from server JSON held in TavixoState. User actions go back through
 * TavixoState methods. CobrarCuenta and CajaPanel keep typed amounts as text and convert them to
 * cents with importeCentavos only to preview and validate. They pass the raw text to charge,
 * openShift, closeShift or movement. Both put a review step before submitting and disable controls
 * while canOperateCash is false or busy is true. TicketScreen lists order lines and payment and
 * exports state.ticketPdf through the system create-document picker.
 */
package mx.com.zenranor.tavixo

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONObject

// Formats an ISO instant in Mexico City time; returns the raw text if it cannot be parsed.
fun fechaOperacion(texto: String): String =
    runCatching {
        // runCatching covers both an unparsable instant in Instant.parse and a failing formatter,
        // so a malformed or blank timestamp is shown as received instead of crashing the screen.
        DateTimeFormatter.ofPattern("dd MMM yyyy HH:mm", Locale.forLanguageTag("es-MX"))
            .withZone(ZoneId.of("America/Mexico_City"))
            .format(Instant.parse(texto))
    }.getOrDefault(texto)

/**
 * Collects the payment method and amounts for one order, previews the breakdown from calcularCobro
 * and submits through state.charge only after a confirmation dialog.
 */
@Composable
fun CobrarCuenta(state: TavixoState, order: JSONObject) {
    // Keying on id(order) gives each order its own saved inputs, so moving to another order starts
    // again from cash with empty fields.
    var metodo by rememberSaveable(id(order)) { mutableStateOf("CASH") }
    var recibido by rememberSaveable(id(order)) { mutableStateOf("") }
    var tarjeta by rememberSaveable(id(order)) { mutableStateOf("") }
    var referencia by rememberSaveable(id(order)) { mutableStateOf("") }
    // Also keyed on the order total, so an open confirmation closes by itself if the total changes
    // under it and the user must review the new amount.
    var confirmar by remember(id(order), order.optLong("totalCents")) { mutableStateOf(false) }
    val focusManager = LocalFocusManager.current
    val total = order.getLong("totalCents")
    // A null result means the inputs don't yet form a valid payment; that disables "Revisar pago"
    // and hides the breakdown and dialog.
    val desglose =
        calcularCobro(total, metodo, importeCentavos(recibido), importeCentavos(tarjeta), referencia)
    val puede = state.canOperateCash && !state.busy

    Tile {
        Text("Cobrar cuenta", style = MaterialTheme.typography.titleLarge)
        Text("Total · ${money(total)}")
        for ((value, label) in listOf(
            "CASH" to "Efectivo",
            "CARD" to "Tarjeta",
            "MIXED" to "Efectivo y tarjeta",
        )) {
            // Changing method clears all three inputs so amounts typed for a previous method never
            // feed calcularCobro for the new one.
            FilterChip(
                selected = metodo == value,
                onClick = {
                    metodo = value
                    recibido = ""
                    tarjeta = ""
                    referencia = ""
                },
                label = { Text(label) },
                enabled = puede,
            )
        }
        if (metodo == "MIXED") {
            // Only the mixed method asks for a card amount; the cash field below is shown for cash
            // and mixed, and the reference for card and mixed.
            Field(tarjeta, { tarjeta = it }, "Importe con tarjeta", puede, keyboard = KeyboardType.Decimal)
        }
        if (metodo != "CARD") {
            Field(recibido, { recibido = it }, "Efectivo recibido", puede, keyboard = KeyboardType.Decimal)
        }
        if (metodo != "CASH") {
            // An edit that would exceed 80 characters is dropped whole, not truncated, so the
            // field keeps its previous text.
            Field(referencia, { if (it.length <= 80) referencia = it }, "Folio de la terminal", puede)
            Text("Registra el pago realizado en tu terminal.")
        }
        if (desglose != null) {
            Text("Efectivo aplicado · ${money(desglose.efectivo)}")
            Text("Tarjeta · ${money(desglose.tarjeta)}")
            Text("Cambio · ${money(desglose.cambio)}", style = MaterialTheme.typography.titleMedium)
        }
        // Only a warning: charging stays enabled without an open shift.
        if (state.cash?.optJSONObject("active") == null) {
            Text("No hay un turno de caja abierto. El cobro quedará registrado sin turno. Abre Caja antes de cobrar si deseas incluirlo en el turno.")
        }
        // Clearing focus first commits the keyboard and hides it before the dialog appears.
        Button(
            onClick = {
                focusManager.clearFocus()
                confirmar = true
            },
            enabled = puede && desglose != null,
        ) {
            Text("Revisar pago")
        }
    }

    // The dialog needs a non-null breakdown as well as the flag, because recomposition with
    // changed state could make calcularCobro return null.
    if (confirmar && desglose != null) {
        AlertDialog(
            onDismissRequest = { confirmar = false },
            confirmButton = {
                Button(
                    onClick = {
                        confirmar = false
                        state.charge(order, metodo, recibido, tarjeta, referencia)
                    },
                    enabled = puede,
                ) {
                    Text("Confirmar cobro")
                }
            },
            dismissButton = { TextButton({ confirmar = false }) { Text("Revisar") } },
            title = { Text("Confirmar cobro de comanda #${order.optInt("number")}") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Total · ${money(total)}")
                    Text("Efectivo · ${money(desglose.efectivo)}")
                    Text("Tarjeta · ${money(desglose.tarjeta)}")
                    Text("Cambio · ${money(desglose.cambio)}")
                    // Shows the trimmed reference, while the untrimmed text is what charge
                    // receives.
                    if (metodo != "CASH") Text("Folio · ${referencia.trim()}")
                    Text("Se cerrará la cuenta y quedará libre la mesa.")
                }
            },
        )
    }
}

/**
 * Shows the current shift or a closed state, offers open, withdrawal, expense and close actions
 * through one shared dialog, and lists closed shifts on demand.
 */
@Composable
fun CajaPanel(state: TavixoState) {
    val caja = state.cash
    val active = caja?.optJSONObject("active")
    // The pending action is keyed on the active shift and its revision, so any server update to
    // the shift closes an open dialog instead of acting on stale figures.
    var accion by remember(active?.let(::id), active?.optInt("revision")) {
        mutableStateOf<String?>(null)
    }
    // These three are keyed on accion, so choosing or cancelling an action resets the amount,
    // reason and review step together.
    var importe by remember(accion) { mutableStateOf("") }
    var motivo by remember(accion) { mutableStateOf("") }
    var confirmar by remember(accion) { mutableStateOf(false) }
    var historialVisible by remember { mutableStateOf(false) }
    val puede = state.canOperateCash && !state.busy
    val focusManager = LocalFocusManager.current

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Caja por turnos", style = MaterialTheme.typography.headlineMedium)
        when {
            // A null cash object means nothing has been loaded yet, as distinct from a loaded
            // state with no active shift.
            caja == null -> Text("Actualiza para consultar la caja.")

            active == null -> Tile {
                Text("Caja cerrada", style = MaterialTheme.typography.titleLarge)
                Text("Abre un turno antes de empezar a cobrar para incluir los pagos en la caja.")
                Button({ accion = "OPEN" }, enabled = puede) { Text("Abrir turno") }
            }

            else -> {
                // getJSONObject throws if an active shift arrives without a summary; optional
                // fields elsewhere use opt* defaults.
                val summary = active.getJSONObject("summary")
                Tile {
                    Text("Turno abierto", style = MaterialTheme.typography.titleLarge)
                    Text(
                        "Abrió ${active.optString("openedByName")}" +
                            " · ${fechaOperacion(active.optString("openedAt"))}",
                    )
                    Text("Fondo inicial · ${money(active.optLong("openingCents"))}")
                    ResumenCaja(summary)
                    OutlinedButton({ accion = "WITHDRAWAL" }, enabled = puede) { Text("Registrar retiro") }
                    OutlinedButton({ accion = "EXPENSE" }, enabled = puede) { Text("Registrar gasto") }
                    Button({ accion = "CLOSE" }, enabled = puede) { Text("Cerrar turno") }
                }
                val movimientos = summary.optJSONArray("movements")?.objects().orEmpty()
                if (movimientos.isNotEmpty()) {
                    Text("Movimientos del turno", style = MaterialTheme.typography.titleLarge)
                    movimientos.forEach { movimiento ->
                        Tile {
                            Text(if (movimiento.optString("kind") == "WITHDRAWAL") "Retiro" else "Gasto")
                            Text(money(movimiento.optLong("amountCents")), style = MaterialTheme.typography.titleMedium)
                            Text(movimiento.optString("reason"))
                            Text(
                                "${movimiento.optString("actorName")} · " +
                                    fechaOperacion(movimiento.optString("createdAt")),
                            )
                        }
                    }
                    // The movements array may hold fewer entries than movementCount; the note
                    // appears only when some were left out.
                    if (summary.optInt("movementCount") > movimientos.size) {
                        Text(
                            "Se muestran los últimos ${movimientos.size} movimientos" +
                                " de ${summary.optInt("movementCount")}.",
                        )
                    }
                }
            }
        }

        val historial = caja?.optJSONArray("history")?.objects().orEmpty()
        if (historial.isNotEmpty()) {
            TextButton({ historialVisible = !historialVisible }) {
                Text(if (historialVisible) "Ocultar turnos cerrados" else "Ver turnos cerrados")
            }
            if (historialVisible) {
                historial.forEach { cierre ->
                    Tile {
                        Text(
                            "Cierre · ${fechaOperacion(cierre.optString("closedAt"))}",
                            style = MaterialTheme.typography.titleMedium,
                        )
                        Text("Cerró ${cierre.optString("closedByName")}")
                        Text("Fondo inicial · ${money(cierre.optLong("openingCents"))}")
                        cierre.optJSONObject("snapshot")?.let { ResumenCaja(it) }
                        Text("Efectivo contado · ${money(cierre.optLong("countedCents"))}")
                        Text("Notas · ${cierre.optString("notes").ifBlank { "Sin notas" }}")
                    }
                }
                // The non-null assertion holds because a non-empty history could only come from a
                // non-null caja. Reaching historyLimit means older shifts may be missing.
                if (historial.size >= caja!!.optInt("historyLimit")) {
                    Text("Se muestran los últimos ${historial.size} turnos cerrados.")
                }
            }
        }
    }

    // One dialog serves all four actions; any unknown mode falls through to the close title.
    accion?.let { modo ->
        val titulo = when (modo) {
            "OPEN" -> "Abrir turno"
            "WITHDRAWAL" -> "Registrar retiro"
            "EXPENSE" -> "Registrar gasto"
            else -> "Cerrar turno"
        }
        val centavos = importeCentavos(importe)
        val movimiento = modo in setOf("WITHDRAWAL", "EXPENSE")
        // With no active shift the expected cash is 0, which makes the movement range 1..0 empty,
        // so withdrawals and expenses cannot validate.
        val esperado = active?.optJSONObject("summary")?.optLong("expectedCents") ?: 0L
        // For OPEN and CLOSE any amount importeCentavos accepts is valid. A withdrawal or expense
        // must be between 1 cent and expected cash and needs a reason: with 50000 expected, 60000
        // fails and 50000 passes.
        val valido = centavos != null &&
            (!movimiento || centavos in 1..esperado && motivo.isNotBlank())

        AlertDialog(
            onDismissRequest = { accion = null },
            confirmButton = {
                Button(
                    onClick = {
                        focusManager.clearFocus()
                        // First press shows the review step, second press submits.
                        if (!confirmar) {
                            // The first press only switches to the read-only summary; nothing is
                            // sent until the second press.
                            confirmar = true
                        } else {
                            // Clearing accion first closes the dialog and, through the remember
                            // keys, wipes the amount, reason and review flag before the request
                            // runs.
                            accion = null
                            // Close and movement requests need the active shift object and are
                            // skipped if none is present.
                            when (modo) {
                                "OPEN" -> state.openShift(importe)
                                "CLOSE" -> active?.let { state.closeShift(it, importe, motivo) }
                                else -> active?.let { state.movement(it, modo, importe, motivo) }
                            }
                        }
                    },
                    enabled = puede && valido,
                ) {
                    Text(if (confirmar) "Confirmar" else "Revisar")
                }
            },
            dismissButton = { TextButton({ accion = null }) { Text("Volver") } },
            title = { Text(titulo) },
            text = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    modifier = Modifier.imePadding(),
                ) {
                    if (!confirmar) {
                        Field(
                            importe,
                            { importe = it },
                            if (modo == "OPEN") {
                                "Fondo inicial"
                            } else if (modo == "CLOSE") {
                                "Efectivo contado"
                            } else {
                                "Importe"
                            },
                            puede,
                            keyboard = KeyboardType.Decimal,
                        )
                        // Opening takes only an amount. Closing labels the second field as notes,
                        // while movements require it as a reason.
                        if (modo != "OPEN") {
                            Field(
                                motivo,
                                { if (it.length <= 500) motivo = it },
                                if (movimiento) "Motivo" else "Notas",
                                puede,
                            )
                        }
                        if (movimiento) Text("Disponible · ${money(esperado)}")
                        if (modo == "CLOSE") {
                            Text("Esperado · ${money(esperado)}")
                            // Difference is counted minus expected: counting 10000 against 12000
                            // expected shows -2000.
                            if (centavos != null) Text("Diferencia · ${money(centavos - esperado)}")
                        }
                    } else {
                        // The amount falls back to 0 here only for display; the confirm button
                        // stays disabled while the amount is invalid.
                        Text("Importe · ${money(centavos ?: 0L)}")
                        if (motivo.isNotBlank()) Text(motivo)
                        if (modo == "CLOSE") {
                            Text("Esperado · ${money(esperado)}")
                            Text("Diferencia · ${money((centavos ?: 0L) - esperado)}")
                            Text("Al confirmar se cerrará el turno.")
                        }
                    }
                }
            },
        )
    }
}

/**
 * Renders a shift summary for both the live shift and closed-shift snapshots; every field uses
 * opt* defaults, so missing values show as zero.
 */
@Composable
private fun ResumenCaja(resumen: JSONObject) {
    Text("Cobros · ${resumen.optInt("paymentCount")}")
    Text("Ventas · ${money(resumen.optLong("totalCents"))}")
    Text("Efectivo · ${money(resumen.optLong("cashCents"))}")
    Text("Tarjeta · ${money(resumen.optLong("cardCents"))}")
    Text("Retiros · ${money(resumen.optLong("withdrawalsCents"))}")
    Text("Gastos · ${money(resumen.optLong("expensesCents"))}")
    Text(
        "Efectivo esperado · ${money(resumen.optLong("expectedCents"))}",
        style = MaterialTheme.typography.titleMedium,
    )
    // The difference line appears only when the summary carries that key.
    if (resumen.has("differenceCents")) {
        Text("Diferencia · ${money(resumen.optLong("differenceCents"))}")
    }
}

/**
 * Shows a ticket's header, order lines, totals and payment, and exports the prepared PDF to a file
 * the user picks.
 */
@Composable
fun TicketScreen(state: TavixoState, ticket: JSONObject) {
    val order = ticket.getJSONObject("order")
    // Saved across recreation so the key set at launch survives while the system picker is open.
    var exportarId by rememberSaveable { mutableStateOf<String?>(null) }
    // The picker returns a destination URI or null when cancelled; writing is left to
    // state.saveTicket.
    val elegirDestino = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/pdf"),
    ) { uri ->
        // Only save if the ticket on screen is still the one the export was started for.
        if (uri != null && exportarId == state.ticket?.let {
                "${it.optString("kind")}:${it.optJSONObject("order")?.optString("id")}"
            }) {
            // The key is rebuilt from state.ticket with the same kind:id format set by the export
            // button, so a ticket changed or closed meanwhile is not saved.
            state.saveTicket(uri)
        }
        // Cleared on every result, including cancel, so a later result can't match an old request.
        exportarId = null
    }
    LazyColumn(
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            OutlinedButton({ state.dismissTicket() }, enabled = !state.busy) { Text("Volver a ventas") }
            Text(ticket.optString("title"), style = MaterialTheme.typography.headlineMedium)
            Text(ticket.optString("restaurant"), style = MaterialTheme.typography.titleLarge)
            Text(ticket.optString("branch"))
            ticket.optString("address").takeIf(String::isNotBlank)?.let { Text(it) }
            Text("Comanda #${order.optInt("number")} · ${order.optString("tableName")}")
            Text(fechaOperacion(order.optString("createdAt")))
        }
        // getJSONArray throws if the order has no items array, unlike the optional fields around
        // it.
        items(order.getJSONArray("items").objects()) { item ->
            Tile {
                val quantity = item.optInt("quantity")
                // The quantity prefix appears only above one, so a single unit shows the bare
                // name.
                Text(
                    if (quantity > 1) "(${quantity}x) ${item.optString("productName")}"
                    else item.optString("productName"),
                    style = MaterialTheme.typography.titleMedium,
                )
                val line = item.optJSONArray("lineType")
                // The second element of lineType picks the label; a missing array or an unlisted
                // value shows no line row.
                val name = when (line?.optString(1)) {
                    "1" -> "Completo"
                    "1/2" -> "1/2"
                    "" -> "Solo"
                    else -> null
                }
                name?.let { Text("Línea · $it") }
                val split = item.optJSONArray("split")
                // Likewise for split: unknown values or a missing array print no portion row.
                val portion = when (split?.optString(1)) {
                    "52" -> "5/2"
                    "42" -> "4/2"
                    "" -> "1/1"
                    else -> null
                }
                portion?.let { Text("Porción · $it") }
                item.optJSONArray("extras")?.objects().orEmpty().forEach { extra ->
                    Text("+ (${extra.optInt("quantity", 1)}x) ${extra.optString("name_modifier")}")
                }
                item.optString("notes").takeIf(String::isNotBlank)?.let { Text("Nota · $it") }
                Text("Total de línea · ${money(item.optLong("part_price"))}")
            }
        }
        item {
            Tile {
                Text(
                    "Total · ${money(order.optLong("totalCents"))}",
                    style = MaterialTheme.typography.titleLarge,
                )
                ticket.optJSONObject("payment")?.let { payment ->
                    val metodo = payment.optString("method")
                    // Any method other than CARD or MIXED, including a missing one, is labelled
                    // cash.
                    Text(
                        when (metodo) {
                            "CARD" -> "Tarjeta"
                            "MIXED" -> "Efectivo y tarjeta"
                            else -> "Efectivo"
                        },
                    )
                    Text("Efectivo · ${money(payment.optLong("cashAmountCents"))}")
                    Text("Tarjeta · ${money(payment.optLong("cardAmountCents"))}")
                    Text("Cambio · ${money(payment.optLong("changeCents"))}")
                    payment.optString("reference").takeIf(String::isNotBlank)?.let {
                        Text("Folio · $it")
                    }
                    Text(fechaOperacion(payment.optString("createdAt")))
                }
                Text(ticket.optString("notice"))
                Button(
                    onClick = {
                        exportarId = "${ticket.getString("kind")}:${order.getString("id")}"
                        elegirDestino.launch(
                            "tavixo-${ticket.optString("kind").lowercase(Locale.ROOT)}" +
                                "-${order.optInt("number")}.pdf",
                        )
                    },
                    enabled = !state.busy && state.ticketPdf != null,
                ) {
                    Text("Exportar PDF")
                }
            }
        }
    }
}
