/*
 * Sealed set of vault-opening outcomes, so a `when` over it can be exhaustive: outcomes carrying
 * details are classes, detail-free outcomes are singleton objects.
 */
package org.zalvotix.vault.core

/** The outcome of opening the vault. */
sealed class Open {
    class Online(val report: SyncReport) : Open()
    class Offline(val reason: String, val viaCopy: String? = null, val copyAt: Long = 0) : Open()
    class WrongOnCopy(val name: String) : Open()
    object WrongPassword : Open()
    object Unreachable : Open()
    class NeedsCode(val totp: Boolean = true) : Open()
    object WrongCode : Open()
    class Refused(val message: String) : Open()

    object NotInvited : Open()
}
