/*
 * The app's private storage of small strings: the refresh token under "refresh" and the pending
 * write under "pending". Every write and clear is committed to disk before it returns, and throws
 * when it could not be.
 */
package mx.com.zenranor.tavixo

import android.app.Application
import android.content.Context

class Vault(application: Application) {
    private val preferences = application.getSharedPreferences("vault", Context.MODE_PRIVATE)

    fun read(key: String): String? = preferences.getString(key, null)
    fun has(key: String) = preferences.contains(key)
    fun write(key: String, value: String) = check(preferences.edit().putString(key, value).commit())
    fun clear(key: String) = check(preferences.edit().remove(key).commit())
}
