/*
 * Draws a titled card with one Row1 per server, and only the first row passes true; an empty list
 * shows just the title.
 */
package org.zalvotix.vault.ui

import androidx.compose.runtime.Composable
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.vault.core.ConnServer

/** Lists the servers whose passwords will be changed. */
@Composable
fun ServerList(list: List<ConnServer>) {
    CardTitle(LpIcons.shield, "Servers on the ElbeRia Keyring", null)
    list.forEachIndexed { i, s -> Row1(LpIcons.server, Lp.cyan, s.name, null, i == 0) }
}
