/*
 * Parses typed amounts into integer cents and checks how a sale is paid. Both functions return
 * null for any invalid input instead of throwing. Amounts in cents from importeCentavos feed
 * calcularCobro, which yields a DesgloseCobro.
 */
package mx.com.zenranor.tavixo

/** Convierte "123.45" exacto (sin coma flotante) a centavos; null si no es un importe válido. */
fun importeCentavos(texto: String): Long? {
    val limpio = texto.trim().replace(',', '.')
    if (!Regex("[0-9]{1,8}(\\.[0-9]{1,2})?").matches(limpio)) return null
    val partes = limpio.split('.')
    // For example, "12,5" becomes "12.5", which gives 12 * 100 + "50" = 1250. Eight whole digits
    // can exceed Int.MAX_VALUE, so the result is capped below.
    val totalCentavos = partes[0].toLong() * 100 +
        partes.getOrElse(1) { "" }.padEnd(2, '0').toLong()
    return totalCentavos.takeIf { it <= Int.MAX_VALUE }
}

/** Desglose del cobro en centavos; null si los datos capturados no son válidos. */
fun calcularCobro(
    total: Long,
    metodo: String,
    efectivoRecibido: Long?,
    tarjetaParcial: Long?,
    referencia: String,
): DesgloseCobro? {
    if (total !in 0..Int.MAX_VALUE) return null
    val tarjeta = when (metodo) {
        "CASH" -> 0L
        "CARD" -> total
        "MIXED" -> (tarjetaParcial ?: return null).takeIf { it > 0L && it < total }
            ?: return null
        else -> return null
    }
    val tieneReferencia = referencia.trim().length in 1..80
    if (metodo != "CASH" && !tieneReferencia) return null
    val efectivo = total - tarjeta
    // In a mixed payment, card 400 on a total of 1000 plus 700 cash received gives recibido 1100,
    // efectivo 600 and cambio 100.
    val recibido = if (metodo == "CARD") total else (efectivoRecibido ?: return null) + tarjeta
    if (total > recibido || recibido > Int.MAX_VALUE) return null
    return DesgloseCobro(efectivo, tarjeta, recibido, recibido - total)
}
