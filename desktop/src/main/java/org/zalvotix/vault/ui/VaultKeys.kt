package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.ui.EntryBox
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpField
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.MetaChip
import org.zalvotix.admin.ui.PillButton
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.admin.ui.SmallIconButton
import org.zalvotix.vault.core.Passwords

/** A new password typed twice: a strength problem first, then a mismatch, else "Strong enough". */
@Composable
fun KeyFields(key: KeyEntry) {
    LpField("", key.a, { key.a = it }, password = true, placeholder = "New password")
    LpField("", key.b, { key.b = it }, password = true, placeholder = "Type it again")
    if (key.a.isEmpty()) return
    val why = Passwords.why(key.a)
    when {
        why != null -> Warn(why)
        key.b.isNotEmpty() && key.a != key.b -> Warn("The two don't match yet.")
        key.a == key.b -> Note("Strong enough", LpIcons.check, Lp.green)
    }
}

/** A new password: a strong one made here (shown, with copy and make another), or one's own. */
@Composable
fun PasswordChoice(choice: PwChoice, copy: (String) -> Unit) {
    val made = choice.picked && choice.strong
    val own = choice.picked && !choice.strong
    Row1(LpIcons.sparkle, Lp.cyan, "Make a strong one for me", "24 characters, kept in the Keyring", true,
        { choice.strong = true; choice.picked = true },
        if (made) { { Icon(LpIcons.check, null, Modifier.size(18.dp), Lp.cyan) } } else null)
    if (made) Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        SelectionContainer(Modifier.weight(1f)) {
            Text(choice.made, color = Lp.strong, style = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace))
        }
        SmallIconButton(LpIcons.refresh, "Make another") { choice.made = Passwords.strong() }
        SmallIconButton(LpIcons.copy, "Copy it") { copy(choice.made) }
    }
    Row1(LpIcons.user, Lp.cyan, "Choose my own", "Under the strength rule", false,
        { choice.strong = false; choice.picked = true },
        if (own) { { Icon(LpIcons.check, null, Modifier.size(18.dp), Lp.cyan) } } else null)
    if (own) {
        LpField("", choice.own, { choice.own = it }, password = true, placeholder = "New password")
        if (choice.own.isNotEmpty()) Passwords.why(choice.own)?.let { Warn(it) }
    }
}

/** A key to hand on by hand: shown whole, with a copy button. */
@Composable
fun KeyBox(title: String, key: String, copied: (String) -> Unit) = EntryBox(true) {
    var done by remember(key) { mutableStateOf(false) }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        BoxName(title, Modifier.weight(1f))
        if (done) MetaChip("Copied", LpIcons.check, Lp.green)
        PillButton("Copy", LpIcons.copy, { copied(key); done = true }, Modifier, PillStyle.PRIMARY, small = true)
    }
    SelectionContainer {
        Text(key, color = Lp.strong, style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace))
    }
}
