package stubserver

import com.squareup.moshi.Moshi
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLConnection
import java.net.URLDecoder
import java.nio.file.Files

/**
 * Stand-in backend server for the app (the hosts behind Constants.baseUrl, businessUrl and OSSUrl, which the
 * system property evmedex.server points here) and for the Huawei OBS bucket that helper/HuaWeiOBSHelper
 * uploads to. Built on the JDK's com.sun.net.httpserver; listens on 127.0.0.1.
 *
 * Run: java -cp target/classes:$(cat target/classpath.txt) stubserver.StubServer <port> [dataDir]
 * Seed: stubs/server/seed.json (system property stubserver.seed). Uploads go to dataDir (a new temp folder
 * when none is given). SMS codes it "sends" are printed to stdout.
 *
 * Paths: /dmsaasapi/... (app backend), /api/... (business), /ossapi/... (OSS uploads), /files/... (seed
 * files and uploads), /obs/<bucket>/<key> (public view of OBS objects); a request whose Host is
 * <bucket>.<obs host> is an OBS API call.
 */
object StubServer {

    private val json = Moshi.Builder().build().adapter(Any::class.java)
    private val READ = listOf("GET", "HEAD")

    @JvmStatic
    fun main(args: Array<String>) {
        val port = args.getOrNull(0)?.toInt() ?: 18080
        val dataDir = args.getOrNull(1)?.let(::File) ?: Files.createTempDirectory("stub-server").toFile()
        start(port, File(System.getProperty("stubserver.seed", "stubs/server/seed.json")), dataDir)
        println("stub server: http://127.0.0.1:$port, data in $dataDir")
    }

    fun start(port: Int, seed: File, dataDir: File): HttpServer {
        @Suppress("UNCHECKED_CAST")
        val seedData = json.fromJson(seed.readText()) as Map<String, Any?>
        val backend = Backend(seedData, seed.parentFile, File(dataDir, "files"))
        val obs = Obs(seedData["obs"] as Map<*, *>, File(dataDir, "obs"))
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/") { exchange ->
            try {
                serve(Call(exchange), backend, obs)
            } catch (e: Exception) {
                e.printStackTrace()
                Call(exchange).send(500, "text/plain", (e.message ?: e.toString()).toByteArray())
            } finally {
                exchange.close()
            }
        }
        Places(File(seed.parentFile, "places.json")).register(server)
        server.start()
        return server
    }

    private fun serve(call: Call, backend: Backend, obs: Obs) {
        val path = call.path
        when {
            obs.isObsHost(call.header("Host")) -> obs.api(call)
            path.startsWith("/obs/") && call.method in READ -> call.sendFile(obs.viewFile(path.removePrefix("/obs/")))
            path.startsWith("/files/") && call.method in READ -> call.sendFile(backend.file(path.removePrefix("/files/")))
            else -> {
                val handler = backend.routes["${call.method} $path"]
                if (handler == null) call.send(404, "text/plain", "no such endpoint: ${call.method} $path".toByteArray())
                else call.send(200, "application/json;charset=UTF-8", json.toJson(handler(call)).toByteArray())
            }
        }
    }

    /** One HTTP request: its query, JSON or multipart body, headers and the reply. */
    class Call(private val exchange: HttpExchange) {
        val method: String = exchange.requestMethod
        val path: String = exchange.requestURI.path
        val query: Map<String, String> = form(exchange.requestURI.rawQuery)
        val body: ByteArray by lazy { exchange.requestBody.readBytes() }

        /** The address this request came to, for URLs handed back to the client. */
        val origin get() = "http://" + (header("Host") ?: "127.0.0.1")

        val port get() = exchange.localAddress.port

        fun header(name: String): String? = exchange.requestHeaders.getFirst(name)

        @Suppress("UNCHECKED_CAST")
        fun json(): Map<String, Any?> = if (body.isEmpty()) emptyMap() else json.fromJson(String(body)) as Map<String, Any?>

        /** multipart/form-data: field name -> (file name or null, content). */
        val parts: Map<String, Pair<String?, ByteArray>> by lazy {
            val boundary = header("Content-Type")?.substringAfter("boundary=", "")?.trim('"')
            if (boundary.isNullOrEmpty()) return@lazy emptyMap()
            // ISO-8859-1 keeps every byte as one char, so the split works on binary content too.
            String(body, Charsets.ISO_8859_1).split("--$boundary").mapNotNull { part ->
                val head = part.substringBefore("\r\n\r\n", "")
                val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: return@mapNotNull null
                val fileName = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
                name to (fileName to part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1))
            }.toMap()
        }

        fun field(name: String): String? = parts[name]?.second?.toString(Charsets.UTF_8) ?: query[name]

        fun send(status: Int, contentType: String?, bytes: ByteArray, headers: Map<String, String> = emptyMap()) {
            contentType?.let { exchange.responseHeaders.set("Content-Type", it) }
            headers.forEach { (k, v) -> exchange.responseHeaders.set(k, v) }
            val noBody = bytes.isEmpty() || method == "HEAD"
            exchange.sendResponseHeaders(status, if (noBody) -1 else bytes.size.toLong())
            if (!noBody) exchange.responseBody.use { it.write(bytes) }
        }

        fun sendFile(file: File?) {
            if (file == null || !file.isFile) send(404, "text/plain", "not found".toByteArray())
            else send(200, URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream", file.readBytes())
        }
    }

    fun form(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }
}
