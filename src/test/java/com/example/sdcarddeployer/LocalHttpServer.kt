package com.example.sdcarddeployer

import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Test stand-in for the update and firmware server: serves byte arrays on this machine's loopback,
 * answering `Range: bytes=N-` with 206 and the tail unless [honourRange] is off.
 */
class LocalHttpServer : Closeable {
    /**
     * Port 0 lets the system pick a free port; url() reads the port it chose.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** The Range header of every request, null where there was none. */
    val rangeHeaders = CopyOnWriteArrayList<String?>()
    @Volatile var honourRange = true
    /** Pause after each 1 KB of a body, so a download can be caught midway. */
    @Volatile var chunkDelayMs = 0L

    init {
        // A pooled executor lets a new request be served while an earlier body is still being
        // written slowly.
        server.executor = java.util.concurrent.Executors.newCachedThreadPool()
        server.start()
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    fun serve(path: String, body: ByteArray, status: Int = 200) {
        server.createContext(path) { exchange ->
            val range = exchange.requestHeaders.getFirst("Range")
            rangeHeaders.add(range)
            // Ranges apply only to paths served with 200, so an error body is always sent whole.
            // For example, a 300,000-byte body with bytes=45056- gets 206, Content-Range bytes
            // 45056-299999/300000 and a length of 254,944.
            val from = range?.takeIf { honourRange && status == 200 }
                ?.removePrefix("bytes=")?.substringBefore('-')?.toInt() ?: 0
            if (from > 0) {
                exchange.responseHeaders.add("Content-Range", "bytes $from-${body.size - 1}/${body.size}")
            }
            exchange.sendResponseHeaders(if (from > 0) 206 else status, (body.size - from).toLong())
            try {
                exchange.responseBody.use { out ->
                    for (start in from until body.size step 1024) {
                        out.write(body, start, minOf(1024, body.size - start))
                        out.flush()
                        if (chunkDelayMs > 0) Thread.sleep(chunkDelayMs)
                    }
                }
            } catch (_: java.io.IOException) {
                // The client went away, as a paused download does.
            }
        }
    }

    override fun close() = server.stop(0)
}
