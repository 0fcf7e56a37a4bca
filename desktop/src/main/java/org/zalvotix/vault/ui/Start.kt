/*
 * Lists each start-screen state as a singleton object under one sealed parent, so a `when` over
 * Start can be exhaustive without an else branch.
 */
package org.zalvotix.vault.ui

/** The states of the start screen. */
sealed class Start {
    object Form : Start()
    object Connecting : Start()
    object Found : Start()
    object Creating : Start()
    object NotInvited : Start()
    object Unreachable : Start()
    object MainPassword : Start()
    object RestoreLink : Start()
    object RestoreMain : Start()
    object JoinForm : Start()
    object JoinWaiting : Start()
    object JoinMain : Start()
    object ServerMain : Start()
}
