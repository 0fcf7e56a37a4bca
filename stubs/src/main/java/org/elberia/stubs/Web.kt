// The HTTP(S) server, self-signed certificate and JSON helpers the stand-ins in this folder share; it stands in for nothing itself.
package org.elberia.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.math.BigInteger
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.X509Certificate
import java.util.Date
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

/** One request as a route sees it: [path] without the query, [query] decoded, the body as text. */
class Call(val ex: HttpExchange, val method: String, val path: String, val groups: List<String>, val body: String) {
    val query: Map<String, String> = form(ex.requestURI.rawQuery ?: "")
    fun header(n: String): String? = ex.requestHeaders.getFirst(n)
    val json: JsonObject by lazy { runCatching { Json.parseToJsonElement(body) as? JsonObject }.getOrNull() ?: JsonObject(emptyMap()) }
    val loopback: Boolean get() = ex.remoteAddress.address.isLoopbackAddress
}

class Answer(val code: Int, val body: String, val type: String = "application/json", val raw: ByteArray? = null)

fun ok(j: JsonElement = JsonObject(emptyMap())) = Answer(200, j.toString())
fun fail(code: Int, vararg fields: Pair<String, Any?>) = Answer(code, obj(*fields).toString())

/** An HTTP or HTTPS server on [port] (0 picks a free one) that hands each request to the first matching route. */
class Web(port: Int, host: String = "127.0.0.1", val tls: Tls? = null) {
    private val routes = ArrayList<Triple<String, Regex, (Call) -> Answer>>()
    private val server: HttpServer = if (tls == null) HttpServer.create(InetSocketAddress(host, port), 50)
        else HttpsServer.create(InetSocketAddress(host, port), 50).apply { httpsConfigurator = HttpsConfigurator(tls.context) }
    val port: Int get() = server.address.port
    val base: String get() = "${if (tls == null) "http" else "https"}://${server.address.hostString}:$port"

    fun on(method: String, path: String, f: (Call) -> Answer) { routes += Triple(method, Regex(path), f) }

    fun start(): Web {
        server.executor = Executors.newCachedThreadPool { Thread(it, "stub-web").apply { isDaemon = true } }
        server.createContext("/") { ex ->
            val a = try {
                val path = ex.requestURI.path
                val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
                val hit = routes.firstNotNullOfOrNull { (m, r, f) ->
                    r.matchEntire(path)?.takeIf { m == ex.requestMethod }?.let { f to it.groupValues.drop(1) }
                }
                if (hit == null) fail(404, "message" to "no such path: ${ex.requestMethod} $path")
                else hit.first(Call(ex, ex.requestMethod, path, hit.second, body))
            } catch (e: Exception) {
                System.err.println("stub: ${ex.requestMethod} ${ex.requestURI}: $e")
                fail(500, "message" to (e.message ?: e.toString()))
            }
            val bytes = a.raw ?: a.body.toByteArray(Charsets.UTF_8)
            ex.responseHeaders.set("Content-Type", a.type)
            ex.sendResponseHeaders(a.code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
            ex.close()
        }
        server.start()
        return this
    }

    fun stop() = server.stop(0)
}

/** A self-signed certificate made at start for [host]; [sha256] is what the app pins. */
class Tls(host: String = "127.0.0.1") {
    val cert: X509Certificate
    val context: SSLContext

    init {
        val kp = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        val name = X500Name("CN=$host")
        val now = System.currentTimeMillis()
        val alt = if (host.all { it.isDigit() || it == '.' || it == ':' }) GeneralName(GeneralName.iPAddress, host) else GeneralName(GeneralName.dNSName, host)
        val b = JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), Date(now - 86_400_000), Date(now + 3650L * 86_400_000), name, kp.public)
            .addExtension(Extension.subjectAlternativeName, false, GeneralNames(alt))
        cert = JcaX509CertificateConverter().getCertificate(b.build(JcaContentSignerBuilder("SHA256withECDSA").build(kp.private)))
        val ks = KeyStore.getInstance("PKCS12").apply { load(null, null); setKeyEntry("stub", kp.private, CharArray(0), arrayOf(cert)) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, CharArray(0)) }
        context = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
    }

    val sha256: String get() = hex(MessageDigest.getInstance("SHA-256").digest(cert.encoded))
}

fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }

fun form(s: String): Map<String, String> = s.split('&').filter { '=' in it }
    .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

/** `--name=value` words as a map. */
fun opts(args: Array<String>): Map<String, String> =
    args.filter { it.startsWith("--") }.associate { it.removePrefix("--").substringBefore('=') to it.substringAfter('=', "") }

fun js(v: Any?): JsonElement = when (v) {
    null -> kotlinx.serialization.json.JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to js(it.value) })
    is Iterable<*> -> JsonArray(v.map { js(it) })
    else -> JsonPrimitive(v.toString())
}

fun obj(vararg fields: Pair<String, Any?>) = JsonObject(fields.associate { it.first to js(it.second) })

/** A string field, also under its capitalised name; "" when missing. */
fun JsonObject.s(k: String): String =
    ((this[k] ?: this[k.replaceFirstChar { it.uppercase() }]) as? JsonPrimitive)?.contentOrNull ?: ""

fun JsonObject.i(k: String, d: Int = 0): Int =
    ((this[k] ?: this[k.replaceFirstChar { it.uppercase() }]) as? JsonPrimitive)?.intOrNull ?: d

fun JsonObject.arr(k: String): List<JsonElement> = (this[k] ?: this[k.replaceFirstChar { it.uppercase() }]) as? JsonArray ?: emptyList()

/** A copy with [p] set. */
fun JsonObject.w(vararg p: Pair<String, Any?>) = JsonObject(this.toMap() + p.associate { it.first to js(it.second) })

/** One HTTP call from a stand-in: (status, body). With [pin], https to a self-signed certificate of that SHA-256 only. */
fun fetch(method: String, url: String, body: String? = null, pin: String? = null): Pair<Int, String> {
    val c = java.net.URL(url).openConnection() as java.net.HttpURLConnection
    if (c is javax.net.ssl.HttpsURLConnection && !pin.isNullOrBlank()) {
        val want = pin.replace(":", "").lowercase()
        val trust = object : javax.net.ssl.X509TrustManager {
            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
                if (hex(MessageDigest.getInstance("SHA-256").digest(chain[0].encoded)) != want) throw java.security.cert.CertificateException("not the pinned certificate")
            }
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) = throw java.security.cert.CertificateException()
            override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
        }
        c.sslSocketFactory = SSLContext.getInstance("TLS").apply { init(null, arrayOf(trust), null) }.socketFactory
        c.setHostnameVerifier { _, _ -> true }
    }
    c.requestMethod = method; c.connectTimeout = 5_000; c.readTimeout = 30_000
    if (body != null) {
        c.doOutput = true; c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write(body.toByteArray()) }
    }
    val code = c.responseCode
    return code to ((if (code < 400) c.inputStream else c.errorStream)?.use { it.readBytes().toString(Charsets.UTF_8) } ?: "")
}
