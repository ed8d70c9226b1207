/*
 * The amount and payment rules under charging and the cash shift.
 */
package mx.com.zenranor.tavixo

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/**
 * Plain JUnit tests, with no Android runtime, that check importeCentavos and calcularCobro by
 * value on the inputs they accept and the ones they reject.
 */
class CobrosTest {
    @Test
    fun importeCentavosTakesExactAmountsOnly() {
        assertEquals(12345L, importeCentavos(" 123.45 "))
        // A comma works as the decimal point, and one digit counts as tenths: "12,5" gives 1250.
        assertEquals(1250L, importeCentavos("12,5"))
        // The largest accepted amount is Int.MAX_VALUE cents; one cent more returns null.
        assertEquals(Int.MAX_VALUE.toLong(), importeCentavos("21474836.47"))
        listOf("", "-1", "1.234", "1e3", "123456789", "21474836.48").forEach { assertNull(it, importeCentavos(it)) }
    }

    @Test
    fun calcularCobroSplitsEachMethodAndRefusesShortPayments() {
        assertEquals(DesgloseCobro(1000, 0, 1500, 500), calcularCobro(1000, "CASH", 1500, null, ""))
        assertEquals(DesgloseCobro(0, 1000, 1000, 0), calcularCobro(1000, "CARD", null, null, "A1"))
        // Of 1000, the card pays 400, leaving 600 in cash; 700 received makes 1100 in all and 100
        // in change.
        assertEquals(DesgloseCobro(600, 400, 1100, 100), calcularCobro(1000, "MIXED", 700, 400, "A1"))
        assertNull(calcularCobro(1000, "CASH", 999, null, ""))
        assertNull(calcularCobro(1000, "CARD", null, null, " "))
        assertNull(calcularCobro(1000, "MIXED", 0, 1000, "A1"))
        assertNull(calcularCobro(1000, "MIXED", null, 400, "A1"))
        assertNull(calcularCobro(1000, "CHEQUE", 1000, null, ""))
    }
}
