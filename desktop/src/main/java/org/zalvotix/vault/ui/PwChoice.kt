/*
 * holds the password being chosen, a generated strong one or the user's own text, as Compose state
 * so screens redraw on change.
 */
package org.zalvotix.vault.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.zalvotix.vault.core.Passwords

class PwChoice {
    var strong by mutableStateOf(Preview.strongPicked)
    var made by mutableStateOf(Passwords.strong())
    var own by mutableStateOf("")
    var picked by mutableStateOf(Preview.strongPicked)
    val value get() = if (strong) made else own
    /**
     * false until picked is set; the user's own text must also rate STRONG, while the generated
     * one passes as it is.
     */
    val valid get() = picked && (strong || Passwords.strength(own) == Passwords.Strength.STRONG)
}
