// Stand-in for the app's REST server (the paths of net/RestApi.kt): the JDK's HttpServer on 127.0.0.1, Gson, state in memory.
//
// Every answer is BaseResp JSON {code, message, data}: code 200 on success, else 401 (token missing or expired),
// 403, 404 (bad parameters, unknown id), 500 or 503 (wrong code) with a message; dates as "yyyy-MM-dd HH:mm:ss".
// Data files beside this file: settings.json (token lifetime, sleep window, analysis numbers, newer app and firmware,
// web-content pages), questionnaire.json, pages/*.html, files/* (downloads, served with their real md5).
//
// The one analysis rule (the real server's analysis can't be had), applied to data/addReportData's bodyDataStr:
//   the hex is cut into 8-digit records (a shorter tail is dropped); each record is one reading, an unsigned
//   32-bit number; the N readings share the recording's time evenly, from the start recorded by
//   data/addStartReportDate (startTimeId) to endTime. A reading >= analysis.threshold is an event reading; each run
//   of consecutive readings with the same state is one segment (erectionStatus 1 = event, 0 = none), so every event
//   has a start and a duration. A session's score = min(100, 100 * event seconds / (60 * sessionTargetMinutes));
//   an event's score = min(100, 100 * its seconds / (60 * eventTargetMinutes)). Score >= goodScore is good,
//   >= fairScore fair, else poor. Everything the app shows (counts, durations, scores, levels, the comparison with
//   other users, week and month summaries, report pages) is computed from these.
package stubs.server

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Started in process by a test (start/stop) or by main; one server per JVM. */
object StubServer {

    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private var store: Store? = null

    internal val gson: Gson = GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").disableHtmlEscaping().create()

    /** The bound port, -1 while stopped. */
    val port: Int get() = server?.address?.port ?: -1

    /** What the app's base-URL setting takes: http://127.0.0.1:<port>/ */
    val baseUrl: String get() = "http://127.0.0.1:$port/"

    /**
     * Starts on 127.0.0.1 with fresh, empty state and returns the bound port (port 0 = any free port).
     * dataDir holds settings.json and the other data files; by default stubs/server under the working directory
     * (or the system property stubserver.dir).
     */
    @JvmStatic
    @JvmOverloads
    @Synchronized
    fun start(port: Int = 0, dataDir: File = defaultDataDir()): Int {
        stop()
        val s = Store(dataDir)
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        http.createContext("/") { handle(s, it) }
        val pool = Executors.newFixedThreadPool(4)
        http.executor = pool
        http.start()
        store = s
        server = http
        executor = pool
        return http.address.port
    }

    @JvmStatic
    @Synchronized
    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
        store = null
    }

    /** The last code printed as an SMS (login or account cancellation), for any phone or for this one. */
    @JvmStatic
    @JvmOverloads
    fun lastSmsCode(telephone: String? = null): String? = store?.lastSmsCode(telephone)

    /** Expires every access token issued so far: the next call with one answers code 401 (refresh tokens stay valid). */
    @JvmStatic
    fun expireTokens() {
        store?.expireTokens()
    }

    private fun defaultDataDir(): File {
        System.getProperty("stubserver.dir")?.let { return File(it) }
        var dir: File? = File("").absoluteFile
        while (dir != null) {
            val candidate = File(dir, "stubs/server")
            if (File(candidate, "settings.json").isFile) return candidate
            dir = dir.parentFile
        }
        return File("stubs/server")
    }

    private fun handle(s: Store, ex: HttpExchange) {
        try {
            val call = Call(ex)
            val page = s.page(call)
            if (page != null) {
                send(ex, page.status, page.type, page.bytes)
                return
            }
            val reply = JsonObject()
            try {
                val data = s.api(call)
                reply.addProperty("code", 200)
                reply.addProperty("message", "操作成功")
                reply.add("data", gson.toJsonTree(data))
            } catch (e: ApiError) {
                reply.addProperty("code", e.code)
                reply.addProperty("message", e.message)
            }
            val status = if (reply.get("code").asInt == 404 && !Store.isApiPath(call.path)) 404 else 200
            send(ex, status, "application/json; charset=utf-8", gson.toJson(reply).toByteArray())
        } catch (e: Exception) {
            val reply = JsonObject()
            reply.addProperty("code", 500)
            reply.addProperty("message", "操作失败: ${e.message}")
            send(ex, 200, "application/json; charset=utf-8", gson.toJson(reply).toByteArray())
        } finally {
            ex.close()
        }
    }

    private fun send(ex: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
    }
}

/** An answer with a code other than 200. */
internal class ApiError(val code: Int, message: String) : Exception(message)

/** One request: path without the leading slash, query, JSON body, token, and the base URL it was sent to. */
internal class Call(ex: HttpExchange) {
    val path: String = ex.requestURI.path.trimStart('/')
    val query: Map<String, String> = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
        val parts = it.split('=', limit = 2)
        URLDecoder.decode(parts[0], "UTF-8") to URLDecoder.decode(parts.getOrElse(1) { "" }, "UTF-8")
    }
    val token: String? = ex.requestHeaders.getFirst("Authorization")?.takeIf { it.isNotBlank() }
    val versionName: String? = ex.requestHeaders.getFirst("VersionCode")
    val base: String = "http://" + (ex.requestHeaders.getFirst("Host") ?: "127.0.0.1:${StubServer.port}") + "/"
    val body: JsonObject = ex.requestBody.use { String(it.readBytes(), Charsets.UTF_8) }.let {
        val element = if (it.isBlank()) null else try {
            JsonParser.parseString(it)
        } catch (e: Exception) {
            null
        }
        if (element != null && element.isJsonObject) element.asJsonObject else JsonObject()
    }

    fun string(name: String): String? = body.get(name)?.takeIf { !it.isJsonNull }?.asString

    fun long(name: String): Long? = try {
        body.get(name)?.takeIf { !it.isJsonNull }?.asLong
    } catch (e: Exception) {
        null
    }

    fun need(name: String): String = string(name)?.takeIf { it.isNotBlank() } ?: throw ApiError(404, "参数检验失败: $name")

    fun needQuery(name: String): String = query[name]?.takeIf { it.isNotBlank() } ?: throw ApiError(404, "参数检验失败: $name")
}

/** A page or file: status, content type, bytes. */
internal class Page(val status: Int, val type: String, val bytes: ByteArray)

/** java -cp <test classes>:<kotlin-stdlib>:<gson> stubs.server.StubServerKt [port] [dataDir] */
fun main(args: Array<String>) {
    val wanted = args.getOrNull(0)?.toInt() ?: 0
    val port = args.getOrNull(1)?.let { StubServer.start(wanted, File(it)) } ?: StubServer.start(wanted)
    println("StubServer listening on http://127.0.0.1:$port/ (port $port)")
}
