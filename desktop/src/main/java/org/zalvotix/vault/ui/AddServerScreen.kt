/*
 * Draws the add-server flow as one page whose cards follow the model's start step. The steps are
 * the form, a connecting wait, a found vault, creation progress, not-invited and unreachable
 * notes, and the Keyring password step, with the restore steps for any other step. Buttons only
 * call into VaultModel, through connect, serverPassword or a new start value, and the page redraws
 * as the model moves the step on. Servers the ZalvoTix app lists can fill the form with one tap.
 */
package org.zalvotix.vault.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpField
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.MetaChip
import org.zalvotix.admin.ui.PillStyle

/** Adds a server and its vault, step by step ([VaultModel.start]); also brings a Keyring here. */
@Composable
fun AddServerScreen(m: VaultModel, first: Boolean) {
    // Remembered above the when, so what is typed in the Keyring password step lasts across
    // recompositions while the step stays MainPassword.
    val key = remember { KeyEntry() }
    VaultPage(if (first) "Welcome to ElbeRia" else "Add a server", "Each server keeps its own vault", LpIcons.server, onBack = { m.back() }) {
        when (m.start) {
            Start.Form -> {
                AddServerForm(m)
                // The start options show only while this device has no Keyring.
                if (m.keyring == null) StartOptions(m)
            }
            Start.Connecting -> VCard {
                // Uses the typed name, or the host of the typed address when the name is blank.
                CardTitle(LpIcons.server, "Looking at ${m.formName.ifBlank { VaultModel.hostOf(m.formAddress) }}…", null)
                LoadingLine("Asking it for its vault", true)
            }
            // With foundLeadsWithKeyring set, bringing the Keyring is offered first and the
            // password hint comes after it. Otherwise the vault's own password is asked for.
            Start.Found -> if (m.foundLeadsWithKeyring) {
                VCard {
                    KeyringCardTitle("It already has your vault", "Your Keyring holds its password. Bring the Keyring to this device to open it.")
                }
                StartOptions(m, "Bring your Keyring", "It opens this vault and every other one.")
                VCard { with(AddServerPasswordHint(m)) { Content() } }
            } else VCard { FoundPasswordCard(m) }
            Start.Creating -> VCard { with(AddServerProgress(m)) { Content() } }
            Start.NotInvited -> VCard {
                CardTitle(LpIcons.userPlus, "Not invited yet", "The server hasn't let this vault's account in.")
                with(AddServerRetryNote(m)) { Content() }
            }
            Start.Unreachable -> VCard {
                CardTitle(LpIcons.warn, "Can't reach it", "Nothing answered at these addresses.")
                // Every address that was tried is listed in monospace, so the person can see which
                // ones failed.
                m.triedAddresses.forEach { Note(it, LpIcons.globe, Lp.muted, mono = true) }
                with(AddServerRetryButton(m)) { Content() }
            }
            Start.MainPassword -> VCard { with(AddServerKeyring(key, m)) { Content() } }
            else -> RestoreSteps(m)
        }
    }
}

/** The server's name and address, or one the ZalvoTix app already knows. */
@Composable
private fun AddServerForm(m: VaultModel) {
    val linked = m.linkReady
    if (linked.isNotEmpty()) VCard {
        CardTitle(LpIcons.link, "From the ZalvoTix app", "Servers it knows that have no vault here yet.")
        // Each row clears a left-over error before useLinkServer fills the form. Only the first
        // row, where i is 0, gets the leading mark.
        linked.forEachIndexed { i, s ->
            Row1(LpIcons.server, Lp.cyan, m.linkTitle(s), s.address, i == 0, onClick = { m.lockedError = null; m.useLinkServer(s) })
        }
    }
    VCard {
        CardTitle(LpIcons.server, "Your server", "Its name, and the address of its vault.")
        LpField("", m.formName, { m.formName = it }, placeholder = "Name, like Home server")
        LpField("", m.formAddress, { m.formAddress = it }, placeholder = "Address, like vault.example.com", icon = LpIcons.globe)
        m.lockedError?.let { Warn(it) }
        ButtonRow(listOf(Btn("Connect", LpIcons.arrowRight, PillStyle.POSITIVE, m.formAddress.isNotBlank()) {
            // The old error is cleared before connect, so only a new failure shows.
            m.lockedError = null; m.moreOptions = true; m.connect()
        }.spin(m, "Connecting…")))
        // Shown only when the ZalvoTix app is linked but lists no server waiting here.
        if (linked.isEmpty() && m.hasLink) Row1(LpIcons.arrowRight, Lp.muted, "Add it in the ZalvoTix app", "It then shows here", false,
            onClick = { m.openZalvoTix() })
    }
}

/** The vault on the server is found: its own password opens it. */
@Composable
private fun FoundPasswordCard(m: VaultModel) {
    // The typed password lives only in this card's state and goes to serverPassword with false.
    var pw by remember { mutableStateOf("") }
    CardTitle(LpIcons.key, "It has a vault", "Type that vault's password. ElbeRia keeps it in your Keyring from now on.")
    LpField("", pw, { pw = it }, placeholder = "Vault password", password = true)
    m.lockedError?.let { Warn(it) }
    // Back returns to the form. Open it stays disabled until something is typed.
    ButtonRow(listOf(
        Btn("Back", LpIcons.arrowLeft) { m.lockedError = null; m.start = Start.Form },
        Btn("Open it", LpIcons.unlock, PillStyle.POSITIVE, pw.isNotEmpty()) { m.lockedError = null; m.serverPassword(pw, false) }
            .spin(m, "Opening…"),
    ))
}

/** The mark on the "Restore from my LibreBackup" row. */
@Composable
fun StartOptionsRestoreBadge() = MetaChip("LibreBackup", LpIcons.cloud, Lp.cyan)
