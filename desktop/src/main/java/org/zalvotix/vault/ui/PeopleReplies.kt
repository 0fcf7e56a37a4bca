package org.zalvotix.vault.ui

import org.zalvotix.admin.vpn.LinkPerson
import org.zalvotix.admin.vpn.VaultLinkReply
import org.zalvotix.vault.core.DirectoryAnswer
import org.zalvotix.vault.core.Who

object PeopleReplies {

    /** A typed failure: the sentence the caller hears, and whether
     *  another id might answer it (elsewhere). */
    fun failed(why: String, elsewhere: Boolean = false): DirectoryAnswer =
        DirectoryAnswer(false, why = why, elsewhere = elsewhere)

    /** Translate the app's reply into the answer the caller gets. An
     *  error the app reports is quoted behind a label; a missing reply
     *  answers with [silent]. */
    fun of(r: VaultLinkReply?, silent: String = "The ZalvoTix app didn't answer. Open it and try again."): DirectoryAnswer {
        if (r == null) return failed(silent)
        if (!r.ok) {
            val said = r.error.orEmpty()
            // This exact error text is answered as an app too old for the request.
            if (said == "unknown") return failed(
                "The ZalvoTix app on this device is too old for this. Update it and try again.")
            // Only these two texts mark a failure as elsewhere, letting PeopleAsk try the next id.
            // Other wording from the app stops the search.
            val absent = said.startsWith("That server isn't in") ||
                said == "This server isn't signed in on this device."
            return failed(if (said.isBlank()) "The ZalvoTix app couldn't do that." else "The ZalvoTix app said: $said", elsewhere = absent)
        }
        // An ok reply without people is a failure, not an empty list.
        val p = r.people ?: return failed("The ZalvoTix app isn't ready. Open it once and try again.")
        // me and found may each be null; every listed person is kept, in order.
        return DirectoryAnswer(true, p.me?.let { whoOf(it) }, p.found?.let { whoOf(it) }, p.people.map { whoOf(it) })
    }

    private fun whoOf(l: LinkPerson) = Who(l.email, l.name)
}
