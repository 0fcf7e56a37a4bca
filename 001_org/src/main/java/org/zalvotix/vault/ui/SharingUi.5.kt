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
import org.zalvotix.admin.ui.LpDialog
import org.zalvotix.admin.ui.LpField
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillButton
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.vault.core.SharedFolder

@Composable
fun AddSomeoneDialog(
    server: String,
    folders: List<SharedFolder>,
    onDismiss: () -> Unit,
    start: String = "",
    add: (String, List<String>) -> Unit,
) {
    // start is read only on first composition, so a later change to it does not reset the field.
    var who by remember { mutableStateOf(start) }
    // The first folder is ticked by default.
    val picked = remember { mutableStateListOf<String>().apply {
        // With no folders nothing is ticked, so ok stays false and Add never fires.
        folders.firstOrNull()?.let { this.add(it.id) }
    } }
    // Recomputed on every recomposition. Add stays clickable but does nothing unless the name has
    // non-whitespace text and at least one folder is picked. The name is passed untrimmed.
    val ok = who.isNotBlank() && picked.isNotEmpty()

    LpDialog(
        "Add someone",
        onDismiss,
        {
            PillButton(
                "Add",
                LpIcons.check,
                { if (ok) add(who, picked.toList()) },
                style = if (ok) PillStyle.POSITIVE else PillStyle.OUTLINED,
            )
        },
        icon = LpIcons.userPlus,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            LpField("Their ZalvoTix name", who, { who = it }, placeholder = "For example alex")
            Small("They need to be a member of $server and to have opened ElbeRia once.")
            if (folders.isNotEmpty()) {
                Text("They see", color = Lp.ink, style = MaterialTheme.typography.labelLarge)
                Ticks(folders.map { it.id to it.name }, picked)
            } else Small("Make a shared folder first.")
        }
    }
}
