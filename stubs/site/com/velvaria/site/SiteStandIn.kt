// Stand-in for the site's push-token endpoint (https://app-home.example/api/push-token), for the tests and the start:
// a JDK HttpServer on 127.0.0.1 that takes the app's POST and records each token with the cookies it came with.
package com.velvaria.site

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.LinkedBlockingQueue

class SiteStandIn : AutoCloseable {
    data class Registration(val token: String, val cookies: String?)

    val registrations = LinkedBlockingQueue<Registration>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val endpoint: String
        get() = "http://127.0.0.1:${server.address.port}/api/push-token"

    init {
        server.createContext("/api/push-token") { exchange ->
            val form = exchange.requestBody.readBytes().decodeToString().split('&')
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val token = form["token"]
            val status = if (exchange.requestMethod == "POST" && !token.isNullOrEmpty()) {
                registrations.add(Registration(token, exchange.requestHeaders.getFirst("Cookie")))
                204
            } else {
                400
            }
            exchange.sendResponseHeaders(status, -1)
            exchange.close()
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
