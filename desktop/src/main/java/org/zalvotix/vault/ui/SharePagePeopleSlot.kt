/*
 * Renders the People card of a share: an optional amber note from the sharing model, an
 * empty-state hint, one row per person with a colored status line, and an Add someone button.
 * Clicking a row starts the key-word check through sharingModel.startCheck for people needing one,
 * otherwise it sets personMenu, which the trailing button also sets. The Add button only sets the
 * adding flag, so the caller reacts to it.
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
import org.zalvotix.admin.ui.SmallIconButton
import org.zalvotix.vault.core.People
import org.zalvotix.vault.core.Person
import org.zalvotix.vault.core.SharedFolder
import org.zalvotix.vault.core.Sharing

@Composable
internal fun ColumnScope.SharePagePeopleSlot(
    sharingModel: SharingModel,
    people: List<Person>,
    vaultModel: VaultModel,
    sharing: Sharing,
    folders: List<SharedFolder>,
    serverView: ServerView,
    shareId: String,
    personMenu: MutableState<Person?>,
    adding: MutableState<Boolean>,
) {
    CardTitle(LpIcons.users, "People", "Who is in this share with you.")
    sharingModel.note?.let { Note(it, LpIcons.infoCircle, Lp.amber) }
    if (people.isEmpty()) Note("No one else is in it yet. Add someone with Add someone.", LpIcons.userPlus)
    for ((i, p) in people.withIndex()) {
        // Names of the shared folders whose id is in the person's folder list, kept in the order
        // of folders.
        val sees = folders.filter { p.folders.contains(it.id) }.map { it.name }
        // First match wins: a pending check outranks status 0, so someone both invited and needing
        // a check shows the check line.
        val (tint, line) = when {
            p.needsCheck -> Lp.amber to "Check their key words to let them in"
            p.status == 0 -> Lp.amber to "Invited: waiting for them to open the email link"
            sees.isEmpty() -> Lp.muted to "Sees no shared folder"
            else -> Lp.green to "Sees ${People.join(sees)}"
        }
        Row1(
            icon = LpIcons.user,
            tint = tint,
            title = p.name,
            subtitle = line,
            first = i == 0,
            onClick = {
                if (p.needsCheck) sharingModel.startCheck(serverView, shareId, p)
                else personMenu.value = p
            },
            trailing = {
                SmallIconButton(LpIcons.moreH, "Options for " + p.name) {
                    personMenu.value = p
                }
            },
        )
    }
    // Enabled only while the vault model is not busy and sharing is available.
    ButtonRow(
        listOf(
            Btn(
                "Add someone", LpIcons.userPlus, PillStyle.POSITIVE,
                !vaultModel.busy && sharing.available,
            ) {
                adding.value = true
            },
        )
    )
}
