/*
 * Lays out the vault home screen as a column of cards, each shown or hidden by the model's current
 * state. Optional strips and cards appear only when the model flags them, and a link sweep reruns
 * whenever the server count or backup name changes. While a join prompt exists, its card collects
 * an account email and master password and hands them to joinSubmit. A copy offer lists each
 * pending server, and the servers card and any notice close the column.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpField
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.admin.ui.StatusCard
import org.zalvotix.admin.ui.Tone

@Composable
fun ColumnScope.HomeScreenContent(m: VaultModel) {
    VaultUpdateStrip()
    if (m.searchOpen && m.servers.isNotEmpty()) SearchAllCard(m)
    JoinRequests(m)
    RecoveryStrip(m)
    if (m.passOffer) PasswordOffer(m)
    // Runs on entry and again whenever the server count or the backup name changes. The link sweep
    // makes the vaults of new servers and the LibreBackup.
    LaunchedEffect(m.servers.size, m.backupName) { m.refreshLinks() }
    WaitingServers(m)
    m.joinPrompt?.let { jp ->
        StatusCard(
            Tone.PLAIN,
            "Move your server keys into your own account",
            "Your two vaults were joined on ${jp.serverName}. ElbeRia moves its keys into ${jp.email} once you type that account's master password.",
            LpIcons.key,
        ) {
            // Both fields are remembered against the prompt, so a new prompt resets them: the
            // email starts from the prompt's address and the password starts empty.
            var email by remember(jp) { mutableStateOf(jp.email) }
            var pw by remember(jp) { mutableStateOf("") }

            LpField(
                "",
                email,
                { email = it },
                placeholder = "Email you sign in with",
            )

            LpField(
                "",
                pw,
                { pw = it },
                placeholder = "Your master password",
                password = true,
            )

            m.joinError?.let { Warn(it) }

            if (m.joinWorking) {
                LoadingLine("Moving your server keys. Please keep ElbeRia open.", active = true)
            }

            // The button stays disabled until the email has an '@', a password is typed, and the
            // model is neither busy nor already joining.
            ButtonRow(
                listOf(
                    spin(
                        Btn(
                            "Move my server keys",
                            LpIcons.check,
                            PillStyle.POSITIVE,
                            enabled = email.contains('@') && pw.isNotEmpty() && !m.busy && !m.joinWorking,
                        ) { m.joinSubmit(email, pw) },
                        m,
                        "Moving…",
                    )
                )
            )
            // The extra join buttons come back as a function of the card's scope and are run in
            // place here.
            HomeScreenJoinButtons(m, jp)(this)
        }
    }
    m.joinNotice?.let { Note(it, LpIcons.check, Lp.green) }
    val pending = m.copyOffered
    // One pending server is named in the title; two or more switch to the every-server wording.
    if (pending.isNotEmpty()) StatusCard(
        Tone.PLAIN,
        if (pending.size == 1) "Keep a copy of ${pending.first().name}" else "Keep a copy of every server",
        "Each vault gets a read-only backup copy on ${m.backupLabel}. If a server is down you can still read its passwords.",
        LpIcons.cloud,
    ) {
        pending.forEach { s -> CloudBackupRow(s, m) }
        HomeScreenStatusCard(pending, m)
    }
    VCard { ServersCardContent(m)(this) }
    m.notice?.let { Note(it, LpIcons.check, Lp.green) }
}
