// Stand-in for the instance's server and the thumbnail host, which can't be had here: a small
// HTTPS server on 127.0.0.1:443 that answers for both dtube.example and i.ytimg.com, with the
// self-signed certificate that the build makes (target/stand-in.p12, both names). The JVM settings
// in pom.xml point both names at this machine and trust that certificate. It keeps the paired
// devices and each device's notifications in a data file (stubs/instance.json by default).
// Alone: mvn -q test-compile exec:java (README).
package co.torritro.dtube.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.time.Instant
import java.time.format.DateTimeParseException
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

class InstanceServer(private val data: File, private val keystore: File = File("target/stand-in.p12")) {
    /** The query of each notification request, in the order they came. */
    val requests: MutableList<String?> = CopyOnWriteArrayList()
    private lateinit var server: HttpsServer

    fun start(): InstanceServer {
        val password = "stand-in".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { keystore.inputStream().use { load(it, password) } }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keys, password) }.keyManagers
        val tls = SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/") { exchange -> exchange.use(::answer) }
            start()
        }
        return this
    }

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val host = exchange.requestHeaders.getFirst("Host")?.substringBefore(':')
        when {
            // Every path gets the same PNG here, while the real i.ytimg.com serves JPEG thumbnails
            // and answers unknown paths with 404.
            host == "i.ytimg.com" -> send(exchange, 200, "image/png", thumbnail())
            exchange.requestURI.path == "/api/me/notifications" -> notifications(exchange)
            else -> send(exchange, 404, "text/plain", "not found".toByteArray())
        }
    }

    /** 401 for unknown or missing credentials, 400 for a cursor that is not a time. */
    private fun notifications(exchange: HttpExchange) {
        val query = exchange.requestURI.rawQuery
        requests += query
        val device = device(exchange.requestHeaders.getFirst("Authorization"))
            ?: return send(exchange, 401, "text/plain", "unknown device".toByteArray())
        val after = query?.split('&')?.firstOrNull { it.startsWith("after=") }
            ?.let { URLDecoder.decode(it.removePrefix("after="), "UTF-8") }
        val since = try {
            after?.let(Instant::parse)
        } catch (error: DateTimeParseException) {
            return send(exchange, 400, "text/plain", "bad cursor".toByteArray())
        }
        val all = device.getJSONArray("items")
        val items = (0 until all.length()).map(all::getJSONObject)
            .map { it to Instant.parse(it.getString("sentAt")) }
            .filter { (_, sentAt) -> since == null || sentAt > since }
            .sortedBy { (_, sentAt) -> sentAt }
            .map { (item, _) -> item }
        val body = JSONObject().put("now", Instant.now().toString()).put("items", JSONArray(items))
        send(exchange, 200, "application/json", body.toString().toByteArray())
    }

    /** The device that "Bearer DEVICEID.TOKEN" names, read from the data file on each request. */
    private fun device(authorization: String?): JSONObject? {
        if (authorization == null || !authorization.startsWith("Bearer ")) return null
        val devices = JSONObject(data.readText()).getJSONArray("devices")
        return (0 until devices.length()).map(devices::getJSONObject).firstOrNull {
            "Bearer ${it.getString("deviceId")}.${it.getString("token")}" == authorization
        }
    }

    /** A small solid picture, whatever thumbnail was asked for. */
    private fun thumbnail(): ByteArray {
        val image = BufferedImage(32, 18, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { color = Color(0xE0242B); fillRect(0, 0, 32, 18); dispose() }
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    private fun send(exchange: HttpExchange, status: Int, type: String, body: ByteArray) {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.write(body)
    }
}

/** Runs the stand-in alone, on the data file given, or stubs/instance.json. */
fun main(args: Array<String>) {
    val data = File(args.firstOrNull() ?: "stubs/instance.json")
    InstanceServer(data).start()
    println("Stand-in for dtube.example and i.ytimg.com on https://127.0.0.1:443, data from $data")
}
