/*
 * An immutable order in progress: catalog JSON, chosen lines, a note and a review flag.
 */
package mx.com.zenranor.tavixo

import org.json.JSONObject

data class Draft(
    val target: Target,
    val categories: List<JSONObject>,
    val products: List<JSONObject>,
    val lines: List<Line> = emptyList(),
    val note: String = "",
    val review: Boolean = false,
)
