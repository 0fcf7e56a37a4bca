package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.ui.LpDialog
import org.zalvotix.admin.ui.LpField
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillButton
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.vault.core.People

@Composable
fun SharingPage(m: VaultModel, v: ServerView) {
    val sm = m.sharing
    // Rebuilt only when the vault changes, so the same sharing object survives recompositions and
    // item updates.
    val sharing = remember(v.vault) { sm.of(v) }
    // Keyed on items and sm.tick, so the list refreshes when items change or the sharing model
    // bumps tick.
    val shares = remember(v.items, sm.tick) { sharing.shares() }
    // Any failure reading the key words yields null, which hides the whole "My key" card instead
    // of failing the page.
    val words = remember(v.items, sm.tick) { runCatching { sharing.myKeyWords() }.getOrNull() }
    val making = remember { mutableStateOf(false) }
    val joining = remember { mutableStateOf(false) }
    // Runs again whenever the connection id changes, clearing the old note and loading people for
    // the new server.
    LaunchedEffect(v.conn.id) { sm.note = null; sm.loadPeople(v) }
    VaultPage("Sharing", v.name, LpIcons.users, { m.go(Screen.Server(v.conn.id)) }) {
        VCard {
            IconTab("My shares", LpIcons.users)
            Small("A share is mine. I choose who reads it, which data goes to each of them, and where their word comes back into my library.")
            Spacer(Modifier.height(6.dp))
            // Set inside the loop, so the placeholder line shows only when there are no shares.
            var shown = false
            for (share in shares) {
                MineShareRow(share) { m.go(ShareScreen(v.conn.id, share.id)) }
                shown = true
            }
            if (!shown) Small("Nothing shared with anyone yet.")
            Spacer(Modifier.height(8.dp))
            PillButton("Share with someone", LpIcons.plus, { making.value = true })
        }
        if (words != null) {
            VCard {
                IconTab("My key", LpIcons.key)
                Small("Read these to the person joining on their other device: $words.")
            }
        }
        VCard {
            IconTab("Joining", LpIcons.link)
            Small("If someone shared with you, their server emailed you a link. Tap that link to join.")
            Spacer(Modifier.height(6.dp))
            PillButton("Join with a link", LpIcons.link, { joining.value = true })
            PillButton("Someone else's server can get me as a person", LpIcons.addressBook,
                { m.go(Screen.FindPeople(v.conn.id)) }, style = PillStyle.OUTLINED)
            PillButton("Record their owned name", LpIcons.pen, { m.go(Screen.SetShareName(v.conn.id)) }, style = PillStyle.OUTLINED)
        }
    }

    if (making.value) {
        // Saved name for this server, else a name derived from the login email unless it is the placeholder or a member address.
        var runner by remember {
            val me = sm.mine[v.conn.id] ?: v.conn.email
                .takeUnless { it.equals("vault@elberia.invalid", ignoreCase = true) || People.isMember(it) }
                ?.let { People.nameOf(it) } ?: ""
            mutableStateOf(me)
        }
        var folder by remember { mutableStateOf("Shared") }
        // The button stays tappable but does nothing until both fields are non-blank; only its
        // style shows this.
        val ok = runner.isNotBlank() && folder.isNotBlank()
        LpDialog("New share", { making.value = false }, {
            PillButton("Make share", LpIcons.check,
                { if (ok) { making.value = false
                    // The dialog closes first; navigation waits for the callback with the new
                    // share id.
                    sm.create(v, runner, folder) { id -> m.go(ShareScreen(v.conn.id, id)) } } },
                style = if (ok) PillStyle.POSITIVE else PillStyle.OUTLINED)
        }, leading = LpIcons.users) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                LpField("Your name", runner, { runner = it }, placeholder = "For example Sam")
                Small("The people you share with see \"Run by $runner\".")
                LpField("First shared folder", folder, { folder = it }, placeholder = "For example Home")
            }
        }
    }

    if (joining.value) {
        // Remembered inside the conditional, so each new opening of the dialog starts with an
        // empty link.
        var link by remember { mutableStateOf("") }
        LpDialog("Join with an email link", { joining.value = false }, {
            PillButton("Join", LpIcons.check, {
                // A blank link is ignored and the dialog stays open.
                if (link.isNotBlank()) { joining.value = false; sm.acceptLink(v, link) }
            }, style = PillStyle.POSITIVE)
        }, leading = LpIcons.link) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Small("On a server that sends email, an invitation comes as a link. Paste the whole link here.")
                LpField("Link", link, { link = it }, placeholder = "https://…")
            }
        }
    }
}
