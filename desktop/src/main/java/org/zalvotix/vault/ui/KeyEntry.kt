package org.zalvotix.vault.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.zalvotix.vault.core.Passwords

/**
 * What you type to set the vault password: the new key [a] and the same key
 * again [b]. Valid only when the key is [Passwords.Strength.STRONG] and both match.
 */
class KeyEntry {
    var a by mutableStateOf("")
    var b by mutableStateOf("")
    /**
     * Only the first key is checked for strength; the second only has to equal it.
     */
    val valid: Boolean get() = Passwords.strength(a) == Passwords.Strength.STRONG && a == b
}
