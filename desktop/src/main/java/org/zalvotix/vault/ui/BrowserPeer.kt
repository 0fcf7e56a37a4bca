package org.zalvotix.vault.ui

/**
 * Decides whether the process at the other end of the browser bridge is
 * one of the bridge's own programs, using only facts about the process
 * supplied from outside.
 */
object BrowserPeer {
    /** The package that must own the program. */
    const val PACKAGE = "elberia"

    /** The main program. */
    const val PROGRAM = "/opt/elberia/bin/elberia"

    /** The browser relay program. */
    const val RELAY = "/opt/elberia/bin/elberia-browser-relay"

    /** The option that marks a process started as the native host. */
    const val ARG = "--native-host"

    /**
     * Every check must pass; the first one that fails returns false, and no later check is run.
     */
    fun allow(pid: Int, ownUid: Int, facts: PeerFacts): Boolean {
        if (facts.uid(pid) != ownUid) return false
        // Only the main program or the relay may be at the other end.
        val exe = facts.exe(pid)
        // The path must match exactly; a copy elsewhere is refused.
        if (exe != PROGRAM && exe != RELAY) return false
        // A traced process is refused.
        if (facts.tracerPid(pid) != 0) return false
        // An unreadable command line refuses the peer.
        val cmd = facts.cmdline(pid) ?: return false
        // The process must have been started as the native host.
        if (!cmd.contains(ARG)) return false
        // The program file must be root-owned, out of reach and owned by the
        // package, and the process must carry no risky environment variables.
        if (facts.rootOwnedOutOfReach(exe) && facts.ownedByPackage(exe, PACKAGE)) {
            // Unreadable environment names also refuse it.
            val env = facts.envNames(pid) ?: return false
            return env.none { it in PeerCheck.RISKY_ENV }
        }
        // Reached when the file ownership checks fail.
        return false
    }
}
