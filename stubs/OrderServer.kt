/*
 * Stand-in for the order server, which can't be had here: a small HTTP server on this machine that
 * holds the orders of a JSON file (as checkout left them, see orders.json) and answers the calls
 * the app makes, plus the card authorisation page and the receipt page that a browser opens.
 */
package stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

class OrderServer(private val file: File, port: Int) {
    private val data = JsonParser.parseReader(file.reader()).asJsonObject
    val orders = data["orders"].asJsonArray.map { it.asJsonObject }.associateBy { it["orderId"].asInt }
    private val submittedAt = ConcurrentHashMap<Int, Long>()
    private val authorised = ConcurrentHashMap.newKeySet<Int>()
    private val server = HttpServer.create(InetSocketAddress("localhost", port), 0).apply {
        createContext("/") { exchange -> exchange.use { handle(it) } }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    /** /api/orders/{id}[/action], /authorise/{id}, /receipt/{code} and /logo.png. */
    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trim('/').split("/")
        val id = path.getOrNull(if (path[0] == "api") 2 else 1)?.toIntOrNull() ?: 0
        val order = orders[id]
        when {
            path[0] == "logo.png" -> reply(exchange, 200, File(file.parentFile, "logo.png").readBytes(), "image/png")
            path[0] == "receipt" -> receipt(exchange, path[1])
            order == null -> error(exchange, 404, "Unknown order")
            path[0] == "authorise" -> {
                authorised += id
                page(exchange, "Payment authorised", "You can go back to the app.")
            }
            exchange.requestHeaders.getFirst("WLID") != data["whiteLabelId"].asString ->
                error(exchange, 403, "Unknown white label")
            path.size == 3 -> json(exchange, order.getAsJsonObject("details"))
            path[3] == "submit" -> {
                submittedAt[id] = System.currentTimeMillis()
                json(exchange, state(exchange, order))
            }
            path[3] == "state" -> json(exchange, state(exchange, order))
            path[3] == "status" -> order["status"]?.let { json(exchange, it.asJsonObject) } ?: reply(exchange, 204, null)
            path[3] == "cancel" -> {
                val periodMillis = (order["cancelOrderPeriodSeconds"]?.asLong ?: 0) * 1000
                if (System.currentTimeMillis() - (submittedAt.remove(id) ?: 0) < periodMillis) {
                    json(exchange, JsonObject())
                } else {
                    error(exchange, 409, "The time to cancel this order is over")
                }
            }
            else -> error(exchange, 404, "Unknown call")
        }
    }

    /** The order as submitted; a card payment that needs authorisation waits for it. */
    private fun state(exchange: HttpExchange, order: JsonObject) = order.deepCopy().apply {
        val id = order["orderId"].asInt
        if (order["needsAuthorisation"]?.asBoolean == true && id !in authorised) {
            addProperty("redirectUri", "http://${exchange.requestHeaders.getFirst("Host")}/authorise/$id")
        }
    }

    private fun receipt(exchange: HttpExchange, code: String) {
        val details = orders.values.map { it.getAsJsonObject("details") }.find { it["receiptCode"]?.asString == code }
            ?: return error(exchange, 404, "Unknown receipt")
        val lines = details["previousOrderItemVms"].asJsonArray.map { it.asJsonObject }
        page(exchange, "Receipt $code", lines.joinToString("<br>") { "${it["name"].asString} ${it["price"]}" } +
            "<br>Total ${details["totalAmount"]}")
    }

    private fun error(exchange: HttpExchange, code: Int, message: String) =
        json(exchange, JsonObject().apply { addProperty("message", message) }, code)

    private fun json(exchange: HttpExchange, body: JsonObject, code: Int = 200) =
        reply(exchange, code, body.toString().toByteArray(), "application/json")

    private fun page(exchange: HttpExchange, title: String, body: String) =
        reply(exchange, 200, "<html><body><h1>$title</h1><p>$body</p></body></html>".toByteArray(), "text/html")

    private fun reply(exchange: HttpExchange, code: Int, body: ByteArray?, type: String = "text/plain") {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(code, body?.size?.toLong() ?: -1)
        body?.let { exchange.responseBody.write(it) }
    }
}
