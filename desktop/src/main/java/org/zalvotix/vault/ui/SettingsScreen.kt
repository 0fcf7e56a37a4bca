/*
 * Builds the desktop Settings page and its Keyring card from the state held in a VaultModel.
 * SettingsScreen shows the optional cards only when the platform supplies autoType or browserDoor,
 * and its rows navigate by passing a Screen to m.go. SettingsKeyringCard turns each keptStatus
 * entry into one row, and only the DIFFERENT state adds a replace button.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.MetaChip
import org.zalvotix.vault.core.Kept

/** Every setting, and the way to each settings page. */
@Composable
fun SettingsScreen(m: VaultModel) {
    // door is the effect's key, so the effect also runs again if the platform hands back a
    // different helper; with a null door the two lists still reload.
    val door = m.platform.browserDoor
    // Looks at the browser helper again each time Settings opens, and reads the lists its rows count.
    LaunchedEffect(door) { door?.recheck(); m.reloadAllowedApps(); m.reloadNever() }

    VaultPage("Settings", "ElbeRia on ${m.deviceWord}", LpIcons.settings, onBack = { m.back() }) {
        m.notice?.let { Note(it, LpIcons.check, Lp.green) }
        UpdateSettingsCard()
        VCard { SettingsGeneralContent(m) }
        m.platform.autoType?.let { FillOnPcCard(it) }
        door?.let { BrowserDoorCard(it) }
        VCard {
            // SettingsBackupsSection(m) yields a function, which is then called with the card's
            // receiver.
            SettingsBackupsSection(m)(this)
            // Turns amber while a backup is pending; a null backupName reads "Not added yet".
            Row1(LpIcons.cloud, if (m.backupPending) Lp.amber else Lp.cyan, "LibreBackup",
                m.backupName ?: "Not added yet", false, onClick = { m.go(Screen.BackupServer) })
            Row1(LpIcons.phone, Lp.cyan, "Other devices", "Kept in step with this one", false,
                onClick = { m.go(Screen.OtherDevices) })
        }
        VCard { SettingsKeyringCard(m) }
    }
}

/** The Keyring: its password, every server's password, and keeping it on your servers. */
@Composable
private fun ColumnScope.SettingsKeyringCard(m: VaultModel) {
    KeyringCardTitle("Keyring", "It holds the password of every server's vault.")
    SettingsKeyringSection(m)(this)
    Row1(LpIcons.server, Lp.cyan, "Change every server's password", "Each vault gets a new one", false,
        onClick = { m.go(Screen.ChangeAll) })
    SettingsRemoveKeyringContent(m)
    m.keepMessage?.let { Note(it, LpIcons.infoCircle) }
    if (m.keepWeak) Warn("Your Keyring password is too weak to keep the Keyring on your servers. Change it to a stronger one.")
    // A server that viewNow cannot find is shown as "Your server".
    m.keptStatus.forEach { (sid, st) ->
        val name = m.viewNow(sid)?.name ?: "Your server"
        // Only PLACED counts as fine and gets the green check; every other state gets the amber
        // alert.
        val (line, ok) = when (st.state) {
            Kept.PLACED -> "Your Keyring is kept there" to true
            Kept.DIFFERENT -> "It keeps a different Keyring" to false
            Kept.NEWER_KIND -> "It keeps a newer kind of Keyring. Update ElbeRia" to false
            Kept.TOO_WEAK -> "Your Keyring password is too weak for it" to false
            Kept.LATER -> "Waiting to put it there" to false
            Kept.FAILED -> "Can't reach it now" to false
        }
        // A non-blank note replaces the fixed line, so a FAILED status with the note "timeout"
        // shows "timeout" instead of "Can't reach it now".
        Row1(if (ok) LpIcons.check else LpIcons.alert, if (ok) Lp.green else Lp.amber, name,
            st.note?.takeIf { it.isNotBlank() } ?: line, false)
        if (st.state == Kept.DIFFERENT) {
            ButtonRow(listOf(Btn("Put this device's Keyring there", LpIcons.upload) { m.replaceKept(sid) }.spin(m, "Replacing…")))
        }
    }
    m.moveNote?.let { Note(it, LpIcons.infoCircle) }
    // The go-back button wins; the move button shows only when a Keyring exists that does not
    // already hold only ids.
    if (m.canGoBack) SettingsGoBackButton(m)
    else if (m.keyring != null && !m.idOnly) {
        ButtonRow(listOf(Btn("Keep only ids in the Keyring", LpIcons.key) { m.moveKeyringNow() }.spin(m, "Moving…")))
    }
    // Stays until the pending flag clears, with a retry button under the warning.
    if (m.backupPending) {
        Warn("Your LibreBackup hasn't got the newest Keyring yet.")
        SettingsTryAgainButton(m)
    }
}

/** What the recovery key row offers: a new key, or the first one. */
@Composable
fun RecoveryKeyExtra(m: VaultModel) =
    MetaChip(if (m.hasRecovery) "Make a new one" else "Make it", LpIcons.key, if (m.hasRecovery) Lp.muted else Lp.orange)
