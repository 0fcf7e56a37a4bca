package org.zalvotix.vault.core

/** Shared access through a point. */
data class Share(val id: String, val runnerName: String, val runByMe: Boolean, val status: Int) {
    /** A status below 2: the access is still waiting for an answer. */
    val waiting get() = status < 2
}
