package org.elberia.desktop

import java.io.File
import java.nio.channels.Channels
import java.nio.file.Files
import jnr.unixsocket.UnixSocketAddress
import jnr.unixsocket.UnixSocketChannel
import org.zalvotix.vault.core.MachineCli
import org.zalvotix.vault.ui.CliRunner
import org.zalvotix.vault.ui.Tty

/** The `elberia` command words: the machine words run here alone, the rest ask the running app over `cli.sock`. */
object CliMain {
    fun run(args: Array<String>): Int {
        val outTty = tty(1)
        if (args.first() in MachineCli.COMMANDS) return MachineCli(System.out, System.err, outTty).run(args.toList())
        return CliRunner(
            send = ::send,
            stdin = { System.`in`.readBytes().toString(Charsets.UTF_8) },
            out = System.out,
            err = System.err,
            stdoutIsTerminal = outTty,
            stdinIsTerminal = tty(0),
            readHidden = { prompt -> System.console()?.readPassword("%s", prompt)?.let(::String) },
        ).run(args.toList())
    }

    private fun tty(fd: Int) = Tty.isTerminal(runCatching { Files.readSymbolicLink(File("/proc/self/fd/$fd").toPath()).toString() }.getOrNull())

    /** One request line to the app and its one reply line; null when the app isn't there to answer. */
    private fun send(line: String): String? = runCatching {
        UnixSocketChannel.open(UnixSocketAddress(CliSocket.defaultPath())).use { c ->
            Channels.newOutputStream(c).apply { write((line + "\n").toByteArray()); flush() }
            Channels.newInputStream(c).bufferedReader().readLine()
        }
    }.getOrNull()
}
