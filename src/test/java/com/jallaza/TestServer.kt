/*
 * Runs a JDK HttpServer on a free local port, answering from a path-to-file map that tests extend
 * through serve, and points endpoints.url at itself when created.
 */
package com.jallaza

import com.sun.net.httpserver.HttpServer

import java.io.File
import java.net.InetSocketAddress

// Serves files on this machine for the tests, the endpoints document of stubs/ first, as the endpoints server would
class TestServer : AutoCloseable {
  private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
  private val files = mutableMapOf("/endpoints.json" to ("application/json" to File("stubs/endpoints.json").readBytes()))
  val url = "http://localhost:${server.address.port}"

  init {
    server.createContext("/") { exchange ->
      val (type, body) = files[exchange.requestURI.path] ?: ("text/plain" to ByteArray(0))
      exchange.responseHeaders.add("Content-Type", type)
      // Unknown paths get an empty plain-text body with status 404; a non-empty body gets 200.
      exchange.sendResponseHeaders(if (body.isEmpty()) 404 else 200, body.size.toLong())
      exchange.responseBody.use { it.write(body) }
    }
    server.start()
    System.setProperty("endpoints.url", "$url/endpoints.json")
  }

  fun serve(path: String, contentType: String, body: ByteArray) {
    files[path] = contentType to body
  }

  override fun close() = server.stop(0)
}
