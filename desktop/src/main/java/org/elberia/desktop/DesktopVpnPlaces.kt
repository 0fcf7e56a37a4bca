package org.elberia.desktop

import java.io.File
import java.nio.channels.Channels
import java.nio.file.Files
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import jnr.unixsocket.UnixSocketAddress
import jnr.unixsocket.UnixSocketChannel
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.zalvotix.admin.vpn.VaultLinkWire
import org.zalvotix.admin.vpn.WhereReply
import org.zalvotix.vault.ui.PlaceSource

/**
 * Asks the librevpn device daemon over its local unix socket where THIS device runs a
 * server. It returns what the daemon said and decides nothing about presentation.
 * It is bounded by [waitMs] and it degrades — a missing daemon, a silent socket, a
 * malformed reply — to null.
 */
class DesktopVpnPlaces(
    private val socket: File = File("/run/librevpn/lpnet.sock"),
    /** How long we wait for the daemon. */
    private val waitMs: Long = 2000,
) : PlaceSource {

    /**
     * The place THIS device runs [serverId] on, or null when it cannot answer: the daemon
     * is absent, silent, or not trusted. The socket is refused when it is a symlink or when
     * its directory is not owned by root.
     */
    override fun where(serverId: String): WhereReply? {
        // The socket must exist, not be a symlink, and sit in a directory owned by root; an owner
        // that cannot be read counts as untrusted.
        val verified = socket.exists() && !Files.isSymbolicLink(socket.toPath()) &&
            runCatching { Files.getOwner(socket.parentFile.toPath()).name }.getOrNull() == "root"
        if (!verified) return null
        // The exchange runs off this thread so the wait can be bounded by waitMs; any connect or
        // I/O error turns into null.
        val reply = CompletableFuture.supplyAsync {
            try {
                UnixSocketChannel.open(UnixSocketAddress(socket)).use { ch ->
                    val req = buildJsonObject {
                        put("id", 1); put("op", "where"); put("serverId", serverId)
                    }.toString() + "\n"
                    Channels.newOutputStream(ch).apply { write(req.toByteArray()); flush() }
                    VaultLinkWire.parseReply(
                        Channels.newInputStream(ch).bufferedReader().readLine()?.take(65536),
                    )
                }
            } catch (e: Exception) {
                null
            }
        }
        val ans = try {
            reply.get(waitMs, TimeUnit.MILLISECONDS)
        } catch (e: Exception) {
            // On timeout or any failure, stop waiting on the exchange and answer null.
            reply.cancel(true)
            null
        }
        // Malformed, absent or ok:false is answered the same way: no place.
        return ans?.where.takeIf { ans?.ok == true }
    }
}
