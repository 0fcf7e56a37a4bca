package org.zalvotix.vault.core

/** Where a pull stands, judged by what became of the file here. */
enum class PullResult {
    OPENED,       // the file is here and open to read
    NOTHING_KEPT, // the server says it holds nothing
    BLOCKED;      // something here is in the way
    companion object {
        /** Null when the outcome says nothing about the pull. */
        fun of(o: KeptOutcome): PullResult? = when (o.state) {
            Kept.PLACED -> OPENED
            Kept.DIFFERENT, Kept.NEWER_KIND -> BLOCKED
            // Matched on the exact note text, so any rewording of that message turns this case
            // into null.
            Kept.FAILED -> if (o.note == "Nothing is kept there.") NOTHING_KEPT else null
            else -> null
        }
    }
}
