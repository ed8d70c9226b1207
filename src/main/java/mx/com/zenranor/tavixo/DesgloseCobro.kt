/*
 * Holds the amounts in cents that calcularCobro computes for one payment.
 */
package mx.com.zenranor.tavixo

data class DesgloseCobro(
    val efectivo: Long,
    val tarjeta: Long,
    val recibido: Long,
    val cambio: Long,
)
