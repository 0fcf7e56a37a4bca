/*
 * Sends one request as a JSON line over a fresh socket and reads one JSON line back. Any failure
 * reaches the caller as an exception: a refused or slow connect, a silent host, or an unparsable
 * reply.
 */
package org.zalvotix.vault.core

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.InetSocketAddress
import java.net.Socket
import kotlin.text.Charsets
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/** Talks to a vault host over TCP: one JSON line out, one JSON line back. */
class TcpTransport(
    private val address: String,
    private val port: Int = 47190,
    private val timeoutMs: Int = 10_000,
) : SyncTransport {

    override fun call(request: JsonObject): JsonObject =
        Socket().use { s ->
            s.connect(InetSocketAddress(address, port), 6_000)
            // Connect waits at most 6 seconds and each read at most timeoutMs.
            s.soTimeout = timeoutMs
            s.getOutputStream().let { out ->
                out.write("$request\n".toByteArray(Charsets.UTF_8))
                out.flush()
            }
            // A host that closes the connection without replying gives null here, which becomes
            // "no answer".
            val line = BufferedReader(InputStreamReader(s.getInputStream(), Charsets.UTF_8)).readLine()
                ?: throw IOException("no answer")
            try { Json.parseToJsonElement(line).jsonObject } catch (e: Exception) { throw IOException("unreadable answer") }
        }
}
