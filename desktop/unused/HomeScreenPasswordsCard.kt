// HomeScreenContent's "Your passwords" card as first written, against a model this program doesn't have
// (Stage, BackupState, entries, prefetch, fetchAll, reconnectAll, master, openItem, truncated, loadFullVault,
// lastBackup, ServerView.known/unreachable, Rows, LpLetterIcon, BackupCloudRow). VaultModel keeps no list of
// logins apart from each server's items, which ServersCardContent shows per server, so Home shows that card instead.

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpField
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.admin.ui.StatusCard
import org.zalvotix.admin.ui.Tone

    VCard {
        // Any stage other than HOME or SETTINGS shows only the open prompt, and the early return
        // skips the rest of the card.
        if (m.stage != Stage.HOME && m.stage != Stage.SETTINGS) {
            CardTitle(LpIcons.lock, "Not locked yet")
            Text("Open ElbeRia to fetch your accounts.", color = Lp.sub, fontSize = 13.sp)
            ButtonRow(listOf(Btn("Open ElbeRia", LpIcons.lock) { m.open() }))
            return@VCard
        }
        CardTitle(LpIcons.key, "Your passwords")
        // Unreachable servers are left out here and only count toward the empty-list message
        // below.
        val waiting = m.servers.filter { !it.known && !it.unreachable }
        if (waiting.isNotEmpty()) {
            Note("Your servers wait here until you use them. Fill a password in a browser and ElbeRia brings them in.", LpIcons.key)
            // Waiting servers are numbered from 1 by their place in this filtered list, so with
            // three waiting the last reads "server 3".
            Rows(waiting.mapIndexed { i, s -> s to "server ${i + 1}" }) { (s, who) ->
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    LpLetterIcon(s.name.take(2), 32.dp)
                    Column(modifier = Modifier.weight(1f)) {
                        Text("A vault on $who", color = Lp.text, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                        Text("Not opened yet", color = Lp.sub, fontSize = 11.sp)
                    }
                    ButtonRow(listOf(Btn("Use now", enabled = !m.busy) { m.prefetch(s) }))
                }
            }
            ButtonRow(
                listOf(spin(Btn("Bring them in for autofill", LpIcons.key) { m.fetchAll() }, m, "Reading them…"))
            )
        }
        m.status?.let { Warn(it) }
        if (m.entries.isEmpty()) {
            val broken = m.servers.filter { it.unreachable }
            // Checks run in order: no servers first, then no broken ones, then exactly one broken
            // server, which is named.
            val msg = when {
                m.servers.isEmpty() -> "None of your servers opened. Enter their master passwords and try again."
                broken.isEmpty() -> "No logins in any accessible vault yet."
                broken.size == 1 -> "${broken.first().name} will not open, so its passwords are the only ones missing. Type its master password to try again."
                else -> "Nothing was returned. Check your master passwords and try again. A server is known only once it has opened."
            }
            Text(msg, color = Lp.sub, fontSize = 13.sp)
            ButtonRow(listOf(Btn("Reconnect", LpIcons.check) { m.reconnectAll(m.master, m.mainPw) }))
        } else {
            m.entries.forEach { e ->
                Row(
                    modifier = Modifier.fillMaxWidth().clickable { m.openItem(e) }.padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    LpLetterIcon(e.name.take(2), 32.dp)
                    Column(modifier = Modifier.weight(1f)) {
                        Text(e.name, color = Lp.text, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                        Text(e.user, color = Lp.sub, fontSize = 11.sp)
                    }
                }
            }
            // "See all" loads the full vault and is disabled while the model is busy.
            if (m.truncated) Row(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(
                    "The most recently used entries in each vault are shown. Bring a few of your frequently used logins into the vaults from the web app and they will appear here.",
                    color = Lp.sub,
                    fontSize = 12.sp,
                    modifier = Modifier.weight(1f),
                )
                ButtonRow(listOf(Btn("See all", LpIcons.check, enabled = !m.busy) { m.loadFullVault() }))
            }

            ButtonRow(
                listOf(
                    spin(
                        Btn("Reconnect all servers", LpIcons.settings) { m.reconnectAll(m.master, m.mainPw) },
                        m, "Updating…",
                    )
                )
            )
            // The backup row appears only once at least one server is known.
            if (m.servers.any { s -> s.known }) BackupCloudRow(m)
            // Shown for any SetUp state. With no lastBackup it reads as still
            // backing up; otherwise only the first five characters of lastBackup are shown.
            if (m.backup is BackupState.SetUp) {
                val last = m.lastBackup
                Note(
                    if (last != null) "Backed up to ${m.backupName ?: "the backup cloud"} at ${last.take(5)}."
                    else "Backing up to ${m.backupName ?: "the backup cloud"}…",
                    LpIcons.key,
                    Lp.green,
                )
            }
        }
    }
