package org.zalvotix.vault.ui

/**
 * The outcome of checking signed checksums.
 *  • [Good]   → the signature checked out; carries the text;
 *  • [Bad]    → the signature did not check out;
 *  • [Absent] → no signature available.
 */
sealed class SignedSums {
    object Absent : SignedSums()
    /**
     * Only a good signature carries text; Absent and Bad carry none.
     */
    class Good(val text: String) : SignedSums()
    object Bad : SignedSums()
}
