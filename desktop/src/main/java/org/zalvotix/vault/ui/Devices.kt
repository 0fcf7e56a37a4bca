/*
 * Compose screens and cards for the devices that can reach a server, the backup server, other
 * synced devices, and bringing an existing Keyring onto this device. Each composable reads state
 * held on VaultModel and acts through its methods or by writing its fields (formLink, formSource,
 * start and messages), so results appear on the next recomposition. DevicesCards splits a server's
 * device rows into known and unrecognised keys and routes naming and removal through shared state
 * into one confirm dialog. BackupServerScreen and RestoreSteps reuse BackupLinkCard, and
 * RestoreSteps picks its card from the value of start, which StartOptions and the Back buttons
 * set. Two screens poll the model in loops tied to their composition.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.LpField
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.admin.ui.StatusCard
import org.zalvotix.admin.ui.Tone
import org.zalvotix.admin.ui.ConfirmDialog
import org.zalvotix.admin.ui.EntryBox
import org.zalvotix.vault.core.DeviceRow
import org.zalvotix.vault.core.SyncProof

/**
 * Which of the user's devices can reach one server. Works out who's in
 * and who isn't.
 */
@Composable
fun DevicesCards(m: VaultModel, v: ServerView) {
    // id keys the per-server maps read below and the remembered state, so switching to another
    // server resets the login name, pending removal and naming row.
    val id = v.conn.id
    // Runs prepareDevices again only when id changes, not on every recomposition.
    LaunchedEffect(id) { m.prepareDevices(v) }
    val rows = m.deviceRows[id]
    var user by remember(id) { mutableStateOf("root") }
    // Kept as state objects rather than only delegated vars so they can be handed to
    // deviceRemoveButton and DeviceEntryContent, which set them to open the dialog or naming field
    // in this function.
    val removingState = remember(id) { mutableStateOf<DeviceRow?>(null) }
    val namingState = remember(id) { mutableStateOf<DeviceRow?>(null) }
    // Not keyed on id, unlike the states above, so typed name text outlives a server switch.
    val nameTextState = remember { mutableStateOf("") }
    var removing by removingState
    var naming by namingState
    var nameText by nameTextState
    // The keys no device of the user's owns. Shown on their own, not among
    // their devices, so you can name them or remove them too.
    val known = rows.orEmpty().filter { it.known }
    // rows is null until the list is loaded; orEmpty leaves both lists empty then.
    val strangers = rows.orEmpty().filter { !it.known }

    VCard {
        CardTitle(
            LpIcons.user, "Devices with access",
            "Phones and PCs that can reach this server.",
        )

        // Compared with true, so both a missing entry and false show the not-yet-allowed state.
        if (m.deviceLogin[id] != true) {
            // This device's key isn't allowed on the server yet, so it can't
            // list the others.
            StatusRow(
                Lp.amber, LpIcons.key,
                "This device can't list them yet",
                "${v.name} has to allow this device's key once.",
                spin = m.busy, primary = true,
            ) { deviceAllowButton(m, v, Modifier.fillMaxWidth()) }

            // The same deviceMessage entry is shown in amber here but as a green note further down
            // once login works.
            m.deviceMessage[id]?.let { Warn(it) }

            // The manual path appears only when deviceManual is true: copy the key, enter a login
            // name, then check.
            if (m.deviceManual[id] == true) {
                Note(
                    "The ZalvoTix app can't allow it by itself yet. Add this line " +
                        "to ${v.name}'s authorized keys, then check again.",
                    LpIcons.key,
                )
                KeyBox(
                    title = "This device's key",
                    key = m.ownPublic,
                    copied = m.platform::copy,
                )
                LpField(
                    "", user, { user = it },
                    placeholder = "Login name",
                )
                // Check access stays disabled while the login name is blank.
                ButtonRow(listOf(
                    Btn(
                        "Check access", LpIcons.check, PillStyle.POSITIVE,
                        enabled = user.isNotBlank(),
                    ) { m.connectDevices(v, user) }.spin(m, "Checking…"),
                ))
            }
            // Ends the card early, so no device list is drawn; the unrecognised-keys card below
            // checks deviceLogin itself.
            return@VCard
        }

        if (known.isEmpty()) Note("No devices found", LpIcons.infoCircle, Lp.muted)

        // Every known row must carry a name, since !! throws on null; only the first row gets
        // first = true.
        known.forEachIndexed { i, d ->
            Row1(
                LpIcons.phone, Lp.cyan,
                d.name!! + if (d.thisDevice) " · this device" else "",
                "Key ${d.shortId}",
                first = i == 0,
                onClick = null,
            ) { deviceRemoveButton(d, removingState) }
        }

        m.deviceMessage[id]?.let { Note(it, LpIcons.check, Lp.green) }
    }

    // Keys on the server that belong to none of the user's devices get
    // their own card.
    if (m.deviceLogin[id] == true && strangers.isNotEmpty()) {
        // Drawn only once login is allowed and at least one row is not known.
        VCard {
            CardTitle(
                LpIcons.alert, "Not recognised",
                "Keys on ${v.name} that belong to none of your devices.",
            )
            strangers.forEachIndexed { i, d ->
                EntryBox(first = i == 0) { DeviceEntryContent(d, namingState, nameTextState, removingState) }
            }

            // The naming field appears once a row has been picked through namingState; Cancel
            // clears the row but keeps nameText, and Save passes the text unchanged and closes the
            // field.
            naming?.let { row ->
                LpField("", nameText, { nameText = it }, placeholder = "Device name")
                ButtonRow(listOf(
                    Btn("Cancel", LpIcons.x) { naming = null },
                    Btn(
                        "Save name", LpIcons.check, PillStyle.POSITIVE,
                        enabled = nameText.isNotBlank(),
                    ) { m.nameDevice(v, row, nameText); naming = null },
                ))
            }
        }
    }

    // Sits outside both cards, so one dialog serves known and unrecognised rows; confirming clears
    // removing before removeDevice runs, and a row without a name is titled "this key".
    removing?.let { row ->
        val body = if (row.thisDevice) "This is the device you are using. " +
            "It will no longer reach ${v.name}."
        else "It will no longer reach ${v.name}. " +
                "If anything goes wrong, nothing is removed."
        ConfirmDialog(
            "Remove ${row.name ?: "this key"}?",
            body,
            confirmLabel = "Remove ${row.name ?: "key"}",
            onConfirm = { removing = null; m.removeDevice(v, row) },
            onDismiss = { removing = null },
        )
    }
}

/**
 * The LibreBackup page. It shows the backup's state and lets it be added,
 * replaced or removed.
 */
@Composable
fun BackupServerScreen(m: VaultModel) {
    // Not keyed, so the confirm flag survives recompositions of the page.
    var removing by remember { mutableStateOf(false) }

    VaultPage(
        "LibreBackup", "A locked copy of the Keyring", LpIcons.cloud,
        onBack = { m.go(Screen.Settings) },
    ) {
        val name = m.backupName
        // A null backupName means no backup is set: show autoBackupProblem as the reason if
        // present, otherwise the hint, then the add card, and return before the rest.
        if (name == null) {
            StatusCard(Tone.PLAIN, "No LibreBackup yet",
                m.autoBackupProblem?.let { "The ZalvoTix app couldn't add it by itself: $it" }
                    ?: "Add one to bring the Keyring back on a new device.",
                LpIcons.cloud)

            BackupLinkCard(
                m, "Add your LibreBackup",
                "Paste the link from its Connect the app page.", "Add LibreBackup",
            ) { m.addBackupServer() }
            return@VaultPage
        }

        // WARN tone and a waiting prefix while backupPending; the age text is computed from the
        // current clock and backupAt.
        StatusCard(
            if (m.backupPending) Tone.WARN else Tone.GOOD,
            name,
            "${if (m.backupPending) "Waiting to save. " else ""}" +
                    "Last saved ${ago(System.currentTimeMillis(), m.backupAt)}. It can't open the copy.",
            LpIcons.cloud,
        ) { BackupServerAction(m) { removing = it } }

        VCard { BackupServerOpen(m) }

        // The replace card shows only while replacingBackup and calls the same addBackupServer as
        // adding.
        if (m.replacingBackup) {
            BackupLinkCard(
                m, "Replace your LibreBackup",
                "Paste the link of the new one. The copy goes there from now on.",
                "Replace LibreBackup",
            ) { m.addBackupServer() }
        }
    }

    // Title falls back to a fixed label if backupName has become null; confirming clears the flag
    // before removeBackupServer.
    if (removing) ConfirmDialog(
        "Remove ${m.backupName ?: "LibreBackup"}?",
        "ElbeRia stops saving there. The copy already on it stays.",
        confirmLabel = "Remove",
        onConfirm = { removing = false; m.removeBackupServer() },
        onDismiss = { removing = false },
    )
}

/**
 * Takes a LibreBackup link and, on request, this device's private address,
 * then runs [go].
 */
@Composable
fun BackupLinkCard(
    m: VaultModel, title: String, line: String, action: String,
    go: () -> Unit,
) {
    VCard {
        CardTitle(LpIcons.cloud, title, line)
        // Starts open when formSource already has text; remember has no key, so later changes to
        // formSource don't reopen or close it, and nothing here sets it back to false.
        var more by remember { mutableStateOf(m.formSource.isNotBlank()) }
        // formLink and formSource live on VaultModel, so the join form in RestoreSteps writes the
        // same fields; StartOptions clears formLink before opening a step but keeps formSource.
        LpField(
            "", m.formLink, { m.formLink = it }, placeholder = "zalvotix://backup?…",
            trailing = { BackupLinkPaste(m) },
        )
        // The private address field only opens when asked for, or when it already has a value.
        if (more) LpField(
            "", m.formSource, { m.formSource = it },
            placeholder = "This device's private address",
        ) else Text(
            "This device has more than one private network?",
            color = Lp.faint, style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.fillMaxWidth()
                .clickable { more = true }.padding(vertical = 4.dp),
        )
        // Messages starting with "LibreBackup has" report success and are shown in green.
        m.backupMessage?.let {
            Warn(it, if (it.startsWith("LibreBackup has")) Lp.green else Lp.amber)
        }
        // Disabled while the link is blank; spin gets no label here, unlike the other buttons.
        ButtonRow(listOf(
            Btn(action, LpIcons.arrowRight, PillStyle.POSITIVE,
                enabled = m.formLink.isNotBlank(), onClick = go).spin(m),
        ))
    }
}

/**
 * Lists pending join requests, the devices kept in step, and how to add another.
 */
@Composable
fun OtherDevicesScreen(m: VaultModel) {
    // Refresh the list every three seconds while this screen is open.
    androidx.compose.runtime.LaunchedEffect(Unit) {
        // Refreshes once at once, then after each delay; the loop stops only when the screen
        // leaves composition and the effect is cancelled.
        while (true) {
            m.refreshPeers()
            kotlinx.coroutines.delay(3000)
        }
    }

    VaultPage(
        "Other devices", "Kept in step with this one", LpIcons.phone,
        onBack = { m.go(Screen.Settings) },
    ) {
        // Tone and title follow whether peers is empty.
        StatusCard(
            if (m.peers.isEmpty()) Tone.PLAIN else Tone.GOOD,
            if (m.peers.isEmpty()) "No other devices yet"
            else m.peers.size.plural("other device") + " in step",
            "Only the locked Keyring travels, over LibreVPN.",
            LpIcons.phone,
        )

        JoinRequests(m)

        // The device list card appears only when there is at least one peer.
        if (m.peers.isNotEmpty()) VCard {
            CardTitle(
                LpIcons.phone,
                m.peers.size.plural("Device") + " that opens this vault",
                "Point a new phone at one of these.",
            )
            DeviceRows(m)
        }

        VCard { OtherDevicesHowTo() }
    }
}

/** Pending requests from other devices to join, each with its confirmation code. */
@Composable
fun JoinRequests(m: VaultModel) {
    // One warning card per pending request; Allow and Deny hand that request to the model.
    for (r in m.joinRequests) {
        StatusCard(
            Tone.WARN,
            "${r.name} wants to join",
            "Code ${SyncProof.spaced(r.code)}. Allow it only if the other screen shows the same code.",
            LpIcons.phone,
        ) {
            ButtonRow(listOf(
                Btn("Don't allow", LpIcons.x) { m.deny(r) },
                Btn("Allow", LpIcons.check, PillStyle.POSITIVE) { m.allow(r) },
            ))
        }
    }
}

// Ways to bring an existing Keyring to this device: from a server that
// offers it, from the LibreBackup, or from another device.
@Composable
fun StartOptions(
    m: VaultModel,
    title: String = "Already use ElbeRia?",
    line: String = "Bring your Keyring to this device.",
) {
    VCard {
        CardTitle(LpIcons.refresh, title, line)
        // The offer row appears only when keyringOffer is set; the restore row below receives
        // offer == null as its first flag, so it becomes the top row when there is no offer.
        val offer = m.keyringOffer
        if (offer != null) {
            // Navigates to AddServer only when not already on an AddServer screen, for every row
            // here.
            Row1(
                LpIcons.key, Lp.cyan,
                "Get it from ${offer.name}",
                "Kept there, locked. Your Keyring password opens it.", first = true,
                onClick = {
                    m.getFromServer()
                    if (m.screen !is Screen.AddServer) m.go(Screen.AddServer(false))
                },
            )
        }
        m.fetchMessage?.let { Warn(it) }
        Row1(
            LpIcons.cloud, Lp.cyan,
            "Restore from my LibreBackup",
            "Its link and your Keyring password", offer == null,
            {
                // Clears the link and old message before switching step, so the restore card opens
                // empty.
                m.formLink = ""; m.backupMessage = null; m.start = Start.RestoreLink
                if (m.screen !is Screen.AddServer) m.go(Screen.AddServer(false))
            },
            { StartOptionsRestoreBadge() },
        )
        // Same pattern as restore, but clears joinMessage and moves to the join form.
        Row1(
            LpIcons.phone, Lp.cyan,
            "Get it from my other device",
            "Over LibreVPN, allowed on that device", first = false,
            onClick = {
                m.formLink = ""; m.joinMessage = null; m.start = Start.JoinForm
                if (m.screen !is Screen.AddServer) m.go(Screen.AddServer(false))
            },
        )
    }
}

// The restore and join steps. Each step only asks for what it needs now.
@Composable
fun RestoreSteps(m: VaultModel) {
    // Only the listed steps draw anything; Start.Form and any other value fall to the empty
    // branch.
    when (m.start) {
        Start.RestoreLink -> {
            BackupLinkCard(
                m, "Your LibreBackup",
                "Paste the link from its Connect the app page.", "Continue",
            ) { m.restorePair() }
            // Back sets Start.Form, which this function renders as nothing.
            ButtonRow(listOf(Btn("Back", LpIcons.arrowLeft) { m.start = Start.Form }))
        }

        // The password is passed straight to restoreMain.
        Start.RestoreMain -> MainPasswordCard(
            m, "Open your Keyring",
            "It opens the locked copy on your LibreBackup.", m::restoreMain,
        )

        Start.JoinForm -> VCard {
            CardTitle(
                LpIcons.phone, "Your other device",
                "Its address on your private network, like 10.8.0.2.",
            )
            LpField("", m.formLink, { m.formLink = it },
                placeholder = "Address of the other device")
            LpField("", m.formSource, { m.formSource = it },
                placeholder = "This device's private address (optional)")
            m.joinMessage?.let { Warn(it) }
            ButtonRow(listOf(
                Btn("Back", LpIcons.arrowLeft) { m.start = Start.Form },
                Btn("Ask to join", LpIcons.arrowRight, PillStyle.POSITIVE,
                    enabled = m.formLink.isNotBlank(), onClick = m::joinAsk).spin(m, "Asking…"),
            ))
        }

        Start.JoinWaiting -> {
            // Keyed on Unit, so polling runs while this branch is composed and stops when start
            // changes; each poll waits 2.5 s first, so the first poll comes after 2.5 s.
            LaunchedEffect(Unit) { while (true) { delay(2500); m.joinPoll() } }
            StatusCard(Tone.WARN, "Code ${m.joinCode}",
                "Say yes on your other device when it shows the same code.", LpIcons.phone) {
                m.joinMessage?.let { Warn(it) }
            }
        }

        Start.JoinMain -> MainPasswordCard(
            m, "Open your Keyring",
            "It opens the Keyring from your other device.", m::joinMain,
        )

        Start.ServerMain -> {
            // fetchRecovery switches between the recovery card and the password card; leaving
            // recovery clears both the flag and lockedError.
            if (m.fetchRecovery) {
                // Opening the Keyring kept on the server with the recovery key or code instead of the password.
                RecoverCard(m, { m.fetchRecovery = false; m.lockedError = null }) { rk, new ->
                    m.keyringFromServerWithRecovery(rk, new)
                }
            } else {
                MainPasswordCard(m, "Open your Keyring",
                    "It opens the Keyring kept on ${m.fetchedName}.") { m.keyringFromServer(it) }
                // Starting a new Keyring instead, after confirming what is lost.
                var forgot by remember { mutableStateOf(false) }
                VCard {
                    Row1(LpIcons.key, Lp.cyan,
                        "Use my recovery key or code",
                        "The recovery code you were shown when you chose your password works here", first = true,
                        onClick = {
                            m.lockedError = null; m.fetchRecovery = true
                        },
                    )
                    if (m.fetchedIsMembers) Row1(
                        LpIcons.refresh, Lp.cyan, "I forgot it", "Start a new Keyring on this device",
                        first = false, onClick = { forgot = true },
                    )
                }
                // Confirming clears the flag before startNewInstead runs; dismissing only clears
                // it.
                if (forgot) ConfirmDialog(
                    "Start a new Keyring?",
                    "Your old Keyring, and everything in your vault on ${m.fetchedName}, can't be opened again. " +
                        "The owner of ${m.fetchedName} is asked to reset your vault, and it starts fresh here once they do. " +
                        "They can't read it either way.",
                    confirmLabel = "Start new",
                    onConfirm = { forgot = false; m.startNewInstead() },
                    onDismiss = { forgot = false },
                )
            }
        }

        else -> {}
    }
}

// Asks for the Keyring password and hands it to go.
@Composable
private fun MainPasswordCard(
    m: VaultModel, title: String, line: String, go: (String) -> Unit,
) {
    // The typed password stays in this card's state after Open; Open needs it non-empty, so spaces
    // alone are enough.
    var pw by remember { mutableStateOf("") }
    VCard {
        CardTitle(LpIcons.key, title, line)
        LpField("", pw, { pw = it }, placeholder = "Keyring password",
            password = true)
        // lockedError is shared with the recovery path, whose row and cancel clear it.
        m.lockedError?.let { Warn(it) }
        ButtonRow(
            listOf(
                Btn("Open", LpIcons.unlock, PillStyle.POSITIVE,
                    enabled = pw.isNotEmpty(),
                    onClick = { go(pw) }).spin(m, "Opening…"),
            ),
        )
    }
}
