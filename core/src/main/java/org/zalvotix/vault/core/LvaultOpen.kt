/*
 * Outcome of Lvault.open: contents, a failed decryption (wrong password or altered data), or an
 * unreadable file.
 */
package org.zalvotix.vault.core

sealed class LvaultOpen {
    class Ok(val contents: LvaultContents, val oldFormat: Boolean = false) : LvaultOpen()
    object WrongPassword : LvaultOpen() // GCM: indistinguishable on purpose
    object Damaged : LvaultOpen()
}
