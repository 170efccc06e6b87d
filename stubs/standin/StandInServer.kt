/*
 * Stand-in for the SDK's backend hosts, none of which can be reached here: the licence server
 * (POST /api/v1/license/validate), the KYC verification service (POST /api/v1/kyc/verify) and the
 * telemetry collector (POST /v1/traces). One JDK HttpServer on 127.0.0.1, started and stopped by
 * the example and the tests; src/main/assets/local.properties points the SDK at it.
 * - The licence stand-in refuses every request (401 with an ApiErrorResponse body): no licence is
 *   valid here.
 * - The KYC stand-in checks the Authorization header, that the front image (and the back, when
 *   sent) decodes as an image, and that the location is in range; it answers from what it got.
 * - The collector reads the exporter's OTLP-like JSON and records every span it carries.
 */
package standin

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.security.MessageDigest
import java.util.Base64
import java.util.Properties
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO

/** One span as the collector received it; attribute values are String, Boolean, Long or Double. */
data class RecordedSpan(
    val name: String,
    val traceId: String,
    val spanId: String,
    val parentSpanId: String,
    val attributes: Map<String, Any?>,
    /** OTLP's number: 1 internal, 2 server, 3 client, 4 producer, 5 consumer, 0 unspecified. */
    val kind: Int
)

/** One request the server answered: its path, the status sent and the message given. */
data class RecordedCall(val path: String, val status: Int, val message: String)

class StandInServer(private val requestedPort: Int = settingsPort()) {

    companion object {
        const val SETTINGS_FILE = "src/main/assets/local.properties"

        /** The port of `api.base.url` in the settings file (relative to the working directory). */
        fun settingsPort(file: File = File(SETTINGS_FILE)): Int {
            val properties = Properties()
            file.inputStream().use { properties.load(it) }
            val url = properties.getProperty("api.base.url")
                ?: error("api.base.url missing from $file")
            return URI(url).port.takeIf { it > 0 } ?: error("api.base.url has no port: $url")
        }

        /** Builds a server on [port] (default: the settings' port) and starts it. */
        fun start(port: Int = settingsPort()): StandInServer = StandInServer(port).start()
    }

    private val gson = Gson()
    private val recordedSpans = CopyOnWriteArrayList<RecordedSpan>()
    private val recordedCalls = CopyOnWriteArrayList<RecordedCall>()
    private var server: HttpServer? = null

    /** Spans the collector has received so far, in arrival order. */
    val spans: List<RecordedSpan> get() = recordedSpans.toList()

    /** Every request answered so far, in order. */
    val calls: List<RecordedCall> get() = recordedCalls.toList()

    /** The port actually bound (the requested one, or the one chosen for port 0). */
    val port: Int get() = server?.address?.port ?: error("StandInServer not started")

    fun start(): StandInServer {
        check(server == null) { "StandInServer already started" }
        val httpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0)
        httpServer.createContext("/api/v1/license/validate") { handle(it, ::validateLicense) }
        httpServer.createContext("/api/v1/kyc/verify") { handle(it, ::verifyKyc) }
        httpServer.createContext("/v1/traces") { handle(it, ::collectTraces) }
        httpServer.start()
        server = httpServer
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private class Reply(val status: Int, val body: JsonObject, val message: String)

    private fun handle(exchange: HttpExchange, handler: (HttpExchange, ByteArray) -> Reply) {
        try {
            val body = exchange.requestBody.readBytes()
            val reply = if (exchange.requestMethod != "POST" || exchange.requestURI.path != exchange.httpContext.path) {
                refuse(404, "NOT_FOUND", "No ${exchange.requestMethod} ${exchange.requestURI.path} here")
            } else {
                try {
                    handler(exchange, body)
                } catch (e: Exception) {
                    refuse(400, "BAD_REQUEST", "Unreadable request: ${e.message}")
                }
            }
            recordedCalls.add(RecordedCall(exchange.requestURI.path, reply.status, reply.message))
            val bytes = gson.toJson(reply.body).toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        } finally {
            exchange.close()
        }
    }

    /** An ApiErrorResponse body (eventId, statusCode, errorCode, message). */
    private fun refuse(status: Int, errorCode: String, message: String): Reply {
        val body = JsonObject()
        body.addProperty("eventId", UUID.randomUUID().toString())
        body.addProperty("statusCode", status)
        body.addProperty("errorCode", errorCode)
        body.addProperty("message", message)
        return Reply(status, body, message)
    }

    // Licence server: no licence is valid here, whatever the request holds.
    @Suppress("UNUSED_PARAMETER")
    private fun validateLicense(exchange: HttpExchange, body: ByteArray): Reply =
        refuse(401, "LICENSE_INVALID", "License rejected: this server accepts no licence")

    // KYC service: each check that fails names itself in a 400/401; otherwise the answer describes
    // what was received.
    private fun verifyKyc(exchange: HttpExchange, body: ByteArray): Reply {
        val token = exchange.requestHeaders.getFirst("Authorization")?.trim().orEmpty()
        if (token.removePrefix("Bearer").trim().isEmpty()) {
            return refuse(401, "MISSING_TOKEN", "Authorization header missing or empty")
        }
        val request = JsonParser.parseString(body.toString(Charsets.UTF_8)).asJsonObject

        val front = decodeImage(request.get("front_image"))
            ?: return refuse(400, "INVALID_FRONT_IMAGE", "front_image missing or not a decodable image")
        val backField = request.get("back_image")?.takeUnless { it.isJsonNull }
        val back = backField?.let {
            decodeImage(it) ?: return refuse(400, "INVALID_BACK_IMAGE", "back_image is not a decodable image")
        }
        val latitude = request.get("latitude")?.takeUnless { it.isJsonNull }?.asDouble
        val longitude = request.get("longitude")?.takeUnless { it.isJsonNull }?.asDouble
        if (latitude == null || latitude !in -90.0..90.0) {
            return refuse(400, "INVALID_LATITUDE", "latitude missing or outside -90..90: $latitude")
        }
        if (longitude == null || longitude !in -180.0..180.0) {
            return refuse(400, "INVALID_LONGITUDE", "longitude missing or outside -180..180: $longitude")
        }

        val message = buildString {
            append("front image ${front.width}x${front.height} decoded")
            append(if (back != null) ", back image ${back.width}x${back.height} decoded" else ", no back image")
            append(", location ($latitude, $longitude)")
        }
        val response = JsonObject()
        response.addProperty("success", true)
        response.addProperty("message", message)
        response.addProperty("session_id", sha256Prefix(token.toByteArray()))
        response.addProperty("verification_id", sha256Prefix(front.bytes + (back?.bytes ?: ByteArray(0))))
        response.addProperty("status", if (back != null) "DOCUMENTS_RECEIVED" else "FRONT_ONLY_RECEIVED")
        return Reply(200, response, message)
    }

    private class DecodedImage(val bytes: ByteArray, val width: Int, val height: Int)

    private fun decodeImage(field: JsonElement?): DecodedImage? {
        if (field == null || !field.isJsonPrimitive) return null
        // The SDK encodes with line breaks (Android's Base64.DEFAULT); the MIME decoder skips them.
        val bytes = try {
            Base64.getMimeDecoder().decode(field.asString)
        } catch (e: IllegalArgumentException) {
            return null
        }
        val image = try {
            ImageIO.read(ByteArrayInputStream(bytes))
        } catch (e: java.io.IOException) {
            null
        } ?: return null
        return DecodedImage(bytes, image.width, image.height)
    }

    private fun sha256Prefix(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).take(8).joinToString("") { "%02x".format(it) }

    // Collector: resourceSpans[].scopeSpans[].spans[], each with attributes [{key, value:{xValue}}].
    @Suppress("UNUSED_PARAMETER")
    private fun collectTraces(exchange: HttpExchange, body: ByteArray): Reply {
        val root = JsonParser.parseString(body.toString(Charsets.UTF_8)).asJsonObject
        var count = 0
        for (resourceSpans in root.getAsJsonArray("resourceSpans")) {
            for (scopeSpans in resourceSpans.asJsonObject.getAsJsonArray("scopeSpans")) {
                for (element in scopeSpans.asJsonObject.getAsJsonArray("spans")) {
                    val span = element.asJsonObject
                    recordedSpans.add(
                        RecordedSpan(
                            name = span.get("name").asString,
                            traceId = span.get("traceId").asString,
                            spanId = span.get("spanId")?.asString.orEmpty(),
                            parentSpanId = span.get("parentSpanId")?.asString.orEmpty(),
                            attributes = attributes(span.getAsJsonArray("attributes")),
                            kind = span.get("kind")?.asInt ?: 0
                        )
                    )
                    count++
                }
            }
        }
        val response = JsonObject()
        response.add("partialSuccess", JsonObject())
        return Reply(200, response, "recorded $count spans")
    }

    private fun attributes(array: com.google.gson.JsonArray?): Map<String, Any?> {
        val result = LinkedHashMap<String, Any?>()
        array?.forEach { element ->
            val attribute = element.asJsonObject
            val value = attribute.getAsJsonObject("value")
            result[attribute.get("key").asString] = when {
                value.has("stringValue") -> value.get("stringValue").asString
                value.has("boolValue") -> value.get("boolValue").asBoolean
                value.has("intValue") -> value.get("intValue").asLong
                value.has("doubleValue") -> value.get("doubleValue").asDouble
                else -> null
            }
        }
        return result
    }
}
