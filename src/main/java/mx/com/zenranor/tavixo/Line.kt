/*
 * One ordered product with its quantity and an optional note for that line.
 */
package mx.com.zenranor.tavixo

import org.json.JSONObject

data class Line(val product: JSONObject, val quantity: Int, val note: String = "")
