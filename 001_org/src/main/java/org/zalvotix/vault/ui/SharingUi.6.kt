package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpDialog
import org.zalvotix.admin.ui.LpField
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillButton
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.vault.core.Person

// The folder people dialog: a name field, a checklist of the people
// who can see the folder, and confirm and dismiss actions.

@Composable
private fun FolderPeopleDialog(
    title: String,
    action: String,
    start: String,
    people: List<Person>,
    startPicked: List<String>,
    onDismiss: () -> Unit,
    confirm: (name: String, picked: List<String>) -> Unit,
) {
    var name by remember { mutableStateOf(start) }
    // Seeded from startPicked only on first composition. Later changes to startPicked are ignored
    // while the dialog stays shown.
    val picked = remember { mutableStateListOf<String>().apply { addAll(startPicked) } }
    // A blank or whitespace-only name leaves the button clickable but inert. Confirm gets the
    // trimmed name and a copy of the picked ids, so later toggles can't change what was passed.
    val ok = name.isNotBlank()

    LpDialog(
        title = title,
        icon = LpIcons.folder,
        onDismiss = onDismiss,
        footer = {
            PillButton(
                action,
                LpIcons.check,
                { if (ok) confirm(name.trim(), picked.toList()) },
                style = if (ok) PillStyle.POSITIVE
                        else PillStyle.OUTLINED,
            )
        },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            LpField(
                "Folder name",
                name,
                { name = it },
                placeholder = "For example Home",
            )
            // With no people, picked keeps startPicked unchanged.
            if (people.isEmpty()) {
                Small("No one else is in this share yet: only you see it for now.")
            } else {
                Text("Who sees it", color = Lp.ink,
                    style = MaterialTheme.typography.labelLarge)
                // The checklist shows names but toggles member ids in picked.
                Ticks(people.map { it.memberId to it.name }, picked)
            }
        }
    }
}
