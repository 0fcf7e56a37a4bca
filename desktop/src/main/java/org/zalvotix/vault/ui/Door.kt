package org.zalvotix.vault.ui

import org.zalvotix.admin.vpn.VaultReply

/** The outcome of the edition check: open, or closed carrying the reply the caller gets instead. */
sealed class Door {
    /** The caller may go on to the control handler. */
    object Open : Door()

    /** The caller is stopped and answered with [reply]. */
    class Closed(val reply: VaultReply) : Door()
}
