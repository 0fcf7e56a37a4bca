package org.zalvotix.vault.core

/** The single wording for a keep-something with nothing in it. */
object KeptNothing {
    /**
     * A const is copied into each caller, so they must be rebuilt after a change.
     */
    const val TEXT = "Nothing is kept there."
}
