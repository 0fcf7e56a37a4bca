// Stands in for the SSH backup box and the servers whose authorized_keys list devices: Debian's openssh-server, as is, started on a free port of 127.0.0.1 with a config of its own.
package org.elberia.stubs

import java.io.File
import java.net.ServerSocket
import java.net.Socket

/**
 * Debian's `/usr/sbin/sshd` on a free port of 127.0.0.1, keys only, letting in the keys in
 * [authorizedKeys]; its host key, config, pid file and log are kept in [dir], and [extra] lines
 * (such as `SetEnv`) end its config.
 */
class Sshd(private val dir: File, val authorizedKeys: File, private vararg val extra: String) {
    val port = ServerSocket(0).use { it.localPort }
    private lateinit var process: Process
    val isAlive get() = process.isAlive
    /** The host key as `type base64`. */
    val hostKey get() = File(dir, "host.pub").readText().split(' ').take(2).joinToString(" ")

    fun start() = apply {
        check(ProcessBuilder("ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-f", "$dir/host").inheritIO().start().waitFor() == 0)
        File(dir, "sshd_config").writeText((listOf("Port $port", "ListenAddress 127.0.0.1", "HostKey $dir/host", "PidFile $dir/sshd.pid",
            "AuthorizedKeysFile $authorizedKeys", "StrictModes no", "UsePAM no", "PasswordAuthentication no",
            "KbdInteractiveAuthentication no") + extra).joinToString("\n", postfix = "\n"))
        File("/run/sshd").mkdirs()
        process = ProcessBuilder("/usr/sbin/sshd", "-D", "-e", "-f", "$dir/sshd_config").redirectErrorStream(true)
            .redirectOutput(File(dir, "sshd.log")).start()
        for (i in 1..50) if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) break else Thread.sleep(100)
    }

    fun stop() = process.destroy()
}
