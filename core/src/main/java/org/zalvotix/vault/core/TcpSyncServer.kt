/*
 * Listens on a background accept loop and gives each connection its own daemon thread. That thread
 * reads one JSON object line, passes it with the client's IP to the shared SyncHost, and writes
 * the reply back as one line. Call start before clients connect.
 */
package org.zalvotix.vault.core

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.text.Charsets
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

/**
 * The other end of the link: answers sync requests arriving over TCP, one JSON line each.
 * Handlers are serialised on the host.
 */
class TcpSyncServer(
    private val host: SyncHost,
    private val bind: String? = null,
    val port: Int = 47190,
) : AutoCloseable {

    /**
     * Volatile because close sets it from another thread than the accept loop that polls it.
     */
    @Volatile private var running = false
    private var server: ServerSocket? = null

    /**
     * Returns the port really bound, which matters when port is 0 and the system picks one; a null
     * bind listens on all local addresses.
     */
    fun start(): Int {
        val s = ServerSocket()
        s.reuseAddress = true
        s.bind(InetSocketAddress(bind?.let { InetAddress.getByName(it) }, port))
        server = s
        running = true
        Thread({
            while (running) {
                // Once close shuts the socket, accept throws and the loop ends.
                val c = try { s.accept() } catch (e: IOException) { break }
                Thread { serve(c) }.apply { isDaemon = true }.start()
            }
        }, "elberia-sync").apply { isDaemon = true }.start()
        return s.localPort
    }

    private fun serve(c: Socket) {
        try {
            c.use {
                it.soTimeout = 10_000
                val line = readLine(BufferedReader(InputStreamReader(it.getInputStream(), Charsets.UTF_8)), 2_000_000)
                    ?: return
                if (line.length >= 2_000_000) return
                val req = try { Json.parseToJsonElement(line).jsonObject } catch (e: Exception) { return }
                // Locking on host lets only one request at a time reach handle, across all
                // connection threads.
                val resp = synchronized(host) { host.handle(req, (it.remoteSocketAddress as? InetSocketAddress)?.address?.hostAddress) }
                it.getOutputStream().let { out -> out.write("$resp\n".toByteArray(Charsets.UTF_8)); out.flush() }
            }
        } catch (_: Exception) { /* drop */ }
    }

    /**
     * Stops at the first \n or \r; text cut short by end of stream is still returned ("ab" then
     * EOF gives "ab"), while an empty stream or hitting limit gives null.
     */
    private fun readLine(r: BufferedReader, limit: Int): String? {
        val sb = StringBuilder()
        while (true) {
            val ch = r.read()
            if (ch < 0) return if (sb.isEmpty()) null else sb.toString()
            if (ch == '\n'.code || ch == '\r'.code) return sb.toString()
            sb.append(ch.toChar())
            if (sb.length >= limit) return null
        }
    }

    /**
     * Closing the socket wakes the blocked accept so the loop thread exits.
     */
    override fun close() { running = false; try { server?.close() } catch (_: IOException) { } }
}
