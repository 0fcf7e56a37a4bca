package org.elberia.desktop

import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.nio.channels.Channels
import java.nio.file.Files
import jnr.unixsocket.UnixSocketAddress
import jnr.unixsocket.UnixSocketChannel
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.zalvotix.admin.vpn.AllowedApp
import org.zalvotix.admin.vpn.VaultLinkReply
import org.zalvotix.admin.vpn.VaultLinkWire
import org.zalvotix.vault.ui.ZalvoTixLink
import org.zalvotix.vault.ui.PeerCheck
import org.zalvotix.vault.ui.PeerFacts

/** The edition doors: each edition's `vaultlink.sock` in the runtime dir, reached only after the
 *  peer behind the socket is verified to BE the allow-listed edition. */
object EditionLinks {
    /** Every `vaultlink.sock` in a direct subdirectory of [runtimeDir], skipping the dirs in [skip]
     *  and refusing a socket that is a symlink. Sorted by path. */
    fun sockets(
        runtimeDir: File? = System.getenv("XDG_RUNTIME_DIR").orEmpty().takeIf { it.isNotBlank() }?.let { File(it) },
        skip: Set<String> = setOf("zalvotix", "elberia"),
    ): List<File> = (runtimeDir?.listFiles()?.asList().orEmpty())
        .filter { it.isDirectory && it.name !in skip }
        .map { File(it, "vaultlink.sock") }
        .filter { it.exists() && !Files.isSymbolicLink(it.toPath()) }
        .sortedBy { it.path }

    /** Call a VaultLink method on an edition door IFF the socket's peer is verified to BE `app`'s
     *  edition (peer pid → PeerCheck.edition → same key as `app`), else null. Any failure is null. */
    fun callVerified(socket: File, method: String, json: String, app: AllowedApp, facts: PeerFacts, ownUid: Int): VaultLinkReply? {
        // Every failure, from a refused connect to a stale socket or a bad reply, becomes null
        // instead of propagating to the caller.
        return try {
            // `use` closes the channel on every path, including the early null returns below.
            UnixSocketChannel.open(UnixSocketAddress(socket)).use { ch ->
                val pid = ch.socket().credentials?.pid ?: return null
                // The peer is checked before any byte is sent, so an unverified listener never
                // sees the method or json. An unknown edition or a different key gives null.
                if (PeerCheck.edition(pid, ownUid, facts, "")?.key != app.key) return null
                // One compact JSON object per request. Newlines inside strings are escaped, so the
                // trailing newline is the only line break.
                val line = buildJsonObject { put("method", method); put("json", json) }.toString() + "\n"
                @Suppress("BlockingMethodInNonBlockingContext")
                Channels.newOutputStream(ch).apply { write(line.toByteArray(Charsets.UTF_8)); flush() }
                // Only the first reply line is read. It is not closed separately, since closing
                // the channel ends it.
                val reader = BufferedReader(InputStreamReader(Channels.newInputStream(ch), Charsets.UTF_8))
                // The reply line is capped at 1 MiB before parsing.
                VaultLinkWire.parseReply(reader.readLine()?.take(1048576))
            }
        } catch (_: Exception) { null }
    }

    /** One link per allowed edition app (key containing ':') and edition socket, each call going
     *  through [callVerified]. */
    fun links(
        allowed: List<AllowedApp>,
        facts: PeerFacts,
        ownUid: Int,
        runtimeDir: File? = System.getenv("XDG_RUNTIME_DIR").orEmpty().takeIf { it.isNotBlank() }?.let { File(it) },
    ): List<ZalvoTixLink> = allowed
        .filter { ':' in it.key }
        .flatMap { a -> sockets(runtimeDir).map { sock -> DesktopZalvoTixLink(sock) { f, m, j -> callVerified(f, m, j, a, facts, ownUid) } } }
}
