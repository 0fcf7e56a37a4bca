/*
 * Lists the placed servers of a ConnectorData as rows under a Keyring title. Each row says whether
 * a vault password is stored, and a Copy chip hands that password to the model's platform copy.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.vault.core.ConnectorData

class ConnectorServersContent(private val k: ConnectorData, private val m: VaultModel) {
    @Composable operator fun invoke(column: ColumnScope) {
        CardTitle(keyringIcon, "Keyring", "Each server's vault password")
        // The note checks only placed servers, so if every server is unplaced the card still shows
        // the note.
        if (k.servers.none { !it.unplaced }) Note("No servers in it.", LpIcons.infoCircle, Lp.muted)
        // The index counts only placed servers, so first is true for the first placed one even
        // when unplaced servers come before it.
        k.servers.filter { !it.unplaced }.forEachIndexed { i, s ->
            Row1(LpIcons.server, Lp.cyan, s.name,
                if (s.password != null) "Vault password" else "Kept separate: no password stored", first = i == 0) {
                // Rows with a null password get no chip.
                s.password?.let { p -> CopyChip { m.platform.copy(p) } }
            }
        }
    }
}
