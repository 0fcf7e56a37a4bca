/*
 * Maps a VaultLink reply to a KeptAnswer, checked in order: a failure gives the reply's error or a
 * default, a missing keyring means the app is too old, and otherwise the keyring's fields are
 * copied.
 */
package org.zalvotix.vault.ui

import org.zalvotix.admin.vpn.VaultLinkReply
import org.zalvotix.vault.core.KeptAnswer

/**
 * Turns a VaultLink reply into an answer for the screen.
 */
object KeptReplies {
    fun of(r: VaultLinkReply): KeptAnswer =
        when {
            !r.ok -> KeptAnswer(false, r.error ?: "The ZalvoTix app couldn't do that.")
            r.keyring == null -> KeptAnswer(false, "The ZalvoTix app is too old to do that.")
            else -> {
                val k = r.keyring!!
                // A conflict also sets kept, so conflict is passed on separately to tell the two
                // apart.
                KeptAnswer(
                    true,
                    null,
                    kept = k.kept || k.conflict,
                    text = k.text,
                    hash = k.hash,
                    at = k.at,
                    conflict = k.conflict,
                )
            }
        }
}
