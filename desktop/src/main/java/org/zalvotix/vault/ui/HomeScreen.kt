/*
 * Draws the home page and the pieces other screens share with it: the backup status button, the
 * settings and refresh header, the note for Keyring servers with no address here, the servers the
 * ZalvoTix app lists that still wait for a vault, and one row of the copy offer. HomeScreen starts
 * its background jobs with LaunchedEffect. They are a copy watcher, the loading of copy offers, a
 * refresh on each focus change, and a peer refresh every three seconds while a Keyring exists.
 * Without a Keyring it also shows FirstRun, whose card follows the model's start state.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpDialog
import org.zalvotix.admin.ui.LpField
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillButton
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.admin.ui.StatusCard
import org.zalvotix.admin.ui.Tone
import org.zalvotix.admin.ui.iconBoxFill

/** The servers overview; before there is a Keyring, also the ways to start. */
@Composable
fun HomeScreen(m: VaultModel) {
    // Read on each composition. With no summary, GOOD tone and empty texts are handed to the
    // header.
    val sum = m.backupSummary()
    // Keyed on Unit, as is the next effect, so each starts once when the screen appears and stops
    // when it leaves.
    LaunchedEffect(Unit) { HomeScreenCopyWatcher(m)(this) }
    LaunchedEffect(Unit) { HomeScreenLoadCopyOffers(m)(this) }
    val focused = LocalWindowInfo.current.isWindowFocused
    // Keyed on focus, so it runs again on every focus change and gets the new value.
    LaunchedEffect(focused) { refreshIfFocused(focused, m) }
    // The join requests of other devices show here as they come.
    LaunchedEffect(m.keyring) { while (m.keyring != null) { m.refreshPeers(); delay(3000) } }

    VaultPage(
        "ElbeRia", if (m.keyring == null) "Welcome" else "Your vaults",
        keyringIcon, null,
        trailing = { HomeScreenRowContent(sum?.tone ?: Tone.GOOD, sum?.title ?: "", sum?.line ?: "", m)(this) },
    ) {
        // FirstRun sits above the usual content instead of replacing it.
        if (m.keyring == null) FirstRun(m)
        HomeScreenContent(m)
    }
}

/** Before there is a Keyring: what this device can do first, by what the ZalvoTix app reports. */
@Composable
private fun FirstRun(m: VaultModel) {
    // pollLinks runs for as long as FirstRun is on screen.
    LaunchedEffect(Unit) { pollLinks(m) }
    when (m.startState()) {
        VaultModel.StartState.CHECKING -> VCard {
            val list = m.checkingServers()
            KeyringCardTitle("Looking for your Keyring", "On your servers, in case you already use ElbeRia.")
            list.forEach { s -> with(CheckingServersRowContent(list, m, s)) { invoke() } }
        }
        VaultModel.StartState.OFFER -> StartOptions(m)
        VaultModel.StartState.JOIN_FIRST -> {
            StatusCard(
                Tone.PLAIN, "Add a server in the ZalvoTix app",
                "ElbeRia keeps a vault on each of your servers. Add one there, or type its address below.",
                LpIcons.server,
            ) { ButtonRow(listOf(Btn("Open ZalvoTix", LpIcons.arrowRight, PillStyle.PRIMARY) { m.openZalvoTix() })) }
            StartOptions(m)
        }
        VaultModel.StartState.SET_UP -> {
            VCard {
                KeyringCardTitle("Set up your Keyring", "One password opens the vault on every server.")
                ButtonRow(listOf(Btn("Set up my Keyring", LpIcons.key, PillStyle.POSITIVE) { m.go(Screen.SetUpKeyring) }))
            }
            StartOptions(m)
        }
    }
}

/** The backup state as a round button in its tone; a tap tells it in full. Nothing while there is none. */
@Composable
fun StatusButton(tone: Tone, title: String, line: String?) {
    // An empty title means there is no backup state, so no button is drawn.
    if (title.isEmpty()) return
    var open by remember { mutableStateOf(false) }
    val tint = when (tone) {
        Tone.GOOD -> Lp.green
        Tone.WARN -> Lp.amber
        Tone.PLAIN -> Lp.cyan
    }
    // Clipped to a circle and announced as a button named by its title. WARN gets the warning icon
    // and every other tone the cloud.
    Box(
        Modifier.size(40.dp).clip(CircleShape).iconBoxFill(tint, CircleShape)
            .clickable(role = Role.Button) { open = true }.semantics { contentDescription = title },
        contentAlignment = Alignment.Center,
    ) { Icon(if (tone == Tone.WARN) LpIcons.warn else LpIcons.cloud, null, Modifier.size(20.dp), tint) }
    // The dialog shows the full line, and both OK and dismissing just close it.
    if (open) LpDialog(title, { open = false }, {
        PillButton("OK", LpIcons.check, { open = false }, style = PillStyle.PRIMARY)
    }, icon = LpIcons.cloud) { line?.let { Text(it, color = Lp.ink) } }
}

/**
 * Opens Settings from the page header.
 */
@Composable
fun SettingsButton(m: VaultModel) = HeaderIconButton(LpIcons.settings, "Settings") { m.go(Screen.Settings) }

/**
 * Holds only the refresh control, centred in a row.
 */
@Composable
fun ServersCardHeader(m: VaultModel) = Row(verticalAlignment = Alignment.CenterVertically) { HomeScreenRefresh(m) }

/** Keyring servers with no address on this device; an address typed here is tried with each. */
@Composable
fun NotHereNote(m: VaultModel) {
    // What is typed stays local to this note. typeAddressForHidden tries it, and addressMessage
    // shows what came of that.
    var typed by remember { mutableStateOf("") }
    // A notHere of 1 picks "has", and any other count picks "have".
    Note(
        "${plural(m.notHere, "server")} in your Keyring ${if (m.notHere == 1) "has" else "have"} no address on " +
            "${m.deviceWord} yet. They show here once the ZalvoTix app lists them, or type the address of one.",
        LpIcons.infoCircle,
    )
    LpField("", typed, { typed = it }, placeholder = "Address of a vault", icon = LpIcons.globe)
    m.addressMessage?.let { Warn(it) }
    // Enabled only once something other than blanks is typed.
    ButtonRow(listOf(Btn("Try this address", LpIcons.search, enabled = typed.isNotBlank()) {
        m.typeAddressForHidden(typed)
    }.spin(m, "Trying…")))
}

/** Servers the ZalvoTix app lists that have no vault here yet, and why one couldn't be made. */
@Composable
fun WaitingServers(m: VaultModel) {
    val ready = m.linkReady
    // Nothing shows without a Keyring or when no server is waiting.
    if (m.keyring == null || ready.isEmpty()) return
    VCard {
        CardTitle(LpIcons.server, "Waiting for a vault",
            if (m.autoVaults) "Listed by the ZalvoTix app, set up by themselves." else "Listed by the ZalvoTix app. Tap one to add its vault.")
        ready.forEachIndexed { i, s ->
            val problem = m.autoProblem[s.id]
            // A server with a recorded problem gets the warning icon, amber and the problem text.
            // With autoVaults a tap clears its problem and asks for fresh links. Otherwise the tap
            // fills the form and opens AddServer.
            Row1(
                if (problem != null) LpIcons.warn else LpIcons.server, if (problem != null) Lp.amber else Lp.cyan,
                m.linkTitle(s), problem ?: if (m.autoVaults) "ElbeRia sets it up" else "Add its vault", i == 0,
                onClick = {
                    if (m.autoVaults) { m.autoProblem -= s.id; m.refreshLinks() }
                    else { m.useLinkServer(s); m.go(Screen.AddServer(false)) }
                },
            )
        }
    }
}

/** One server in the copy offer, busy while its copy is set up. */
@Composable
fun CloudBackupRow(s: ServerView, m: VaultModel) =
    Row1(LpIcons.server, Lp.cyan, s.name, s.copyMessage ?: "A read-only copy on ${m.backupLabel}",
        m.copyOffered.firstOrNull() === s, trailing = if (s.copyBusy) { { LoadingChip("Setting up…") } } else null)
