package org.elberia.desktop

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.channels.Channels
import jnr.unixsocket.UnixSocketChannel
import org.zalvotix.vault.ui.CliHandler
import org.zalvotix.vault.ui.CliWire

/**
 * The person's command line, on `cli.sock`. [PersonSocket] is the housing;
 * this class plugs in the CLI's own handler ([CliHandler]), answering each
 * request with the name of the process that asked, and refuses with a
 * readable error.
 */
class CliSocket(
    path: File,
    private val handler: CliHandler,
    ownUid: Int,
    private val who: (Int) -> String = ProcWords::runner,
    peerOf: (UnixSocketChannel) -> Peer? =
        { c -> c.socket().credentials?.let { Peer(it.pid, it.uid) } },
) : PersonSocket(path, ownUid, "elberia-cli", peerOf) {

    companion object {
        /** `cli.sock` in [PersonSocket.dir]. */
        fun defaultPath(): File = File(PersonSocket.dir(), "cli.sock")
    }

    override fun serve(c: UnixSocketChannel, peer: Peer) {
        val input = Channels.newInputStream(c)
        val out = Channels.newOutputStream(c)
        // One request per connection, bounded so a stray process cannot make the
        // reader buffer without end.
        val GUARD = 64 * 1024
        val line = ByteArrayOutputStream().apply {
            // Stops after GUARD + 1 bytes. A request of exactly 65,536 bytes fits, and one more
            // byte marks it too long.
            while (size() <= GUARD) {
                val b = input.read()
                // End of stream or a newline ends the request, and the newline is not kept.
                if (b < 0 || b == '\n'.code) break
                write(b)
            }
        }
        val reply = if (line.size() > GUARD) CliWire.error("bad-request", "That request is too long.")
                    else handler.handle(line.toString(Charsets.UTF_8), who(peer.pid))
        out.write((reply + "\n").toByteArray())
        out.flush()
    }

    /** Refused with words the user can act on, not an empty hang-up. */
    override fun refuse(c: UnixSocketChannel) {
        // Best-effort: a failed write is ignored.
        runCatching {
            val out = Channels.newOutputStream(c)
            val reply = CliWire.error("refused", "Only the person ElbeRia runs for can use it.")
            out.write((reply + "\n").toByteArray())
            out.flush()
        }
    }
}
