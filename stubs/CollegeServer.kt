// Stand-in for the college server, for tests: a folder as its public storage, and its certificate register.
package stubs

import com.sun.net.httpserver.HttpServer
import org.json.*
import java.io.File
import java.net.*

class CollegeServer(storage: File) : AutoCloseable {
    val register = mutableListOf<JSONObject>()
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url = "http://${http.address.hostString}:${http.address.port}"

    init {
        http.createContext("/") { ex ->
            val file = File(storage, ex.requestURI.path.removePrefix("/storage/v1/object/public/"))
            val body = if (ex.requestURI.path == "/rest/v1/certificates") JSONArray().put(JSONObject(ex.requestBody.reader().readText())
                .put("certificate_no", register.size + 1).also { register += it }).toString().toByteArray() else file.takeIf { it.isFile }?.readBytes()
            ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            ex.responseBody.use { if (body != null) it.write(body) }
        }
        http.start()
    }

    override fun close() = http.stop(0)
}
