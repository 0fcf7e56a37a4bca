package org.zalvotix.vault.ui

import org.zalvotix.admin.web.WebMatch

/** An entry that can fill in a form. */
class FillCandidate(
    val id: String,
    val name: String,
    val username: String,
    val sites: List<String>,
    val favorite: Boolean = false,
) {
    /** The host of the first link that has one, otherwise the first site as it is. */
    val siteLine: String get() = sites.firstNotNullOfOrNull { WebMatch.hostOf(it)?.removePrefix("www.") }
        ?: sites.firstOrNull().orEmpty().removePrefix("androidapp://")
}
