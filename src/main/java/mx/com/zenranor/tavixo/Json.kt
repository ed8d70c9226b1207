/*
 * Readers for the server's JSON: optional strings, arrays of objects and ids.
 */
package mx.com.zenranor.tavixo

import org.json.JSONArray
import org.json.JSONObject

/** The value under key as text; null when the key is absent or JSON null. */
fun JSONObject.optional(key: String): String? = if (isNull(key)) null else getString(key)

fun JSONArray.objects(): List<JSONObject> = List(length(), ::getJSONObject)

/** Throws when the object has no "id". */
fun id(json: JSONObject): String = json.getString("id")

// Both forms compile to id(JSONObject) on the JVM, so this one is renamed there.
@JvmName("idOf")
fun JSONObject.id(): String = id(this)
