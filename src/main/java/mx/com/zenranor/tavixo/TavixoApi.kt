/*
 * Wraps the backend's HTTP API around a short-lived bearer Session and a refresh token kept in the
 * vault under "refresh". login and renew go through authenticate, which saves the refresh cookie
 * and the parsed Session together. Every other call starts from current(), which renews when the
 * session is missing or within 45 seconds of expiry. Reads retry once after a 401 by renewing.
 * Writes first check the session's restaurant, user, branch and permission flags locally, and drop
 * the session on a 401. request() builds every call with the origin, the api prefix, JSON headers
 * and one-shot bodies.
 */
package mx.com.zenranor.tavixo

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.SystemClock
import android.util.Base64

import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import okio.BufferedSink

import org.json.JSONArray
import org.json.JSONObject

/**
 * The default client never follows redirects or retries failed connections, and caps each whole
 * call at 25 seconds.
 */
class TavixoApi(
    private val vault: Vault,
    private val client: OkHttpClient = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .callTimeout(25, TimeUnit.SECONDS).build()
) {
    private val origin = "https://backend.example".toHttpUrl()
    /**
     * Replaced only by authenticate and cleared by forgetSession, so callers can read it but never
     * set it.
     */
    var session: Session? = null
        private set

    /**
     * Builds the request as a POST with a JSON body when body is non-null, and as a GET otherwise;
     * token and refresh add the optional auth headers.
     */
    private fun request(path: String, body: String?, token: String?, refresh: String?): Request {
        val url = origin.newBuilder().addPathSegment("api").also { builder ->
            path.substringBefore('?').split('/').forEach(builder::addPathSegment)
            if ('?' in path) builder.encodedQuery(path.substringAfter('?'))
        }.build()
        val request = Request.Builder().url(url).header("Origin", "https://backend.example")
            .header("Accept", "application/json").header("Cache-Control", "no-store")
        body?.let {
            val rawBody = it.toRequestBody("application/json".toMediaType())
            // Wrapped so the body is marked one-shot and never replayed
            request.post(object : RequestBody() {
                override fun contentType() = rawBody.contentType()
                override fun contentLength() = rawBody.contentLength()
                override fun writeTo(sink: BufferedSink) = rawBody.writeTo(sink)
                override fun isOneShot() = true
            })
        }
        token?.let { request.header("Authorization", "Bearer $it") }
        refresh?.let {
            // Throws IllegalArgumentException unless the value is 1 to 256 URL-safe base64
            // characters, so nothing else can reach the Cookie header.
            require(it.matches(Regex("[A-Za-z0-9_-]{1,256}")))
            request.header("Cookie", "tavixo_refresh=$it")
        }
        return request.build()
    }

    private fun authenticate(path: String, body: JSONObject, refresh: String? = null) {
        client.newCall(request(path, body.toString(), null, refresh)).execute().use { response ->
            if (response.code == 401 && refresh != null) forgetSession()
            if (!response.isSuccessful) throw ApiFailure(response.code)
            // Keeps only a refresh cookie whose attributes match exactly: Secure, HttpOnly, this
            // host, path /api/auth and the same token alphabet.
            val cookie = response.headers("Set-Cookie").mapNotNull { Cookie.parse(origin, it) }
                .firstOrNull { it.name == "tavixo_refresh" && it.secure && it.httpOnly && it.domain == origin.host && it.path == "/api/auth" && it.value.matches(Regex("[A-Za-z0-9_-]{1,256}")) }
            // Cleared first, so any failure below leaves no session behind.
            session = null
            try {
                requireNotNull(cookie)
                val active = Session(JSONObject(response.body!!.string()))
                // The token is stored before the session is published; if storing throws, the
                // catch revokes it.
                vault.write("refresh", cookie.value)
                session = active
            } catch (error: Exception) {
                // Revoke the refresh token the server just issued before giving up
                runCatching {
                    cookie?.value?.let { client.newCall(request("auth/logout", "{}", null, it)).execute().close() }
                }
                vault.clear("refresh")
                throw error
            }
        }
    }

    fun login(slug: String, email: String, password: String) = authenticate("auth/login",
        JSONObject().put("restaurantSlug", slug.trim()).put("email", email.trim()).put("password", password))

    fun renew() = authenticate("auth/refresh", JSONObject(), vault.read("refresh") ?: throw ApiFailure(401))

    private fun current(): Session {
        val cached = session
        // A missing session counts as expiresAt 0 and always renews. With expiresAt 100_000 and a
        // clock of 60_000, the 40_000 left is under 45_000, so it renews early.
        if ((cached?.expiresAt ?: 0L) - SystemClock.elapsedRealtime() < 45_000) renew()
        return session ?: throw ApiFailure(401)
    }

    private fun fetch(path: String): ByteArray {
        val response = client.newCall(request(path, null, current().token, null)).execute()
        if (!response.isSuccessful) {
            response.close()
            throw ApiFailure(response.code)
        }
        response.use {
            val source = checkNotNull(it.body).source()
            // request() returns true only if more than 20,000,000 bytes can be buffered, which
            // rejects bodies over that size without reading them all.
            if (source.request(20_000_001L)) throw IOException("El archivo excede el límite")
            return source.readByteArray()
        }
    }

    /**
     * Retries once after a 401 by renewing; a second 401 wipes the session. A failure inside renew
     * itself is thrown as it is.
     */
    private fun read(path: String): ByteArray = try {
        fetch(path)
    } catch (error: ApiFailure) {
        if (error.status != 401) throw error
        renew()
        try {
            fetch(path)
        } catch (retry: ApiFailure) {
            if (retry.status == 401) forgetSession()
            throw retry
        }
    }

    /**
     * Response bytes are decoded as UTF-8 before JSON parsing.
     */
    fun get(path: String) = JSONArray(read(path).decodeToString()).objects()
    fun getObject(path: String) = JSONObject(read(path).decodeToString())
    fun download(path: String) = read(path)

    fun cashOperation(path: String, body: String, restaurant: String, user: String, branch: String): JSONObject {
        val current = current()
        // Because && binds tighter than ||, the branch must match only for non-admin users.
        if (!current.canCash || current.restaurantId != restaurant || current.userId != user || !current.admin && current.branchId != branch) throw ApiFailure(403)
        return try {
            JSONObject(send(path, body, current.token))
        } catch (error: ApiFailure) {
            if (error.status == 401) forgetSession()
            throw error
        }
    }

    fun post(path: String, body: String, restaurant: String, user: String, branch: String): JSONObject {
        val current = current()
        if (!current.canOrder || current.restaurantId != restaurant || current.userId != user || !current.admin && current.branchId != branch) throw ApiFailure(403)
        return try {
            val order = JSONObject(send(path, body, current.token))
            // Both reads throw if id or number is missing, so an unexpected reply fails instead of
            // being returned.
            order.getString("id")
            order.getInt("number")
            order
        } catch (error: ApiFailure) {
            if (error.status == 401) forgetSession()
            throw error
        }
    }

    fun changeStatus(path: String, expected: String, next: String, restaurant: String, user: String, branch: String): JSONObject {
        val current = current()
        if (current.restaurantId != restaurant || current.userId != user || !current.admin && current.branchId != branch) throw ApiFailure(403)
        val body = JSONObject().put("expectedStatus", expected).put("status", next).toString()
        // Reuses request() for its headers and one-shot JSON body, then swaps the method to PATCH.
        val builder = request(path, body, current.token, null).newBuilder()
        val payload = checkNotNull(builder.build().body)
        client.newCall(builder.method("PATCH", payload).build()).execute().use { response ->
            if (response.code == 401) forgetSession()
            if (!response.isSuccessful) throw ApiFailure(response.code)
            return JSONObject(checkNotNull(response.body).string())
        }
    }

    /**
     * Has no 401 handling of its own; its callers forget the session when that happens.
     */
    private fun send(path: String, body: String, token: String) = client.newCall(request(path, body, token, null)).execute().use { response ->
        if (!response.isSuccessful) throw ApiFailure(response.code)
        response.body!!.string()
    }

    fun restaurantLogo(value: String?): Bitmap? = runCatching {
        val bytes = when {
            // Inline PNG data URLs are accepted only up to 350,000 characters; an invalid string
            // throws and runCatching returns null.
            value?.startsWith("data:image/png;base64,") == true && value.length <= 350_000 -> Base64.decode(value.substringAfter(","), Base64.DEFAULT)
            value?.matches(Regex("/branding/[A-Za-z0-9_-]+[.](png|jpg|jpeg)")) == true -> client.newCall(
                Request.Builder().url("https://backend.example$value").build()
            ).execute().use { response ->
                if (!response.isSuccessful) return null
                val source = response.body?.source() ?: return null
                // Returns null when the file exceeds 1,048,576 bytes.
                if (source.request(1_048_577)) return null
                source.readByteArray()
            }
            else -> return null
        }
        // Check dimensions first so oversized images are never fully decoded
        BitmapFactory.Options().run {
            inJustDecodeBounds = true
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, this)
            // The bounds pass fills in only the dimensions. A failed bounds decode leaves them
            // outside 1..2048, so the full decode never runs.
            if (outWidth !in 1..2048 || outHeight !in 1..2048) null else BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        }
    }.getOrNull()

    fun logout() {
        // A 401 still counts as logged out. Any other failure throws before the local session is
        // cleared.
        vault.read("refresh")?.let { client.newCall(request("auth/logout", "{}", null, it)).execute().use { response ->
            if (!response.isSuccessful && response.code != 401) throw ApiFailure(response.code)
        } }
        forgetSession()
    }
    fun forgetSession() { session = null; vault.clear("refresh") }
}
