/*
 * Builds the vault app's screens for backup files, opening a backup file, showing a new recovery
 * key, and recovering the Keyring with that key. Each screen reads its data from the VaultModel it
 * is given and hands each button press back to that model, such as saving, exporting, opening or
 * recovering. Screen-local choices, such as which server is picked, the typed passwords and
 * whether a list or dialog is open, live in remembered state. That state is passed down into the
 * card builders that change it. RecoveryStrip keeps prompting for a recovery key until the model
 * reports that one exists, and RecoverCard is where that key is used later.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.ConfirmDialog
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpField
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.MetaChip
import org.zalvotix.admin.ui.PillButton
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.admin.ui.StatusCard
import org.zalvotix.admin.ui.Tone
import org.zalvotix.admin.ui.iconBoxFill
import org.zalvotix.vault.core.ItemType
import org.zalvotix.vault.core.Kind
import org.zalvotix.vault.core.LvaultKind
import org.zalvotix.vault.core.Recovery

/**
 * Draws a row whose icon, colour and trailing chip all follow on: a green check and "On" when
 * true, or a lock in cyan with a muted "Off" when false.
 */
@Composable
internal fun Toggle(on: Boolean, title: String, line: String, onClick: () -> Unit, first: Boolean = false) = Row1(
    if (on) LpIcons.check else LpIcons.lock, if (on) Lp.green else Lp.cyan,
    title, line, first, onClick,
) { MetaChip(if (on) "On" else "Off", null, if (on) Lp.green else Lp.muted) }

/* ── BACKUP FILES ─────────────────────────────────────────────────────── */

@Composable
fun BackupFilesScreen(m: VaultModel) {
    // Together with different and own, this state only feeds the save card, which reads and
    // changes it.
    val menu = remember { mutableStateOf(false) }      // the list of what to save is open
    val different = remember { mutableStateOf(false) } // lock with a password other than the Keyring's
    val own = remember { KeyEntry() }
    // The export card gets this flag; while it is true the confirm dialog at the end of this
    // screen is shown.
    val warn = remember { mutableStateOf(false) }      // ask before saving an unlocked file
    // This password and bwMenu belong to the import card only; LockedExportCard keeps its own
    // state with the same names.
    val bwPw = remember { mutableStateOf("") }
    // Not keyed, so it holds the server that was first when the screen opened. It is null when
    // there are no servers, which keeps the Import button off.
    val target = remember { mutableStateOf(m.servers.firstOrNull()) }
    val bwMenu = remember { mutableStateOf(false) }
    // Keyed on the server count, so the list is rebuilt when a server is added or removed, for
    // example two servers give four choices: Keyring, two vaults, Everything.
    val choices = remember(m.servers.size) {
        listOf(SaveChoice(LvaultKind.KEYRING, null, "Your Keyring", "Each server's vault password")) +
            m.servers.map { SaveChoice(LvaultKind.VAULTS, it, "The contents of ${it.name} vault", "Every login, note and card in it") } +
            SaveChoice(LvaultKind.BOTH, null, "Everything", "Your Keyring and the contents of every vault")
    }
    // Keyed on the choice count, so a change in servers resets the pick to the first choice, the
    // Keyring.
    val picked = remember(choices.size) { mutableStateOf(choices.first()) }

    // Back always goes to Settings, whichever screen led here.
    VaultPage("Backup files", "A locked file you keep somewhere safe", LpIcons.file,
        onBack = { m.go(Screen.Settings) }) {
        (m.savedMessage ?: m.copiesMessage)?.let { Note(it, LpIcons.infoCircle, bold = false) }

        VCard { BackupFilesScreenSaveCard(own, m, picked, menu, choices, different) }
        VCard {
            CardTitle(LpIcons.copy, "Extra copies", "Copy the file to other places.")
            ButtonRow(listOf(
                Btn("Into a folder you choose", LpIcons.file, onClick = { m.saveCopies() }),
            ))
        }
        VCard { BackupFilesScreenExportCard(warn) }
        VCard { LockedExportCard(m) }
        // The import card gets the screen's target, password and menu flag, so what it picks
        // survives while this screen stays open.
        VCard { with(ImportCardContent(m, bwMenu, target, bwPw)) { Content() } }
        VCard { BackupFilesCardContent(m)(this) }
        VCard { BackupFilesScreenOpenCard(m) }
    }

    // Asks before writing a file that anyone can read.
    if (warn.value) ConfirmDialog(
        "Save without a lock?",
        "The file will not be locked. It shows every password in plain text, so anyone who finds it" +
            " can read them. Use it only to move to another password manager, then delete it.",
        "Save the unlocked file",
        onConfirm = { warn.value = false; m.exportForOtherManager() },
        onDismiss = { warn.value = false },
    )
}

/** A Bitwarden export of one vault, locked with a password of its own. */
@Composable
private fun LockedExportCard(m: VaultModel) {
    // This card's state is separate from the screen's own bwPw, target and bwMenu, so the export
    // and the import pick their vaults on their own.
    var bwPw by remember { mutableStateOf("") }
    var target by remember { mutableStateOf(m.servers.firstOrNull()) }
    var bwMenu by remember { mutableStateOf(false) }
    CardTitle(LpIcons.file, "Save a file to open with another manager", "Locked with a password of its own")
    // While the menu is open, each server gets a row, and only the one that is the same object as
    // target shows On; picking a row sets it and closes the menu.
    if (bwMenu) {
        m.servers.forEachIndexed { i, s ->
            Toggle(target === s, "The contents of ${s.name} vault", "Every login, note and card in it",
                { target = s; bwMenu = false }, first = i == 0)
        }
    } else {
        // While the menu is closed, a single row shows the current pick; it reads On whenever a
        // vault is chosen, and tapping it opens the list.
        Toggle(target != null, target?.name ?: "No vault", "The vault to save", { bwMenu = true }, first = true)
    }
    Spacer(Modifier.height(12.dp))
    LpField(
        "A fresh password for the file", bwPw, { bwPw = it },
        password = true, placeholder = "A long, random one",
        hint = "Separate from everything else you locked. Write it down now. It cannot be recovered.",
    )
    Spacer(Modifier.height(12.dp))
    // Saving needs both a chosen vault and a non-empty password, so a file is never exported
    // without its own password.
    ButtonRow(listOf(
        Btn("Save a file", LpIcons.check, PillStyle.POSITIVE, enabled = target != null && bwPw.isNotEmpty(),
            onClick = { m.exportForOtherManager(target, bwPw) }),
    ))
}

/* ── OPEN A FILE ──────────────────────────────────────────────────────── */

/** Shows an opened backup file, or asks for its password first. */
@Composable
fun OpenFileScreen(m: VaultModel) {
    // Keyed on the file name, so the typed password is cleared when another file is opened.
    val pw = remember(m.fileName) { mutableStateOf("") }
    val content = m.fileContents

    // Going back first closes the backup file in the model, then leaves the page.
    VaultPage(m.fileName, m.fileKind?.words ?: "Backup file", LpIcons.file, onBack = { m.closeBackupFile(); m.back() }) {
        // A null content means the file is not open yet, so only the password card is shown.
        if (content == null) VCard { OpenFileCardContent(m, pw)(this) }
        else {
            // This stays null when the file has no Keyring, which drops the Keyring phrase from
            // the summary below.
            val keyringServers = content.keyring?.servers?.size
            val vaults = content.servers.size
            val itemCount = content.servers.sumOf { it.items.size }
            // The vault phrase is added only when there is at least one vault, so parts holds
            // zero, one or two phrases.
            val parts = listOfNotNull(
                keyringServers?.let { "${plural(it, "server")} in the Keyring" },
                if (vaults > 0) "${plural(vaults, "vault")} with ${plural(itemCount, "item")}" else null,
            )
            // The summary line is the file kind, then ", saved" with the date when made is not
            // empty, then the parts after ". " when there are any.
            StatusCard(Tone.GOOD, "It opened",
                content.kind.words + (if (content.made.isNotEmpty()) ", saved ${content.made}" else "") +
                    (if (parts.isNotEmpty()) ". " + parts.joinToString(", ") else ""),
                LpIcons.check)
            content.keyring?.let { kr -> VCard { ConnectorServersContent(kr, m)(this) } }
            content.servers.forEach { s -> VCard { with(OpenFileCardItems(s, m)) { Content() } } }
            m.fileMessage?.let { Note(it, LpIcons.check, Lp.green) }
            VCard { with(OpenFileBringBackCard(m)) { Content() } }
            // Shown only when the model marks the opened file as the older format.
            if (m.fileOld) Note("This is an older kind of file. ElbeRia opened it; new files are saved as .lvault.", LpIcons.infoCircle)
        }
    }
}

/** The icon shown for an item of this kind. */
internal fun ItemIcon(k: Kind): ImageVector = when (k.type) {
    // Any type not listed here, like CARD, gets the file icon.
    ItemType.LOGIN -> LpIcons.user
    ItemType.CARD -> LpIcons.file
    ItemType.SSH_KEY -> LpIcons.key
    ItemType.PASSWORD -> LpIcons.lock
    else -> LpIcons.file
}

/** A small button that copies a value. */
@Composable
internal fun CopyChip(onClick: () -> Unit) {
    PillButton("Copy", LpIcons.copy, onClick, Modifier, PillStyle.PRIMARY, small = true)
}

/* ── RECOVERY KEY ─────────────────────────────────────────────────────── */

/**
 * Shows a new recovery key. On the automatic route it hands over to
 * [AutoRecoveryKeyPage].
 */
@Composable
fun RecoveryKeyScreen(m: VaultModel) {
    // Passed to the confirm card, which keeps whether the user has said they stored the key.
    val kept = remember { mutableStateOf(false) }
    val key = m.recoveryKey
    val auto = m.recoveryAuto
    // On the automatic route with a key, the other page is drawn and this return stops this page
    // from being drawn as well.
    if (auto && key != null) { AutoRecoveryKeyPage(m, key); return }

    VaultPage("Recovery key", "If you forget your Keyring password", LpIcons.key, onBack = { m.back() }) {
        // Without a key there is nothing to show; this Back calls finishRecovery, while the page's
        // own back calls back.
        if (key == null) {
            Note("This page shows the key only once, when it is made.", LpIcons.infoCircle, bold = true)
            ButtonRow(listOf(Btn("Back", LpIcons.arrowLeft, onClick = { m.finishRecovery() })))
        } else {
            VCard { with(RecoveryKeyCardContent(key)) { Content() } }
            VCard { RecoveryButtonsContent(m) }
            VCard { RecoveryConfirmContent(m, kept) }
        }
    }
}

/** The recovery key made on the automatic route; this page has no back action. */
@Composable
fun AutoRecoveryKeyPage(m: VaultModel, key: String) {
    // Compares the platform name with "android" and passes the result to the buttons card.
    val phone = m.platform.osName == "android"

    VaultPage("Your recovery key", "Keep this safe", LpIcons.key, null) {
        VCard { with(AutoRecoveryCard(key)) { invoke() } }
        VCard { with(AutoRecoveryButtons(phone, m)) { invoke() } }
    }
}

/* ── RECOVERY STRIP ───────────────────────────────────────────────────── */

/** Asks to make a recovery key until one exists. */
@Composable
fun RecoveryStrip(m: VaultModel) {
    // Hidden until a Keyring exists, and again once a recovery key has been made.
    if (m.keyring == null || m.hasRecovery) return
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier
        .fillMaxWidth()
        .iconBoxFill(Lp.orange, RoundedCornerShape(16.dp))
        .clickable { m.makeRecoveryKey() }
        .padding(horizontal = 12.dp, vertical = 10.dp),
    ) {
        IconTile(Lp.orange) { Icon(LpIcons.key, contentDescription = null) }
        Spacer(Modifier.width(12.dp))
        // Weight 1 lets the text take the remaining width, so the button stays at the end of the
        // row.
        Column(Modifier.weight(1f)) {
            Text("Finish setting up", color = Lp.strong, maxLines = 1, style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold))
            Text("Make a recovery key, in case you forget your Keyring password",
                color = Lp.faint, maxLines = 2, style = MaterialTheme.typography.bodySmall)
        }
        Spacer(Modifier.width(8.dp))
        PillButton("Make it", null, { m.makeRecoveryKey() }, Modifier, PillStyle.PRIMARY, small = true)
    }
}

/** Opens the Keyring with a recovery key and sets a new Keyring password. */
@Composable
fun RecoverCard(
    m: VaultModel,
    onBack: () -> Unit,
    go: (rk: String, new: String) -> Unit = { rk, new -> m.recoverWithKey(rk, new) },
) {
    var rk by remember { mutableStateOf("") }
    val key = remember { KeyEntry() }
    VCard {
        CardTitle(LpIcons.key, "Use your recovery key or code", "It opens your Keyring. Then you choose a new Keyring password.")
        LpField("", rk, { rk = it }, placeholder = "Recovery key or code (like K7QM-4XWD-…)")
        KeyFields(key)
        // The model's locked error is shown here when it has one, for example after a failed
        // attempt.
        m.lockedError?.let { Warn(it) }
        ButtonRow(listOf(
            Btn("Back", LpIcons.arrowLeft, onClick = { onBack() }),
            spin(Btn("Unlock with the key", LpIcons.unlock, PillStyle.POSITIVE, enabled = Recovery.parse(rk) != null && key.valid) { go(rk, key.a) }, m, "Opening…"),
        ))
    }
}
