/*
 * Renders the password card, where two choice rows set the shared strong flag. While it is false,
 * each server gets a password field that writes into the own map under its id. The caller owns
 * both states and reads the user's choices from them.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpField
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.vault.core.ConnServer
import org.zalvotix.vault.core.Passwords

/** Lets the user pick generated passwords or type one per server. */
@Composable
fun PasswordChoices(
    list: List<ConnServer>,
    strong: MutableState<Boolean>,
    own: SnapshotStateMap<String, String>,
) {
    CardTitle(LpIcons.key, "Which passwords", "Every server's vault gets its own.")
    // The check icon goes on this row only when strong is true, and on the next row only when it
    // is false, so one row always looks chosen.
    Row1(
        LpIcons.sparkle, Lp.cyan, "Make strong ones for me",
        "24 characters each", true, remember { { strong.value = true } },
        if (strong.value) { { Icon(LpIcons.check, null) } } else null,
    )
    Row1(
        LpIcons.user, Lp.cyan, "Choose my own",
        "One at a time, under the strength rule", false, remember { { strong.value = false } },
        if (!strong.value) { { Icon(LpIcons.check, null) } } else null,
    )
    // One field per server, each with its strength warning once something is typed.
    if (!strong.value) list.forEach { s ->
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The callback is remembered per server so it stays stable, and a missing map entry
            // shows as empty text.
            LpField(
                s.name, own[s.id] ?: "", remember(s) { { value: String -> own[s.id] = value } },
                password = true, placeholder = "New password",
            )
            // Empty or absent entries give no warning; otherwise a null from Passwords.why means
            // nothing to show.
            val w = own[s.id]?.takeIf { it.isNotEmpty() }?.let { Passwords.why(it) }
            if (w != null) Warn(w)
        }
    }
}
