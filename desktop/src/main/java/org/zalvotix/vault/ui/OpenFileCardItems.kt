package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.vault.core.SavedServer

/**
 * The opened server's card: its title, the file's own vault password if it
 * has one, then its items.
 */
internal data class OpenFileCardItems(
    private val server: SavedServer,
    private val model: VaultModel,
) : ContentCard {

    /**
     * Items are sorted by lowercased name, so case does not change their order.
     */
    @Composable
    override fun ColumnScope.Content() {
        // The subtitle is the item count run through plural, so it follows the number of items.
        CardTitle(
            LpIcons.server,
            server.name,
            "${server.items.size.plural("item")}",
        )

        // The file has its own vault password; it is shown above the items.
        server.password?.let { password ->
            Row1(
                LpIcons.key,
                Lp.cyan,
                "Vault password",
                "Opens ${server.name}'s vault",
                true,
            ) {
                CopyPasswordContent(model, password)()
            }
        }

        // Show the non-secret details of each item directly so the user can
        // scan what is in here at a glance. The first row stands out when
        // there is no vault password above it.
        server.items.sortedBy { it.name.lowercase() }.forEachIndexed { i, item ->
            Row1(
                kindIcon(item.kind),
                Lp.cyan,
                item.name.ifBlank { "(no name)" },
                listOf(item.kind.type.one, item.username)
                    .filter {
                    // A blank kind name or username is dropped before joining, so no stray " · "
                    // is left; a login with no username shows only its kind.
                    it.isNotBlank()
                }.joinToString(" · "),
                server.password == null && i == 0,
            ) {
                CopySecretContent(item, model)()
            }
        }

    }
}
