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

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import org.zalvotix.admin.vpn.EditionWire
import org.zalvotix.admin.vpn.VaultControl
import org.zalvotix.admin.vpn.VaultReply
import org.zalvotix.admin.vpn.VaultWire
import org.zalvotix.vault.ui.Caller
import org.zalvotix.vault.ui.ControlHandler
import org.zalvotix.vault.ui.EditionPeers
import org.zalvotix.vault.ui.PeerCheck
import org.zalvotix.vault.ui.PeerFacts

/**
 * The app's local control door — a Unix socket only the signed-in user can open
 * (its folder is made 0700, its file 0600). Only peers with this user's uid are
 * heard, and each one is checked by its launch process ([PeerCheck]) before its
 * request reaches the [handler].
 *
 * [firstUse] is true for a device's first run. Once a vault is set up and unlocked
 * and it is no longer the first use, a caller that isn't proven genuine may only
 * send `hello`.
 */
class ControlSocket(
    /** Where the socket file lives; its folder is made 0700 and the file 0600. */
    private val path: File,
    private val handler: ControlHandler,
    private val facts: PeerFacts,
    private val ownUid: Int,
    private val firstUse: () -> Boolean,
    /** The connecting process's pid and uid, read from its socket credentials; null when there are none. */
    private val peerOf: (UnixSocketChannel) -> Peer? = { c -> c.socket().credentials?.let { Peer(it.pid, it.uid) } },
    /** Whether a vault has been set up. */
    private val setUp: () -> Boolean = { true },
    /** Whether the vault is unlocked. */
    private val unlocked: () -> Boolean = { true },
    /** Admits other editions of the app; null where that isn't offered. */
    private val editions: EditionPeers? = null,
) : AutoCloseable {

    /** The peers already proven genuine — see [PeerCheck.KnownGenuine]. */
    private val known = PeerCheck.KnownGenuine()

    private var server: UnixServerSocketChannel? = null

    @Volatile private var running = false

    /** The thread that takes people, held so [close] can wake it rather than leave it parked in `accept()`. */
    private var acceptor: Thread? = null

    /** The folder and the door, made private to that one user — 0700 the folder, 0600 the door — then the accept loop starts. */
    fun start() {
        // The folder is made 0700 before the socket exists; runCatching lets start go on where the
        // filesystem has no POSIX permissions.
        path.parentFile.mkdirs()
        runCatching { Files.setPosixFilePermissions(path.parentFile.toPath(), PosixFilePermissions.fromString("rwx------")) }
        // A socket file left by an earlier run would make bind fail, so it is removed first.
        path.delete()
        val s = UnixServerSocketChannel.open()
        s.configureBlocking(true)
        s.socket().bind(UnixSocketAddress(path))
        server = s
        // Set before the accept thread starts, so its loop does not end at once.
        running = true
        // The door is a hard 0600 for that one user, so it never opens to anyone else.
        runCatching { Files.setPosixFilePermissions(path.toPath(), PosixFilePermissions.fromString("rw-------")) }
        val t = Thread({
            while (running) {
                // accept throws once the server channel is closed, which ends the loop.
                val c = try { s.accept() } catch (e: Exception) { break }
                // The wake-up connection made by close lands here; it is closed unserved.
                if (!running) { runCatching { c.close() }; break }
                // Each connection gets its own daemon thread, so one slow peer never holds up
                // accept or keeps the JVM alive.
                Thread { serve(c!!) }.apply { isDaemon = true }.start()
            }
        }, "elberia-control")
        t.isDaemon = true
        t.start()
        acceptor = t
    }

    /** Reads the request line (up to 64 KiB) before sending the refusal; a watchdog closes the channel after two seconds if that stalls. */
    private fun turnAway(c: UnixSocketChannel, send: (String) -> Unit, error: String = "refused") {
        val watchdog = Thread({ try { Thread.sleep(2000); c.close() } catch (e: Exception) {} }, "elberia-turnaway").apply { isDaemon = true }
        watchdog.start()
        try {
            val input = Channels.newInputStream(c)
            var read = 0
            // Consumes at most 65536 bytes, up to a newline or end of stream, so the refusal
            // follows the peer's request.
            while (read < 65536) {
                val byte = input.read()
                if (byte < 0 || byte == '\n'.code) break
                read += 1
            }
            send(VaultWire.reply(VaultReply(false, error)))
        } catch (e: Exception) {
        } finally {
            // Stops the sleep; the swallowed interrupt means the watchdog never closes the channel
            // itself.
            watchdog.interrupt()
        }
    }

    /** The plain refusal, with no reason given. */
    private fun refused(): String = VaultWire.reply(VaultReply(false, "refused"))

    private fun serve(c: UnixSocketChannel) {
        try {
            c.use {
                val out = Channels.newOutputStream(c)
                fun send(line: String) {
                    out.write((line + "\n").toByteArray(Charsets.UTF_8))
                    out.flush()
                }
                val peer = peerOf(c)
                // A peer with no credentials or another uid is refused before any process checks.
                if (peer == null || peer.uid != ownUid) {
                    turnAway(c, ::send)
                    return
                }
                val verdict = known.check(peer.pid, ownUid, facts)
                val vouched = verdict.genuine
                var genuine = vouched
                // The settling check is made only for peers not already proven genuine.
                if (!genuine && PeerCheck.settling(peer.pid, ownUid, facts)) {
                    /** A peer that is still settling is told it isn't ready yet. */
                    turnAway(c, ::send, "not-ready"); return
                }
                /** An app that [PeerCheck.allow] lets in. */
                val listed = !genuine && PeerCheck.allow(peer.pid, facts)
                /** Another edition of this app, when editions are offered. */
                val sibling = if (genuine || listed) null else editions?.let { PeerCheck.edition(peer.pid, ownUid, facts, "") }
                // A peer that is neither genuine, allowed nor an edition candidate is refused
                // before its request is read.
                if (!genuine && !listed && sibling == null) {
                    turnAway(c, ::send)
                    return
                }
                val reader = BufferedReader(InputStreamReader(Channels.newInputStream(c), Charsets.UTF_8))
                // End of stream before a full line drops the connection with no reply.
                val line = reader.readLine() ?: return
                // A line of a million characters or more is dropped with no reply.
                if (line.length >= 1_000_000) return
                val request = try {
                    Json.parseToJsonElement(line).jsonObject
                } catch (e: Exception) {
                    send(VaultWire.reply(VaultReply(false, "That request wasn't understood.")))
                    return
                }
                val op = request["method"]?.jsonPrimitive?.contentOrNull
                // Listed peers skip admission and stay non-genuine, so the hello-only rule below
                // still applies to them.
                if (!genuine && !listed) {
                    val editionJson = request["json"]?.jsonPrimitive?.contentOrNull
                    val edition = EditionWire.parse(editionJson)
                    if (editions == null || sibling == null) { send(refused()); return }
                    /** The name the edition offers, trimmed and capped at 60 characters, else the candidate's own. */
                    val offeredName = edition?.name?.trim()?.takeIf { it.isNotBlank() }?.take(60) ?: sibling.name
                    val candidate = sibling.copy(name = offeredName)
                    // The ask flag holds only when the request carried a parsed edition with ask
                    // set and a non-blank name.
                    if (!editions.admit(candidate, edition != null && edition.ask && edition.name?.isNotBlank() == true)) {
                        // Without a parsed edition the reply is the plain refusal; otherwise it
                        // carries the edition's state.
                        send(if (edition == null) refused() else VaultWire.reply(VaultReply(false, "not-allowed", state = editions.stateOf(candidate.key))))
                        return
                    }
                    // An admitted edition counts as genuine from here on, though vouched stays
                    // false.
                    genuine = true
                }
                /** Web methods are only for genuine callers. */
                if (op in VaultControl.WEB_METHODS && !genuine) { send(refused()); return }
                /**
                 * Once a vault is set up and unlocked and it is past the first
                 * use, a caller that isn't genuine may only say hello.
                 */
                if (op != "hello" && !genuine && setUp() && unlocked() && !firstUse()) {
                    send(refused()); return
                }
                val exe = facts.exe(peer.pid) ?: ""
                val identified = !PeerCheck.tampered(peer.pid, facts, verdict.viaMemory)
                val app = verdict.app
                // The vouched flag reaches the handler only when the peer was genuine and shows no
                // tampering.
                val response = handler.handle(op, request["json"]?.jsonPrimitive?.contentOrNull, Caller(identified, peer.pid, exe, vouched && identified, app?.name ?: "ZalvoTix"))
                send(response)
            }
        } catch (e: Exception) { // a failed or closed connection is simply dropped
        }
    }

    override fun close() {
        // A second close, or one before start, does nothing.
        if (!running) return
        running = false
        val t = acceptor
        acceptor = null
        // Wake the accept loop by connecting once, so it sees it should stop.
        if (t != null && t != Thread.currentThread()) {
            runCatching { UnixSocketChannel.open(UnixSocketAddress(path)).close() }
            runCatching { t.join(2000) }
        }
        try { server?.close() } catch (e: Exception) {}
        path.delete()
    }

    companion object {
        /** The default location, under `$XDG_RUNTIME_DIR` when there is one, else a per-user folder in /tmp. */
        fun defaultPath(): File {
            // For example, XDG_RUNTIME_DIR=/run/user/1000 gives
            // /run/user/1000/elberia/control.sock; unset, user alice gives
            // /tmp/elberia-alice/elberia/control.sock.
            return File(PersonSocket.dir(), "control.sock")
        }
    }
}
