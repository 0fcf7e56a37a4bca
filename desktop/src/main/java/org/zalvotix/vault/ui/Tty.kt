package org.zalvotix.vault.ui

/** True for terminal device paths: pseudo-terminals (/dev/pts/N), virtual consoles
 *  (/dev/ttyN) and the system console.
 */
object Tty {
    fun isTerminal(target: String?): Boolean {
        // A null target is never a terminal.
        target ?: return false
        // Any path with this prefix matches, including /dev/tty itself and names like /dev/ttyS0.
        return target.startsWith("/dev/pts/") ||
            target.startsWith("/dev/tty") ||     // virtual consoles: /dev/tty1, /dev/tty9...
            target == "/dev/console"
    }
}
