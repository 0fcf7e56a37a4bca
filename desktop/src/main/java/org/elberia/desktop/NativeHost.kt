package org.elberia.desktop

import java.io.BufferedReader
import java.io.DataInputStream
import java.io.EOFException
import java.io.File
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.nio.channels.Channels
import jnr.unixsocket.UnixSocketAddress
import jnr.unixsocket.UnixSocketChannel

// Native-messaging host: bridges the Elberia browser add-on to the running app.
//
// Protocol
//   Length-prefixed framing, both directions:
//     [4-byte little-endian length][JSON payload]
//   Inbound messages larger than MAX are rejected.
// Bridge
//   - Connects to the browser-IPC socket returned by `BrowserSocket.defaultPath()`.
//   - One request line per connection; the response line answers it.
// Relay (per request)
//   1. Dial with retry gaps `connectGaps`.
//   2. Dial failed and the request is an `open` → start the app; poll dial+answer every `stepMs`
//      for up to `openWaitMs`.
//   3. Dial failed and not `open` → answer {"ok":false,"state":"notrunning"}.
//   4. Connected but no answer within `answerMs` → answer `busy`.
//   - noApp = the socket could not be reached or closed without answering.
// Exit
//   - A corrupt or oversized header gets one `{"ok":false,"state":"badrequest"}`, then the host exits.
//   - Normal stdin EOF or a failing read exits.
//   - A failing stdout write exits without further output.

object NativeHost {
    const val VERSION = "0.1.78"
    const val MAX = 1_000_000 // inbound message size limit
    private const val BrowserPeerPath = "/opt/elberia/bin/elberia"

    // Length-prefixed framing.
    fun readMessage(input: InputStream): ByteArray? {
        val header = ByteArray(4)
        var n = 0
        // A null return means the stream ended cleanly before any header byte. A partial header
        // throws EOFException, which `run` answers with `badrequest`.
        while (n < 4) { val r = input.read(header, n, 4 - n); if (r < 0) { if (n == 0) return null else throw EOFException() }; n += r }
        // Little-endian: the bytes 10 00 00 00 (hex) give 16. A top byte of 0x80 or more makes the
        // Int negative.
        val len = (header[0].toInt() and 0xff) or ((header[1].toInt() and 0xff) shl 8) or
                  ((header[2].toInt() and 0xff) shl 16) or ((header[3].toInt() and 0xff) shl 24)
        // A negative length only comes from a top byte of 0x80 or more; it is rejected here
        // together with oversize.
        if (len < 0 || len > MAX) throw EOFException() // corrupt/oversized: drop the connection
        // If the stream ends before `len` bytes arrive, readFully throws EOFException, so a short
        // body also ends in `badrequest`.
        val body = ByteArray(len); DataInputStream(input).readFully(body); return body
    }

    fun writeMessage(output: OutputStream, bytes: ByteArray) {
        val len = bytes.size
        // For a length of 300 the header is 2C 01 00 00 (hex).
        val header = byteArrayOf((len and 0xff).toByte(), ((len shr 8) and 0xff).toByte(), ((len shr 16) and 0xff).toByte(), ((len shr 24) and 0xff).toByte())
        output.write(header); output.write(bytes); output.flush()
    }

    fun relay(sock: File, line: String): String? = runCatching {
        UnixSocketChannel.open(UnixSocketAddress(sock)).use { c ->
            val out = Channels.newOutputStream(c)
            out.write("$line\n".toByteArray()); out.flush()
            BufferedReader(InputStreamReader(Channels.newInputStream(c), Charsets.UTF_8)).readLine()
        }
    }.getOrNull()

    // Extracts the request `id` as a ready-to-embed `"id":<value>,` fragment, or "" if absent.
    private fun idOf(line: String): String =
        Regex("\"id\"\\s*:\\s*(\"[^\"\\\\]{0,40}\"|-?\\d{1,15})").find(line)?.groupValues?.get(1)?.let { "\"id\":$it," } ?: ""

    private fun isOpen(line: String): Boolean = Regex("\"op\"\\s*:\\s*\"open\"").containsMatchIn(line)

    /** Timings for the bounded relay. */
    class Timing(
        val connectGaps: List<Long> = listOf(0L, 150L, 350L),
        val openWaitMs: Long = 20_000L,
        val stepMs: Long = 250L,
        /** Upper bound on ONE dialed attempt; past it the caller answers `busy` rather than hang. */
        val answerMs: Long = 9_000L,
    )

    /** Result of one attempt: the answer line, or whether nothing answered at all (`noApp`). */
    private class Tried(val line: String?, val noApp: Boolean)

    /** Connect attempt with a hard deadline: a stalled attempt is abandoned and its channel closed. */
    private fun attempt(sock: File, line: String, ms: Long): Tried {
        val done = java.util.concurrent.CompletableFuture<Tried>()
        // Holds the channel opened on the worker thread so a timed-out caller can close it; it
        // stays null while the dial is still pending.
        val ch = java.util.concurrent.atomic.AtomicReference<UnixSocketChannel?>(null)
        Thread {
            try {
                val c = UnixSocketChannel.open(UnixSocketAddress(sock))
                ch.set(c)
                c.use {
                    val out = Channels.newOutputStream(c)
                    out.write("$line\n".toByteArray()); out.flush()
                    val a = BufferedReader(InputStreamReader(Channels.newInputStream(c), Charsets.UTF_8)).readLine()
                    // A null line means the peer closed without answering, which counts as `noApp`
                    // and allows a retry.
                    done.complete(Tried(a, a == null))
                }
            } catch (e: Exception) { done.complete(Tried(null, true)) }
        }.apply { isDaemon = true; name = "elberia-host-relay"; start() }
        return try { done.get(ms, java.util.concurrent.TimeUnit.MILLISECONDS) }
        catch (e: java.util.concurrent.TimeoutException) { runCatching { ch.get()?.close() }; Tried(null, false) }
    }

    /** Adds `hv` to every JSON object answer that lacks it; non-object answers pass through trimmed. */
    fun stamped(answer: String): String {
        val t = answer.trim()
        // Answers already starting with `{"hv":` are left alone, so stamping twice adds nothing.
        val out = if (t.startsWith("{") && !t.startsWith("{\"hv\":")) {
            val rest = t.substring(1).trimStart()
            "{\"hv\":\"$VERSION\"" + (if (rest.startsWith("}")) "" else ",") + rest
        } else t
        return out
    }

    // Every error line carries the request `id` (when present) so the browser can match it to its request.
    fun error(line: String, state: String): String = stamped("{" + idOf(line) + "\"ok\":false,\"state\":\"$state\"}")

    /** Answer `line` once the app is up, or null if it is not running. */
    private fun relayBounded(sock: File, line: String, t: Timing, start: () -> Unit): String? {
        // ① connect with retry gaps.
        for (gap in t.connectGaps) {
            // The first gap is 0, so the first dial happens at once.
            if (gap > 0) Thread.sleep(gap)
            attempt(sock, line, t.answerMs).let {
                if (it.line != null) return it.line
                // A stalled attempt ends the relay with `busy` rather than trying the next gap.
                if (!it.noApp) return error(line, "busy")
            }
        }
        // ② not running and not an open → notrunning.
        if (!isOpen(line)) return null
        // ③ start the app, then poll until it answers or the window closes.
        runCatching { start() }
        // A failing start() is ignored and polling still runs. 20,000 ms becomes 2×10^10 ns.
        val deadline = System.nanoTime() + t.openWaitMs * 1_000_000
        while (System.nanoTime() < deadline) {
            // Sleeping before each poll gives the newly started app time to bind its socket.
            Thread.sleep(t.stepMs)
            attempt(sock, line, t.answerMs).let {
                if (it.line != null) return it.line
                if (!it.noApp) return error(line, "busy")
            }
        }
        // The window closed with no answer, and `run` turns this into `notrunning`.
        return null
    }

    fun run(
        input: InputStream = System.`in`,
        output: OutputStream = System.out,
        sock: File = BrowserSocket.defaultPath(),
        start: () -> Unit = { startApp() },
        timing: Timing = Timing(),
    ) {
        while (true) {
            val bytes = try { readMessage(input) }
                        catch (e: EOFException) { // bad/oversized header: answer once, then exit
                            // An empty line has no `id`, so this error carries none.
                            runCatching { writeMessage(output, error("", "badrequest").toByteArray()) }
                            return
                        }
                        catch (e: Exception) {
                            return // input gone; can't answer anyone
                        }
            if (bytes == null) return // normal EOF
            // Line breaks are replaced because the socket protocol reads exactly one line per
            // request.
            val line = String(bytes).replace('\n', ' ').replace('\r', ' ') // one request per line
            val answer = relayBounded(sock, line, timing, start)
                ?.let { stamped(it) } ?: error(line, "notrunning")
            try {
                writeMessage(output, answer.toByteArray())
            } catch (e: Exception) {
                return
            }
        }
    }

    /** Spawn the app with `--browser`. Its output is discarded; our stdout is the protocol channel. */
    fun startApp() {
        // Output is discarded so the child can never write into this process's stdout frames.
        ProcessBuilder(BrowserPeerPath, "--browser").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
    }
}
