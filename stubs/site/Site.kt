// Stand-in for the app's web site (the mirrors in Config.kt), which can't be had here: an HTTP server on
// 127.0.0.1 that serves the files of a folder (index.html for any other path) and answers save-token with 200,
// printing each request and the JSON POSTed to it. On its own (folder, port):
// mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.example.VegasGrand.SiteKt
package com.example.VegasGrand

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class Site(val dir: File, port: Int = 0) {
    val requests = CopyOnWriteArrayList<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            val request = "${exchange.requestMethod} $path ${exchange.requestBody.readBytes().decodeToString()}"
            println("site: $request")
            requests.add(request)
            val body = if (path.endsWith("/$FIREBASE_SAVE_TOKEN_PATH")) ByteArray(0)
                else (File(dir, path).takeIf { it.isFile } ?: File(dir, "index.html")).readBytes()
            exchange.sendResponseHeaders(200, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }
}

fun main(args: Array<String>) {
    val site = Site(File(args.getOrElse(0) { "stubs/site/www" }), args.getOrElse(1) { "8089" }.toInt())
    println("the stand-in site serves ${site.dir} at ${site.url}")
}
