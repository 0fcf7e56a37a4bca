package org.zalvotix.vault.ui

import org.zalvotix.admin.vpn.VaultLinkServer
import org.zalvotix.vault.core.DirectoryAnswer
import org.zalvotix.vault.core.KeyLog

object PeopleAsk {

    /** Which ids to ask, in order: the server you named, the ids of the
     *  listed servers whose id or former ids match it, the ids of the
     *  listed servers that match, then the kept ids. Blank ids are
     *  dropped and duplicates removed. */
    fun ids(
        sid: String, listed: List<VaultLinkServer>, matches: (VaultLinkServer) -> Boolean, kept: List<String>
    ): List<String> = (listOf(sid) +
            listed.filter { sid.isNotBlank() && (it.serverId == sid || sid in it.formerIds) }.map { it.id } +
            listed.filter(matches).map { it.id } +
            kept).filter { it.isNotBlank() }.distinct()

    /** Ask the ids one at a time. Stop at the first that answers, or at
     *  the first failure that another id couldn't answer either. Only a
     *  failure marked elsewhere asks the next id; the caller is told the
     *  first of those that isn't about a server not signed in, else the
     *  latest. */
    fun ask(server: String, ids: List<String>, one: (String) -> DirectoryAnswer): DirectoryAnswer {
        // With no ids, one is never called.
        if (ids.isEmpty()) return PeopleReplies.failed(
            "The ZalvoTix app on this device lists no server that matches $server.")
        var last: DirectoryAnswer? = null
        for (id in ids) {
            val a = one(id)
            if (a.reached) return a
            KeyLog.info("people: not answered: ${a.why}")
            // A kept failure is replaced only while it is about a server not signed in. Failures
            // "isn't signed in", "isn't in", "isn't signed in" keep the second.
            if (last == null || last.why.contains("isn't signed in")) last = a
            // A failure not marked elsewhere ends the loop and is returned itself, not the kept
            // one.
            if (!a.elsewhere) return a
        }
        // Set on the first pass, since ids isn't empty.
        return last!!
    }
}
