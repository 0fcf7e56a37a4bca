package org.elberia.desktop

import java.io.DataInputStream
import java.io.File
import java.nio.channels.Channels
import jnr.unixsocket.UnixSocketChannel
import org.zalvotix.vault.core.SshAgentProtocol

/**
 * The SSH agent's Unix socket that `ssh` speaks to. Each request is handed to
 * [SshAgentProtocol] together with the user of the calling process; a bad
 * length or a closed stream ends the connection quietly.
 */
class AgentSocket(
    path: File,
    private val protocol: SshAgentProtocol,
    ownUid: Int,
    /** User of the calling process. */
    private val who: (Int) -> String = ProcWords::agentUser,
    peerOf: (UnixSocketChannel) -> Peer? = { c ->
        c.socket().getCredentials()?.let { Peer(it.getPid(), it.getUid()) }
    },
) : PersonSocket(path, ownUid, "elberia-agent", peerOf) {

    override fun serve(c: UnixSocketChannel, peer: Peer) {
        val input = DataInputStream(Channels.newInputStream(c))
        val out = Channels.newOutputStream(c)
        // As ssh: first the length of the message, then the message.
        val name = who(peer.pid)
        while (true) {
            // The 4-byte big-endian length is the same framing ssh uses. End of stream throws here
            // and ends the connection.
            val n = try { input.readInt() } catch (_: Exception) { return }
            // A zero, negative or over-256-KiB length ends the connection before any buffer is
            // allocated.
            if (n <= 0 || n > SshAgentProtocol.MAX) return
            // A stream that ends partway through the message throws out of serve.
            val msg = ByteArray(n); input.readFully(msg)
            out.write(protocol.handle(msg, name))
            out.flush()
        }
    }

    companion object {
        /** The default location of the agent socket. */
        fun defaultPath() = File(PersonSocket.dir(), "ssh-agent.sock")
    }
}
