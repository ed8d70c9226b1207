/*
 * Holds one order target: optional table, name, order and total.
 */
package mx.com.zenranor.tavixo

data class Target(
    val tableId: String?,
    val name: String,
    val orderId: String? = null,
    val total: Int? = null
)
