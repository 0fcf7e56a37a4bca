package org.zalvotix.vault.ui

import org.zalvotix.admin.vpn.VaultLinkReply

// Turns what the overlay returned into something the screen can read.
object MachinesReplies {
    fun of(r: VaultLinkReply): MachinesAnswer {
        if (!r.ok) {
            // "unknown" is the overlay's way of saying the vault
            // hasn't been linked.
            val error = if (r.error == "unknown") "no-link" else (r.error ?: "The ZalvoTix app couldn't do that.")
            return MachinesAnswer(ok = false, error = error)
        }
        // An ok reply with no machines part is treated as not linked.
        val m = r.machines ?: return MachinesAnswer(ok = false, error = "no-link")
        return MachinesAnswer(ok = true, status = m.status, body = m.body)
    }
}
