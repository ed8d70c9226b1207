/*
 * The app's jobs, each run from MainActivity as a user runs it, against the stand-in backend with
 * its seeded accounts.
 */
package mx.com.zenranor.tavixo

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.WindowManager
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.Backend

/**
 * Runs MainActivity under Robolectric with native graphics and works it as a user would: nodes are
 * found by their visible text, clicked or typed into, and each step then waits until TavixoState
 * is no longer busy and Compose is idle. The Backend rule is set up before the compose rule. Each
 * test opens the activity, logs in with one of the seeded accounts and checks shown text, vault
 * entries, window flags or pixel colours. SLUG and the email-to-password pairs must match the
 * accounts the Backend seeds.
 */
const val SLUG = "fonda-del-sur"
val OWNER = "olga@fonda.example" to "duena123"
val WAITER = "mario@fonda.example" to "mesero123"
val CASHIER = "carla@fonda.example" to "caja123"

/** Runs the main looper until the action under way ends; the server's answers resume there. */
fun TavixoState.settle() = apply {
    // Waits at most 20 seconds, so an action that never ends fails at the next assertion instead
    // of hanging. The short sleep gives background work time to post its answer to the main
    // looper. apply returns the model, so calls like settle().draft can be chained.
    val end = System.currentTimeMillis() + 20_000
    while (busy && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

/** Sends an order for Mesa 1 through the app's draft, as the editor builds it. */
fun TavixoState.placeOrder(vararg lines: Pair<String, Int>) {
    compose(Target("t1", "Mesa 1"))
    // draft!! fails here if compose produced no draft.
    val draft = settle().draft!!
    // Each id is looked up in the draft's own product list, so first throws for an id that is not
    // on the menu. review = true skips the editor, so sendOrder can follow at once.
    changeDraft(draft.copy(lines = lines.map { (id, quantity) -> Line(draft.products.first { it.id() == id }, quantity) }, review = true))
    sendOrder()
    settle()
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppTest {
    @get:Rule(order = 0)
    val backend = Backend()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private val application = ApplicationProvider.getApplicationContext<Application>()
    private val vault = Vault(application)
    private lateinit var activity: MainActivity
    private lateinit var model: TavixoState
    private var scenario: ActivityScenario<MainActivity>? = null

    /**
     * The ViewModel factory keeps the first test's Application in a static field; each test has
     * its own, as each process has on a device.
     */
    @Before
    fun forgetTheLastApplication() {
        // Clears the private static _instance by reflection, so the next factory is built with
        // this test's Application.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }

    private fun open(): ActivityScenario<MainActivity> {
        // onActivity captures the activity and the ViewModel it uses, since ViewModelProvider
        // returns the same instance for the same activity.
        val launched = ActivityScenario.launch(MainActivity::class.java).onActivity {
            activity = it
            model = ViewModelProvider(it)[TavixoState::class.java]
        }
        scenario = launched
        settle()
        return launched
    }

    @After
    fun close() {
        scenario?.close()
    }

    private fun settle() {
        model.settle()
        compose.waitForIdle()
    }

    /**
     * Needs a click action, so a plain Text with the same words is never picked.
     */
    private fun node(text: String) = compose.onAllNodes(hasText(text) and hasClickAction()).onFirst()

    /** Scrolls to the node, where it lies in a scrolling column (dialogs don't scroll). */
    private fun SemanticsNodeInteraction.reached() = apply { runCatching { performScrollTo() } }

    private fun click(text: String) {
        // Every click waits for the action it started to finish before the next step.
        node(text).reached().performClick()
        settle()
    }

    private fun type(label: String, text: String) =
        compose.onAllNodes(hasText(label) and hasSetTextAction()).onFirst().reached().performTextReplacement(text)

    /**
     * Matches a substring, so shows("(503)") finds it inside a longer error.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).onFirst().reached().assertIsDisplayed()

    /**
     * Matches the exact text and requires no node at all, not just one off screen.
     */
    private fun absent(text: String) = assertTrue(compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty())

    private fun login(account: Pair<String, String>) {
        open()
        type("Restaurante", SLUG)
        type("Correo", account.first)
        type("Contraseña", account.second)
        click("Iniciar sesión")
    }

    private fun hasColour(text: String, colour: Long): Boolean {
        val bounds = node(text).reached().fetchSemanticsNode().boundsInRoot
        val picture = compose.onRoot().captureToImage().asAndroidBitmap()
        // Samples one row of pixels through the node's vertical centre and passes if any pixel
        // equals the colour; the Long is cut to its Int ARGB value to compare with getPixel.
        return (bounds.left.toInt() until bounds.right.toInt()).any { picture.getPixel(it, bounds.center.y.toInt()) == colour.toInt() }
    }

    @Test
    fun startsThemedWithScreenshotsBlockedAndRestoresTheSavedSession() {
        // The first open runs with an empty vault.
        open().close()
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        // A separate TavixoApi logs in and stores its refresh token in the same vault, so the next
        // open restores that session.
        TavixoApi(vault).login(SLUG, OWNER.first, OWNER.second)
        val used = vault.read("refresh")!!
        open().close()
        assertEquals("Olga Ruiz", model.session?.userName)
        // Writes back the token that the restore has already used; the backend refuses it, so the
        // third open shows the ended session.
        vault.write("refresh", used)
        open()
        shows("Tu sesión terminó")
        click("Usar otra cuenta")
        shows("Iniciar sesión")
        assertTrue(hasColour("Iniciar sesión", 0xFFA4462A))
    }

    @Test
    fun logsInAndShowsAnErrorForAWrongPassword() {
        // A wrong password shows the same message as an ended session.
        login(WAITER.first to "otra")
        shows("Tu sesión terminó. Entra de nuevo.")
        type("Contraseña", WAITER.second)
        click("Iniciar sesión")
        shows("Mario Díaz · WAITER")
    }

    @Test
    fun logsOutAndRevokesTheRefreshToken() {
        login(WAITER)
        val token = vault.read("refresh")!!
        click("Cerrar sesión")
        shows("Iniciar sesión")
        assertFalse(vault.has("refresh"))
        vault.write("refresh", token)
        // After logout the old token is written back and renew still gets 401, so the server
        // refused it and not only the vault was cleared.
        assertEquals(401, assertThrows(ApiFailure::class.java) { TavixoApi(vault).renew() }.status)
    }

    @Test
    fun switchesAmongTheBranchesTheRoleMayUseAndReloads() {
        login(OWNER)
        shows("Mesa 2")
        absent("Sur")
        click("Norte")
        absent("Mesa 2")
        click("Actualizar")
        // Reload keeps the branch the user picked.
        assertEquals("b2", model.branch?.id())
        shows("Mesa 1")
    }

    @Test
    fun listsTablesAndOrdersAndOpensAndRefreshesAnOrder() {
        login(WAITER)
        absent("Terraza")
        model.placeOrder("p1" to 2)
        click("Volver")
        // Two Enchiladas at $125.50 each give $251.00.
        shows("Enviada · $251.00")
        click("Abrir comanda #1")
        click("Actualizar comanda")
        shows("Ronda 1 · Enviada")
        shows("2x Enchiladas")
    }

    @Test
    fun composesAndSendsANewOrder() {
        login(WAITER)
        click("Nueva comanda")
        absent("Temporada")
        absent("Pozole · $98.00")
        click("Enchiladas · $125.50")
        // Two taps make quantity 2; the + and − that follow return it to 2.
        click("Enchiladas · $125.50")
        click("+")
        click("−")
        click("Bebidas")
        click("Agua de jamaica · $35.00")
        type("Nota de la línea", "Sin cebolla")
        type("Nota de la comanda", "Cumpleaños")
        click("Revisar comanda")
        shows("2x Enchiladas · $251.00")
        click("Enviar comanda")
        shows("Comanda #1 confirmada.")
        // $251.00 of Enchiladas plus $35.00 of agua de jamaica gives $286.00.
        shows("Total · $286.00")
        shows("Nota · Sin cebolla")
    }

    @Test
    fun addsARoundWithTheTotalTheUserSaw() {
        login(WAITER)
        model.placeOrder("p1" to 1)
        click("Nueva ronda")
        click("Bebidas")
        click("Agua de jamaica · $35.00")
        click("Revisar comanda")
        click("Enviar comanda")
        shows("Ronda 2 · Enviada")
        // One Enchiladas at $125.50 plus a $35.00 round gives $160.50.
        shows("Total · $160.50")
    }

    @Test
    fun advancesARoundAndTheWholeOrderThroughTheKitchen() {
        login(WAITER)
        model.placeOrder("p1" to 1)
        click("Avanzar ronda 1")
        shows("Estado actualizado.")
        shows("Mesa 1 · En preparación")
        click("Avanzar comanda")
        // Two advances take the order from PREPARING through READY to DELIVERED, where the button
        // goes away.
        click("Avanzar comanda")
        shows("Mesa 1 · Entregada")
        absent("Avanzar comanda")
    }

    @Test
    fun chargesADeliveredOrderAndShowsItsPaymentTicket() {
        login(CASHIER)
        model.placeOrder("p1" to 1)
        // Three advances take the order from SENT to DELIVERED, the only status that shows the
        // charge form.
        repeat(3) {
            model.advanceOrder(model.detail!!)
            settle()
        }
        click("Efectivo y tarjeta")
        type("Importe con tarjeta", "100")
        // Of $125.50, the card pays $100.00, leaving $25.50 in cash, so $50.00 received gives
        // $24.50 in change.
        type("Efectivo recibido", "50")
        type("Folio de la terminal", "A-77")
        click("Revisar pago")
        click("Confirmar cobro")
        shows("Cobro de comanda #1 confirmado.")
        shows("Mesa 1 · Cerrada")
        click("Ver ticket")
        shows("Comprobante de pago")
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Cambio · $24.50"))
    }

    @Test
    fun runsACashShiftFromOpeningToClosing() {
        login(CASHIER)
        // Opening with $500.00, then withdrawing $100.00 and spending $50.00, leaves $350.00
        // expected, so $340.00 counted gives a difference of -$10.00.
        for ((action, amount, reason) in listOf(
            Triple("Abrir turno", "500", null),
            Triple("Registrar retiro", "100", "Depósito"),
            Triple("Registrar gasto", "50", "Hielo"),
            Triple("Cerrar turno", "340", "Faltan 10"),
        )) {
            click(action)
            type(if (action == "Abrir turno") "Fondo inicial" else if (action == "Cerrar turno") "Efectivo contado" else "Importe", amount)
            reason?.let { type(if (action == "Cerrar turno") "Notas" else "Motivo", it) }
            click("Revisar")
            click("Confirmar")
            if (action == "Registrar gasto") shows("Hielo")
        }
        shows("Cierre de caja confirmado.")
        shows("Caja cerrada")
        click("Ver turnos cerrados")
        shows("Efectivo esperado · $350.00")
        shows("Diferencia · -$10.00")
    }

    @Test
    fun showsTheTicketAndSavesItsPdfThroughThePicker() {
        login(WAITER)
        model.placeOrder("p3" to 2)
        click("Ver ticket")
        shows("Cuenta")
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Exportar PDF"))
        click("Exportar PDF")
        // Robolectric records the picker intent without starting it; the test then returns a
        // document URI backed by an in-memory stream.
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.action)
        val document = Uri.parse("content://documentos/tavixo-account-1.pdf")
        val saved = ByteArrayOutputStream()
        shadowOf(application.contentResolver).registerOutputStream(document, saved)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(document))
        settle()
        shows("Ticket PDF guardado.")
        // The saved bytes must begin with the PDF header.
        assertEquals("%PDF-", saved.toByteArray().take(5).toByteArray().decodeToString())
        click("Volver a ventas")
        shows("Comanda #1")
    }

    @Test
    fun keepsAFailedWriteUntilItsRetryIsConfirmedOnce() {
        login(WAITER)
        // Only the next request is answered with 503.
        backend.answerNext = 503
        model.placeOrder("p1" to 1)
        shows("(503)")
        shows("Pendiente de confirmar · Mesa 1")
        assertTrue(vault.has("pending"))
        // While a write is pending, no new order can be started.
        node("Nueva comanda").assertIsNotEnabled()
        click("Reintentar envío")
        shows("Comanda #1 confirmada.")
        assertNull(model.pending)
        // One order after the retry shows the write reached the server once, not twice.
        assertEquals(1, model.orders.size)
    }

    @Test
    fun themesTheAppWithTheRestaurantBranding() {
        login(OWNER)
        compose.onNodeWithContentDescription("Fonda del Sur").assertIsDisplayed()
        // After login the button colour must come from the restaurant's branding.
        assertTrue(hasColour("Nueva comanda", 0xFF1F5C4A))
    }
}
