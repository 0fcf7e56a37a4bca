/*
 * Builds the sharing card for one server: a title, up to three independent notes, one clickable
 * row per share and a button to start a new share. Row text comes from SharingModel (runner and
 * title) and Sharing (folder counts). A row click sends the vault to that share's screen, and the
 * button only sets the shared making flag, mirroring the join button's enabled rule.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.vault.core.Share
import org.zalvotix.vault.core.Sharing

private class SharingCardContent(
    private val server: ServerView,
    private val sharingModel: SharingModel,
    private val sharing: Sharing,
    private val shares: List<Share>,
    private val vault: VaultModel,
    private val making: MutableState<Boolean>
) {
    @Composable
    operator fun ColumnScope.invoke() {
        CardTitle(
            LpIcons.users,
            "Sharing",
            subtitle = "Share some passwords with people on ${server.name}." +
                " Everything else stays private."
        )

        // The model's note appears only when non-null.
        sharingModel.note?.let { note ->
            Note(text = note, icon = LpIcons.infoCircle, tint = Lp.amber)
        }

        // The unavailable warning does not hide the list, so existing shares still show while New
        // share is disabled.
        if (!sharing.available) Note(
            text = "Sharing needs ${server.name} itself. Try again when it answers.",
            icon = LpIcons.clock,
            tint = Lp.amber
        )

        if (shares.isEmpty()) Note(
            text = "Nothing shared yet.",
            icon = LpIcons.users
        )
        // A share run by me, or not waiting, shows its runner and folder count, such as two
        // folders giving "… · 2 shared folders" via plural. Only a share that is waiting and run
        // by someone else shows the waiting text instead.
        shares.forEachIndexed { index, share ->
            val detail =
                if (share.runByMe || !share.waiting) {
                    "${sharingModel.runBy(share)} · " +
                        "${plural(sharing.folders(share.id).size, "shared folder")}"
                } else {
                    "Waiting for ${share.runnerName} to check your key words"
                }
            // The amber tint follows waiting alone, even for shares run by me. Only the row at
            // index 0 is marked first.
            Row1(
                icon = LpIcons.users,
                tint = if (share.waiting) Lp.amber else Lp.cyan,
                title = sharingModel.title(share),
                subtitle = detail,
                first = index == 0,
                onClick = { vault.go(ShareScreen(server.conn.id, share.id)) }
            )
        }

        // Uses the same enabled rule as the join button in the advanced card.
        ButtonRow(
            listOf(
                Btn(
                    "New share", LpIcons.plus, PillStyle.POSITIVE,
                    enabled = !vault.busy && sharing.available
                ) { making.value = true }
            )
        )
    }
}
