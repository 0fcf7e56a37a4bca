package org.zalvotix.vault.core

/**
 * How a health read can end.
 */
sealed class CopyStatusResult {
    /**
     * The only outcome CopyCheck judges by revision age; every other outcome reads amber.
     */
    class Ok(val status: CopyStatus) : CopyStatusResult()

    /** No answer. */
    object Unreachable : CopyStatusResult()

    /** Something answered and refused the request. */
    object Refused : CopyStatusResult()

    /** Answered with a certificate that is not this box's. */
    object WrongCertificate : CopyStatusResult()

    /** Answered, but with something that could not be used; [code] is the response code. */
    class Unusable(val code: Int) : CopyStatusResult()
}
