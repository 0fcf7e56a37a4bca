package org.elberia.desktop

import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.nio.channels.Channels
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import jnr.unixsocket.UnixServerSocketChannel
import jnr.unixsocket.UnixSocketAddress
import jnr.unixsocket.UnixSocketChannel
import org.zalvotix.vault.ui.BrowserHandler
import org.zalvotix.vault.ui.BrowserPeer
import org.zalvotix.vault.ui.PeerFacts

/**
 * The unprivileged desktop surface: `browser.sock`. The peer's kernel-reported
 * uid must be this program's, and its pid must pass [BrowserPeer.allow] before
 * a byte is read. Every admitted peer is served by [BrowserHandler]. The
 * default path lives under XDG_RUNTIME_DIR, in a directory made `0700`.
 */
class BrowserSocket(
    private val path: File,
    private val handler: BrowserHandler,
    private val facts: PeerFacts,
    private val ownUid: Int,
    /** Called once a peer has passed the gate, before its request is read. */
    private val onUse: () -> Unit = {},
    private val peerOf: (UnixSocketChannel) -> Peer? =
        { c -> c.socket().credentials?.let { Peer(it.pid, it.uid) } },
) : AutoCloseable {
    private var server: UnixServerSocketChannel? = null
    @Volatile private var running = false

    companion object {
        fun defaultPath(): File {
            // Without XDG_RUNTIME_DIR, this falls back to a per-user directory under /tmp named by
            // the user.name property.
            return File(PersonSocket.dir(), "browser.sock")
        }
    }

    /**
     * Is the socket usable right now? A socket file can linger after the
     * listener stops, so `exists()` alone is not enough: this connects and
     * closes to confirm something accepts. `false` while the server is down or
     * unreachable.
     */
    fun listening(): Boolean =
        running && path.exists() &&
            runCatching { UnixSocketChannel.open(UnixSocketAddress(path)).use { true } }.getOrDefault(false)

    /**
     * Closes the listener and starts it again; [start] rebinds the socket,
     * chmods it, and serves. `false` if restarting failed.
     */
    @Synchronized
    fun reopen(): Boolean = runCatching {
        close()
        start()
        true
    }.getOrDefault(false)

    fun start() {
        path.parentFile.mkdirs()
        runCatching {
            // Locked to 0700 before binding, so other users cannot reach the socket in the gap
            // before its own chmod below. A failure here is ignored.
            Files.setPosixFilePermissions(path.parentFile.toPath(), PosixFilePermissions.fromString("rwx------"))
        }
        // Removes a socket file left by an earlier run, since bind fails on a path that already
        // exists.
        path.delete()
        val s = UnixServerSocketChannel.open().apply {
            configureBlocking(true)
            socket().bind(UnixSocketAddress(path))
        }
        server = s
        // Set before the accept thread starts; otherwise its loop would exit at once.
        running = true
        runCatching { Files.setPosixFilePermissions(path.toPath(), PosixFilePermissions.fromString("rw-------")) }
        Thread({
            while (running) {
                // accept throws once close or reopen closes the server, and that ends this loop.
                val c = try { s.accept() } catch (_: Exception) { break }
                if (!running) { runCatching { c.close() }; break }
                // One daemon thread per connection, so a slow peer does not hold up accept and no
                // open connection keeps the process alive.
                Thread { serve(c) }.apply { isDaemon = true }.start()
            }
        }, "elberia-browser").apply { isDaemon = true }.start()
    }

    private fun serve(c: UnixSocketChannel) {
        try {
            c.use {
                val out = Channels.newOutputStream(it)
                val peer = peerOf(it)
                // Fail closed: unknown peer, another uid, or a pid BrowserPeer does not allow.
                if (peer == null || peer.uid != ownUid || !BrowserPeer.allow(peer.pid, ownUid, facts)) {
                    out.write("{\"ok\":false,\"state\":\"refused\"}\n".toByteArray())
                    out.flush()
                    return
                }
                onUse()
                // One request per connection; an overlong line is dropped unanswered.
                val line = BufferedReader(InputStreamReader(Channels.newInputStream(it), Charsets.UTF_8))
                    .readLine()?.takeIf { text -> text.length < 100_000 } ?: return
                out.write((handler.handle(line) + "\n").toByteArray())
                out.flush()
            }
        } catch (_: Exception) {}
    }

    override fun close() {
        running = false
        // Connects once so a blocked accept returns and sees that the listener is stopping.
        runCatching { UnixSocketChannel.open(UnixSocketAddress(path)).close() }
        try { server?.close() } catch (_: Exception) {}
        // Removes the socket file so a later connect finds nothing to reach.
        path.delete()
    }
}
