package org.zalvotix.admin.platform

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.channels.Channels
import jnr.unixsocket.UnixSocketAddress
import jnr.unixsocket.UnixSocketChannel
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.zalvotix.admin.vpn.VaultLinkReply
import org.zalvotix.admin.vpn.VaultLinkWire

/** The ZalvoTix app's door on this computer: `{"method":M,"json":J}` in, one reply line out. */
object DesktopVaultLink {
    private const val MAX_REPLY = 1 shl 20

    /** `$XDG_RUNTIME_DIR/zalvotix/vaultlink.sock`; null without a runtime folder. */
    fun defaultSocket(): File? =
        System.getenv("XDG_RUNTIME_DIR")?.takeIf { it.isNotBlank() }?.let { File(it, "zalvotix/vaultlink.sock") }

    /** The app's reply, or null when it can't be reached or its answer (up to 1 MiB) isn't one. */
    fun call(socket: File, method: String, json: String): VaultLinkReply? = try {
        UnixSocketChannel.open(UnixSocketAddress(socket)).use { ch ->
            val line = buildJsonObject { put("method", method); put("json", json) }.toString() + "\n"
            Channels.newOutputStream(ch).apply { write(line.toByteArray(Charsets.UTF_8)); flush() }
            val input = Channels.newInputStream(ch)
            val got = ByteArrayOutputStream()
            while (got.size() < MAX_REPLY) {
                val b = input.read()
                if (b < 0 || b == '\n'.code) break
                got.write(b)
            }
            VaultLinkWire.parseReply(got.toString(Charsets.UTF_8))
        }
    } catch (_: Exception) {
        null
    }
}
