/*
 * Compose UI that lists a server's paired machines, lets the user set each one's read mode or
 * remove it, and walks through adding a machine. MachinesCard refreshes the machine data in
 * `m.machines` and draws one MachineBox for each row. Each box loads reads for a pinned machine
 * and offers a Picker for its mode. Removal waits for confirmation in a dialog whose state belongs
 * to the card. AddMachineScreen renders the current step of `d.add` (form, waiting, or check) and
 * navigates back to the server page when that value is null.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.ConfirmDialog
import org.zalvotix.admin.ui.EntryBox
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.MenuItem
import org.zalvotix.admin.ui.OptionsSheet
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.admin.ui.StatusCard
import org.zalvotix.admin.ui.Tone

private const val ALLOW = "Allow"
private const val ASK = "Ask me first"

/**
 * Any mode other than "allow" shows as ASK, including an unknown or empty mode. For example,
 * "allow" shows "Allow" and "deny" shows "Ask me first".
 */
internal fun modeWords(mode: String): String = if (mode == "allow") ALLOW else ASK

/** A choice through an options sheet. */
@Composable
internal fun Picker(
    icon: ImageVector,
    value: String,
    title: String,
    options: List<MenuItem>,
) {
    // This flag is local to this picker. Clicking the box sets it, and either choosing an option
    // or dismissing the sheet clears it.
    var open by remember { mutableStateOf(false) }
    EntryBox(false, Modifier.clickable { open = true }) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(icon, contentDescription = null, Modifier.size(22.dp), tint = Lp.cyan)
            Text(value, Modifier.weight(1f), color = Lp.strong)
            Icon(LpIcons.chevronDown, contentDescription = null, tint = Lp.cyan)
        }
        if (open) {
            // Each option is rewrapped so that choosing it closes the sheet before the option's
            // own action runs. The trailing lambda closes the sheet on dismissal.
            OptionsSheet(
                title, null, options.map { o ->
                    MenuItem(o.icon, o.text, o.line) { open = false; o.go() }
                },
            ) { open = false }
        }
    }
}

/**
 * The Machines card for one server: its paired machines, and a way to add
 * or remove one.
 */
@Composable
internal fun MachinesCard(m: VaultModel, v: ServerView) {
    val d = m.machines
    val id = v.conn.id
    // The effect is keyed on the connection id, so opening another server restarts it. `m.inline`
    // is checked before each wait, so if it is already true only the first refresh runs.
    LaunchedEffect(id) {
        d.refresh(v)
        // polled every 20 seconds until the model is inline
        while (!m.inline) {
            delay(20_000)
            d.refresh(v)
        }
    }
    // A server with no loaded rows is treated as having an empty list.
    val rows = d.rows[id] ?: emptyList()
    val problem = d.problem[id]

    // Holds the row awaiting confirmation. A null value means no dialog is shown.
    var removing by remember { mutableStateOf<MachineRow?>(null) }

    VCard {
        CardTitle(
            icon = LpIcons.terminal,
            title = "Machines",
            subtitle = "Computers that read one folder of this vault, and nothing else.",
        )
        problem?.let { Warn(it) }
        // The empty note appears only when loading did not fail. With a problem and no rows, only
        // the warning shows.
        if (rows.isEmpty() && problem == null) {
            Note("No machines yet", LpIcons.infoCircle)
        }
        // Only the first row is marked first, and only when no warning sits above it.
        rows.forEachIndexed { i, r ->
            MachineBox(m, v, r, first = i == 0 && problem == null) { removing = r }
        }
        // disabled only when the list failed to load and nothing is known
        ButtonRow(listOf(
            Btn("Add a machine", LpIcons.plus, PillStyle.POSITIVE,
                enabled = problem == null || rows.isNotEmpty()) { d.startAdd(v) },
        ))
    }

    // Confirming clears `removing` before calling `d.remove`, so the dialog closes whatever the
    // removal does.
    removing?.let { r ->
        ConfirmDialog(
            title = "Remove ${r.name}?",
            body = "It stops reading at once. Nothing is deleted from " +
                "your vault.",
            confirmLabel = "Remove ${r.name}",
            onConfirm = { removing = null; d.remove(v, r) },
            onDismiss = { removing = null },
        )
    }
}

@Composable
private fun MachineBox(
    m: VaultModel, v: ServerView, r: MachineRow, first: Boolean, remove: () -> Unit,
) {
    val d = m.machines
    // reads are loaded only for a pinned machine
    LaunchedEffect(r.id, r.pinned) { if (r.pinned) d.loadReads(v, r) }
    // Warnings and reads are looked up by machine id, not by server.
    EntryBox(first) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically) {
            IconTile(color = Lp.cyan) { Icon(LpIcons.terminal, null) }
            Column(Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(r.name, color = Lp.strong, fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyLarge)
                // For a pinned row, a null folder name reads "no longer there". A `lastSeen` of 0
                // or less replaces the computed age with "not yet". For example, with `lastSeen` =
                // 0 the text ends "seen not yet".
                Text(
                    if (r.pinned) {
                        "Folder ${r.folderName ?: "no longer there"} \u00b7 " +
                            "seen ${ago(m.nowMs(), r.lastSeen).let { if (r.lastSeen <= 0L) "not yet" else it }}"
                    } else "Not checked yet",
                    color = Lp.faint,
                    style = MaterialTheme.typography.bodySmall)
            }
        }
        d.warnings[r.id]?.let { Warn(it) }
        if (r.pinned) {
            // Each option calls `setMode` only when the mode differs, so picking the current mode
            // makes no call. An unrecognised mode shows as ASK, yet picking ASK still sends "ask".
            Picker(LpIcons.shield, modeWords(r.mode), "When it reads", listOf(
                MenuItem(LpIcons.shield, ASK, "A question on your screen each time") {
                    if (r.mode != "ask") d.setMode(v, r, "ask")
                },
                MenuItem(LpIcons.unlock, ALLOW, "No question; for low-value things") {
                    if (r.mode != "allow") d.setMode(v, r, "allow")
                },
            ))
            val reads = d.reads[r.id].orEmpty()
            if (reads.isNotEmpty()) {
                Text("Reads", color = Lp.faint,
                    style = MaterialTheme.typography.labelMedium)
                // At most the first 20 reads are shown, in the order the list holds them.
                reads.take(20).forEach { l ->
                    Text("${l.text} \u00b7 ${ago(m.nowMs(), l.at)}",
                        color = Lp.muted, style = MaterialTheme.typography.bodySmall)
                }
            }
        } else {
            Note("Paired, but its words were not compared. Remove it, or " +
                "finish adding it from the Add a machine steps.", LpIcons.infoCircle)
        }
        ButtonRow(listOf(
            Btn("Remove", LpIcons.trash, PillStyle.DANGER, true, remove),
        ))
    }
}

/**
 * The steps of adding a machine; goes back to the server page when no add
 * is in progress.
 */
@Composable
internal fun AddMachineScreen(m: VaultModel, v: ServerView) {
    val d = m.machines
    val a = d.add
    // With no add in progress, only a navigation effect runs and the page body is never drawn.
    if (a == null) {
        LaunchedEffect(Unit) { m.go(Screen.Server(v.conn.id)) }
        return
    }
    // the vault's folders sorted by name, rebuilt when the items or folders change
    val folders = remember(v.items, v.folderTick) {
        // Folders are sorted by name without regard to case, and each entry keeps its map key.
        v.vault.folders().entries.sortedBy { it.value.lowercase() }
    }
    // Back cancels the add instead of navigating directly.
    VaultPage(title = "Add a machine", subtitle = v.name,
        icon = LpIcons.terminal, onBack = { d.cancelAdd(v) }) {

        when (a.step) {
            AddStep.FORM -> VCard { AddMachineContent(a, folders, d, v, m) }

            AddStep.WAITING -> {
                // keyed on the code, so each new code restarts the wait
                LaunchedEffect(a.code) { pollMachineAdd(a, m, d, v) }
                // AddMachineCardLambda returns a content lambda, which is invoked here with the
                // card's scope.
                VCard { AddMachineCardLambda(a, m, d)(this) }
                StatusCard(Tone.PLAIN, "Waiting for the machine",
                    "This page goes on by itself once it has paired.",
                    LpIcons.clock)
            }

            AddStep.CHECK -> {
                // In the CHECK step, nothing is drawn until `found` is set.
                val f = a.found
                if (f != null) StatusCard(Tone.WARN,
                    "Does the machine show this?",
                    "Only say yes if it shows the same words.",
                    LpIcons.shield) { AddMachineStatusLambda(a, d, v, m, f)(this) }
            }
        }
    }
}
