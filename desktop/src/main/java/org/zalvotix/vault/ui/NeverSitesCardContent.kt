package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.EntryBox
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons

/** The never-site list card: an entry per site you said never to with a Remove
 *  action, or a "None" line while empty. */
@Composable
fun ColumnScope.NeverSitesCardContent(model: VaultModel) {
    CardTitle(LpIcons.shield, "Sites you said never to",
        "The ElbeRia list is not shown on these sites in your browser. " +
                "Remove a site to see it there again.")
    // "None" appears only while the list is empty, when the loop below draws nothing.
    if (model.neverList.isEmpty())
        Row1(LpIcons.check, Lp.green, "None", "The list shows on every site", true)
    // Only the first entry gets true.
    model.neverList.forEachIndexed { i, h -> EntryBox(i == 0) { NeverSiteEntry(h, model) } }
}
