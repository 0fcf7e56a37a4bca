package org.zalvotix.vault.core

import java.io.IOException

/**
 * mass password change for server facing accounts.
 *
 * state machine:
 *   PENDING  -> CHANGING   we are about to act
 *   CHANGING -> CHANGED    proven: a fresh vault opens with the new password
 *                          and the checksum is unchanged
 *   CHANGING -> WAITING    server unreachable or offline
 *   CHANGING -> FAILED     we changed but could not prove it; the old
 *                          password is handed back and the pending one dropped
 */

/**
 * Change the passwords of all servers that share one. Verified changes are promoted.
 */
class ChangeAll(
    private val keyring: Keyring,
    private val vaultFor: (ConnServer) -> ServerVault,
    private val progress: (serverId: String, state: ChangeState) -> Unit = { _, _ -> },
) {
    /**
     * Change one server facing account. Proof: checksum unchanged
     * and reopen with the new password.
     */
    fun changeOne(serverId: String, newPassword: String): ChangeState {
        val s = keyring.server(serverId) ?: return ChangeState.FAILED
        val old = s.password ?: return ChangeState.FAILED

        progress(serverId, ChangeState.CHANGING)
        // The pending password is stored before any server call, so if the process stops mid
        // change, resume() can find it in next.
        keyring.setNext(serverId, newPassword) // record the pending password first

        val result = doChange(s, old, newPassword)
        // Only FAILED clears next. WAITING keeps it so resume() can try again later.
        if (result == ChangeState.FAILED) {
            // we did not get it done cleanly: drop the pending password
            keyring.setNext(serverId, null)
        }
        progress(serverId, result)
        return result
    }

    /** core of a change: old to new, with rollback when it is not proven. */
    private fun doChange(s: ConnServer, old: String, newPassword: String): ChangeState {
        val vault = vaultFor(s)

        // open with the old password first.
        val recovered = try {
            vault.open(old)
        } catch (e: IOException) {
            return ChangeState.WAITING
        }
        // Offline, unreachable or WrongOnCopy means wait and retry. Any other result that is not
        // Online is FAILED.
        if (recovered is Open.Offline || recovered is Open.Unreachable || recovered is Open.WrongOnCopy) {
            return ChangeState.WAITING
        }
        if (recovered !is Open.Online) return ChangeState.FAILED

        // Taken before the change so the reopened vault can be compared against it.
        val before = vault.checksum()

        // the change itself. unreachable counts as WAITING, never broken.
        try {
            vault.changePassword(old, newPassword)
        } catch (e: IOException) {
            // IOException must be caught before Exception, or an unreachable server would count as
            // FAILED instead of WAITING.
            return ChangeState.WAITING
        } catch (e: Exception) {
            return ChangeState.FAILED
        }

        // prove it: reopen with the new password, checksum unchanged.
        val after = vaultFor(s)
        // Proof uses a second vault from vaultFor, not the session opened with the old password.
        val proven = try {
            val opened = after.open(newPassword)
            if (opened is Open.Offline || opened is Open.Unreachable) return ChangeState.WAITING
            opened is Open.Online && after.checksum() == before
        } catch (e: IOException) {
            return ChangeState.WAITING
        }

        // If handing the password back fails, the outcome is WAITING so the pending password is
        // kept. Otherwise it is FAILED.
        if (!proven) {
            // do not strand ourselves half changed: hand the password back.
            val handedBack = runCatching { vault.changePassword(newPassword, old) }.isSuccess
            if (!handedBack) return ChangeState.WAITING
            return ChangeState.FAILED
        }

        // Promotion happens only after the reopen and checksum match.
        keyring.promote(s.id)
        return ChangeState.CHANGED
    }

    /** Change every server that does not keep its own password. */
    fun run(newPassword: (ConnServer) -> String): ChangeReport {
        var changed = 0
        var waiting = 0
        var failed = 0
        // Separate servers and those without a stored password are skipped. changeOne would return
        // FAILED for a null password anyway.
        for (s in keyring.servers.filter { !it.separate && it.password != null }) {
            when (changeOne(s.id, newPassword(s))) {
                ChangeState.CHANGED -> changed++
                ChangeState.WAITING -> waiting++
                else -> failed++
            }
        }
        return ChangeReport(changed, waiting, failed)
    }

    /**
     * Continue a pending change. If the server already opens with "next"
     * it is promoted, otherwise the change is done again.
     */
    fun resume(serverId: String): ChangeState {
        val s = keyring.server(serverId) ?: return ChangeState.FAILED
        // Nothing pending is reported as CHANGED, without contacting the server.
        val next = s.next ?: return ChangeState.CHANGED  // nothing pending, already there

        val vault = vaultFor(s)
        val opened = try {
            vault.open(next)
        } catch (e: IOException) {
            return ChangeState.WAITING
        }
        // The server already accepts next, so it is promoted without changing again.
        if (opened is Open.Online) {
            // the server already holds "next". promote locally.
            keyring.promote(serverId)
            progress(serverId, ChangeState.CHANGED)
            return ChangeState.CHANGED
        }
        if (opened is Open.Offline || opened is Open.Unreachable) {
            return ChangeState.WAITING
        }
        // the pending change did not take: do it again.
        val old = s.password ?: return ChangeState.FAILED
        // Any other open result retries the full change, with next as the new password.
        val result = doChange(s, old, next)
        if (result == ChangeState.FAILED) {
            keyring.setNext(serverId, null)
        }
        progress(serverId, result)
        return result
    }
}
