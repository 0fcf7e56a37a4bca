/*
 * Offers a single row that sets model.typeVaultPassword to true when clicked, so the user can
 * enter the server's vault password by hand instead of the usual route.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons

/**
 * Lets the user type the server's vault password instead.
 */
internal class AddServerPasswordHint(private val model: VaultModel) {
    @Composable
    fun ColumnScope.Content() {
        Row1(
            LpIcons.key,
            Lp.faint,
            "Type its vault password instead",
            "Only if you wrote it down",
            true,
            { model.typeVaultPassword = true },
        )
    }
}
