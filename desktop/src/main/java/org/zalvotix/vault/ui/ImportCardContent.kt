/*
 * Renders a card for importing a Bitwarden export into a chosen server, with an optional file
 * password. The caller owns the three MutableState holders, so menu visibility, the chosen target
 * and the typed password are shared with it and survive recomposition. Clicking the entry box sets
 * bwMenu, which shows an options sheet built from model.servers. Picking a server writes target.
 * The Import button then passes the target and password to the model.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.EntryBox
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpField
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.MenuItem
import org.zalvotix.admin.ui.OptionsSheet
import org.zalvotix.admin.ui.PillStyle

/**
 * The state is passed in rather than remembered here, so the caller decides how long the selection
 * and password last.
 */
internal class ImportCardContent(
    private val model: VaultModel,
    private val bwMenu: MutableState<Boolean>,
    private val target: MutableState<ServerView?>,
    private val bwPw: MutableState<String>
) {
    @Composable
    fun ColumnScope.Content() {
                CardTitle(LpIcons.upload, "Import from Bitwarden",
                    "An export file (.json), plain or password-protected.")
                EntryBox(modifier = Modifier.clickable { bwMenu.value = true }) {
                    Row(verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        Icon(LpIcons.server, null, tint = Lp.cyan,
                            modifier = Modifier.size(22.dp))
                        // A null target shows placeholder text. weight(1f) gives the label the row
                        // space left between the two icons.
                        Text("Into: ${target.value?.name ?: "no server yet"}",
                            modifier = Modifier.weight(1f), color = Lp.strong)
                        Icon(LpIcons.chevronDown, null, tint = Lp.cyan)
                    }
                    if (bwMenu.value) {
                        // Each server becomes one menu item. The item equal to the current target
                        // gets a "Chosen now" hint, and tapping an item makes that server the
                        // target.
                        val items = model.servers.map { s ->
                            MenuItem(LpIcons.server, s.name,
                                if (s == target.value) "Chosen now" else null) {
                                target.value = s
                            }
                        }
                        OptionsSheet(title = "Import into",
                            subtitle = "Choose the vault to put the items in",
                            items = items,
                            onDismiss = { bwMenu.value = false })
                    }
                }
                // Each keystroke replaces bwPw, so the field always shows the stored password.
                LpField("", bwPw.value, { bwPw.value = it }, password = true,
                    placeholder = "File password, if any")
                ButtonRow(listOf(
                    Btn("Import", LpIcons.upload, style = PillStyle.PRIMARY,
                        enabled = target.value != null) {
                        // An empty password becomes null, so "" means no password while "abc" is
                        // passed as is. The let re-reads target, and nothing is imported while it
                        // is null.
                        target.value?.let { t ->
                            model.importBitwarden(t, password = bwPw.value.ifEmpty { null })
                        }
                    }))
    }
}
