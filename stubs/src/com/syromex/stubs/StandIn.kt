// Stand-in for the app's remote servers (stubs/), for the tests and the start command: ONE HTTPS
// server on 127.0.0.1:443 answering every host name the app calls (routed by Host header and path),
// with in-memory state seeded from stubs/seed.json. Tests call StandIn.ensureStarted(); the start
// command runs StandIn.main. Payments are not rebuilt: only test code can mark an order paid.
package com.syromex.stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.Security
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/** One request as the routes see it: [path] without a leading "/prod-api", split into segments. */
class Req(val method: String, val host: String, val path: List<String>, val query: Map<String, String>,
          val headers: Map<String, String>, val rawBody: ByteArray) {
    val body: JsonObject by lazy {
        runCatching { JsonParser.parseString(String(rawBody, Charsets.UTF_8)).asJsonObject }.getOrNull() ?: JsonObject()
    }
    fun str(name: String): String? = body[name]?.takeUnless { it.isJsonNull }?.let { if (it.isJsonPrimitive) it.asString else it.toString() }
    fun num(name: String): Double? = str(name)?.replace(",", "")?.toDoubleOrNull()
    fun bool(name: String): Boolean? = body[name]?.takeUnless { it.isJsonNull }?.let { e ->
        if (e.isJsonPrimitive && e.asJsonPrimitive.isBoolean) e.asBoolean else e.asString.let { it == "1" || it.equals("true", true) }
    }
    fun q(name: String): String? = query[name]?.takeIf { it.isNotBlank() }
    fun need(name: String, message: String): String = str(name)?.trim()?.takeIf { it.isNotEmpty() } ?: throw Fail(400, message)
}

class Res(val status: Int, val type: String, val bytes: ByteArray) {
    companion object {
        fun json(value: Any?, status: Int = 200) =
            Res(status, "application/json; charset=utf-8", Store.gson.toJson(value).toByteArray())
        fun html(text: String, status: Int = 200) = Res(status, "text/html; charset=utf-8", text.toByteArray())
    }
}

/** What a route handler gets: the request, the path parameters, the state, and the signed-in user on demand. */
class Call(val req: Req, val params: Map<String, String>, val store: Store) {
    val user: Account by lazy { store.authUser(req.headers["authorization"]) }
    fun p(name: String) = params.getValue(name)
}

class Route(val method: String, val group: String, pattern: String, val handle: Call.() -> Any?) {
    private val parts = pattern.split('/')
    fun match(req: Req, group: String): Map<String, String>? {
        if (req.method != method || group != this.group || req.path.size != parts.size) return null
        val params = mutableMapOf<String, String>()
        parts.forEachIndexed { i, part ->
            if (part.startsWith("{")) params[part.trim('{', '}')] = req.path[i] else if (part != req.path[i]) return null
        }
        return params
    }
}

/** The enveloped success answer the app's ApiEnvelope reads. */
fun ok(data: Any? = null, message: String = "ok") = linkedMapOf("statusCode" to 200, "message" to message, "data" to data)

object StandIn {
    private const val STOP_KEY = "stubs.stand-in.stop"
    private val lock = Any()
    private var server: HttpsServer? = null
    private var current: Store? = null

    /** Host name -> route group. */
    private val groups: Map<String, String> = buildMap {
        listOf("shop.example", "sell.shop-backend.example", "buy.shop-backend.example", "buy.vendor.example").forEach { put(it, "api") }
        put("www.eventsite.example", "site")
        put("www.tixhub.example", "page")
        listOf("www.concerts.example", "shop.concerts.example", "www.showsite.example", "www.event-portal.example",
            "shop.sample-vendor.example").forEach { put(it, "files") }
        listOf("buy.shop.example", "shop.merchant.example").forEach { put(it, "pay") }
        put("www.buyer-updates.example", "update")
    }
    private val routes: List<Route> by lazy { BuyerRoutes.all + CatalogRoutes.all }

    /** The live state. Test code may read and change it (under [withStore] when the app may be calling). */
    val store: Store get() = synchronized(lock) { current ?: Store.load(seedFile()).also { current = it } }

    /** Runs [block] on the state while no request is being answered. */
    fun <T> withStore(block: (Store) -> T): T = store.let { s -> synchronized(s) { block(s) } }

    /** Starts the server once per JVM (idempotent, thread-safe). */
    fun ensureStarted() {
        synchronized(lock) {
            if (server != null) return
            // A stand-in started by another class loader of this JVM (another Robolectric sandbox) holds the port.
            (System.getProperties()[STOP_KEY] as? Runnable)?.run()
            val port = System.getProperty("stubs.port")?.toIntOrNull() ?: 443
            val s = HttpsServer.create(InetSocketAddress(InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1)), port), 64)
            s.httpsConfigurator = HttpsConfigurator(sslContext())
            s.createContext("/") { ex -> answer(ex) }
            s.executor = Executors.newCachedThreadPool { r -> Thread(r, "stand-in").apply { isDaemon = true } }
            s.start()
            server = s
            System.getProperties()[STOP_KEY] = Runnable {
                s.stop(0)
                synchronized(lock) { if (server === s) server = null }
            }
        }
    }

    /** Throws away all state and reloads the seed (new "today", fresh accounts, orders, wallet...). */
    fun reset() {
        synchronized(lock) { current = Store.load(seedFile()) }
    }

    // ── Serving ─────────────────────────────────────────────────────────────────────────────────

    private fun answer(ex: HttpExchange) {
        val res = try {
            route(readRequest(ex))
        } catch (f: Fail) {
            Res.json(linkedMapOf("statusCode" to f.status, "message" to f.message), f.status)
        } catch (e: Exception) {
            e.printStackTrace()
            Res.json(linkedMapOf("statusCode" to 500, "message" to "stand-in error: $e"), 500)
        }
        ex.responseHeaders.add("Content-Type", res.type)
        ex.sendResponseHeaders(res.status, if (res.bytes.isEmpty()) -1 else res.bytes.size.toLong())
        ex.responseBody.use { it.write(res.bytes) }
    }

    private fun readRequest(ex: HttpExchange): Req {
        val host = ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase()
        var segments = ex.requestURI.path.split('/').filter { it.isNotEmpty() }
        if (groups[host] == "api" && segments.firstOrNull() == "prod-api") segments = segments.drop(1)
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        val headers = ex.requestHeaders.entries.associate { it.key.lowercase() to it.value.firstOrNull().orEmpty() }
        return Req(ex.requestMethod.uppercase(), host, segments, query, headers, ex.requestBody.readBytes())
    }

    private fun route(req: Req): Res {
        val group = groups[req.host] ?: throw Fail(404, "unknown host ${req.host}")
        val s = store
        synchronized(s) {
            for (r in routes) {
                val params = r.match(req, group) ?: continue
                val call = Call(req, params, s)
                if (group == "api" && !isPublic(req.path)) call.user // 401 before anything else
                val out = call.(r.handle)()
                return out as? Res ?: Res.json(out)
            }
            return CatalogRoutes.fallback(group, req, s) ?: throw Fail(404, "找不到接口 ${req.method} /${req.path.joinToString("/")}")
        }
    }

    private val openPaths = setOf("users/login", "users/register", "users/send-email-code", "users/reset-password", "platform-fee-settings")
    private fun isPublic(path: List<String>) = path.firstOrNull() in setOf("tickets", "news") ||
        path.take(2) == listOf("smart-matching", "public") || path.joinToString("/") in openPaths

    private fun seedFile() = File(System.getProperty("stubs.dir") ?: "stubs", "seed.json")

    private fun sslContext(): SSLContext {
        val file = File(System.getProperty("stubs.keystore") ?: "target/stubs/server.p12")
        if (!file.exists()) {
            ProcessBuilder("bash", File(seedFile().parentFile, "make-cert.sh").path, file.parentFile.path).inheritIO().start().waitFor()
        }
        val pass = "changeit".toCharArray()
        val ks = KeyStore.getInstance("PKCS12", "SUN").apply { file.inputStream().use { load(it, pass) } }
        val kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(ks, pass) }
        // Under Robolectric, Conscrypt is the first provider and the JDK's TLS engine cannot start
        // beside it (its EC parameters resolve to Conscrypt), so the server side uses Conscrypt too.
        val tls = if (Security.getProvider("Conscrypt") != null) "Conscrypt" else "SunJSSE"
        return SSLContext.getInstance("TLS", tls).apply { init(kmf.keyManagers, null, null) }
    }

    /** The start command: serves until killed (port: -Dstubs.port, default 443). */
    @JvmStatic
    fun main(args: Array<String>) {
        ensureStarted()
        println("[stand-in] serving ${groups.keys.sorted().joinToString(" ")} on 127.0.0.1:${System.getProperty("stubs.port") ?: 443}")
        println("[stand-in] seed accounts: " + store.accounts.joinToString { "${it.email} / ${it.password}" })
        Thread.currentThread().join()
    }
}
