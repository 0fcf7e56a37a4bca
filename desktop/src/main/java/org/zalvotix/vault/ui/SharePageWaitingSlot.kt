/*
 * Shows the sharing model's note, if any, and, while the share is waiting, a card naming
 * share.runnerName followed by the user's key words from sharing.myKeyWords.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.vault.core.Share
import org.zalvotix.vault.core.Sharing

@Composable
internal fun ColumnScope.SharePageWaitingSlot(
    sharingModel: SharingModel,
    share: Share,
    sharing: Sharing,
) {
    sharingModel.note?.let { Note(it, LpIcons.infoCircle, Lp.amber) }
    // When share.waiting is false nothing below the note is drawn; if myKeyWords throws, the title
    // still appears but without words.
    if (share.waiting) {
        CardTitle(
            LpIcons.key, "Your key words",
            "${share.runnerName} still has to check them before you see anything. " +
                "Read these to them:"
        )
        // The key words are shown only when they can be derived
        runCatching { sharing.myKeyWords() }.getOrNull()?.let { Words(it) }
    }
}
