/*
 * Builds the save card from state the caller owns: the picked destination, the menu flag, the
 * "different password" flag and the `KeyEntry` holding both typed passwords. The password fields
 * and their feedback appear only while `different` is true. Saving reads all of this state when
 * clicked.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.EntryBox
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpField
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.vault.core.Passwords

/** Save a backup. */
@Composable
internal fun ColumnScope.BackupFilesScreenSaveCard(
    own: KeyEntry,
    m: VaultModel,
    picked: MutableState<SaveChoice>,
    menu: MutableState<Boolean>,
    choices: List<SaveChoice>,
    different: MutableState<Boolean>
) {
    CardTitle(LpIcons.download, "Save a backup file", "One locked file ending in .lvault. ElbeRia can open it again.")
    EntryBox(true, Modifier.clickable { menu.value = true }) { // tapping the box opens the destination menu
        with(BackupFilesEntry(choices, picked, menu)) { Content() }
    }
    Note(
        if (different.value) "Locked with the password you choose below." else "Locked with your Keyring password.",
        LpIcons.lock
    )
    Toggle(
        different.value,
        "Use a different password for this file",
        "Only if you want this file to have its own password",
        { different.value = !different.value }
    )
    // When this flag is false, the fields are not shown, but whatever was typed stays in `own`.
    if (different.value) {
        LpField("", own.a, { own.a = it }, password = true, placeholder = "Password for this file")
        LpField("", own.b, { own.b = it }, password = true, placeholder = "Type it again")
        // Feedback on the chosen password once something is typed
        if (own.a.isNotEmpty()) {
            val why = Passwords.why(own.a)
            // The branches are checked in order, so a complaint from `Passwords.why` always comes
            // before any mismatch message. For example, with a strong `a` and an empty `b`, no
            // branch matches and nothing is shown.
            when {
                why != null -> Warn(why)
                own.b.isNotEmpty() && own.a != own.b -> Warn("The two don't match yet.")
                own.a == own.b -> Note("Strong enough", LpIcons.check, Lp.green)
            }
        }
    }
    // Without a separate password, saving is always allowed. With one, it depends only on
    // `own.valid`.
    val canSave = !different.value || own.valid

    // The password passed is null unless `different` is on, so saving then falls back to the
    // Keyring password described in the note above.
    ButtonRow(
        listOf(Btn("Save the file",
            LpIcons.download,
            PillStyle.POSITIVE, enabled = canSave, onClick = {
                m.saveBackupFile(picked.value.kind, picked.value.server, if (different.value) own.a else null)
            }).spin(m, "Saving…"))
    )
}
