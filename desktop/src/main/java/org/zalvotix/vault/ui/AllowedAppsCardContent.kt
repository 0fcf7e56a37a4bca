/*
 * Fills a caller's column with the allowed-apps card: a title, then either one placeholder row
 * when the model's allowed-app list is empty, or one entry box per app. Each box shows the app's
 * name, key and signature fingerprint, and has a full-width Remove button that passes that app's
 * key back to the model.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.EntryBox
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillButton
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.admin.vpn.EditionAccess

/** Content of the allowed apps card: each allowed app with its key, signature and a remove button. */
class AllowedAppsCardContent(private val model: VaultModel) {

    @Composable
    operator fun invoke(c: ColumnScope) {
        // Makes the caller's ColumnScope the receiver, so everything below is emitted into that
        // column.
        with(c) {
            CardTitle(
                    LpIcons.shield,
                    "Allowed apps",
                    "These ask for your servers' passwords and keys, the same as the ZalvoTix app. " +
                            "A new one asks you first.",
            )
            // Exactly one branch shows content: the placeholder row only when the list is empty,
            // otherwise the loop below adds a box for each app.
            if (model.allowedApps.isEmpty()) {
                Row1(LpIcons.check, Lp.green, "None", "Only the ZalvoTix app is allowed", true)
            }
            // Only index 0 is passed first = true; with three apps, only the first box gets it.
            model.allowedApps.forEachIndexed { i, app ->
                EntryBox(first = i == 0) {
                    Column(
                            modifier = Modifier.padding(bottom = 8.dp),
                            verticalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        Text(app.name, color = Lp.strong, fontWeight = FontWeight.SemiBold,
                                style = MaterialTheme.typography.bodyLarge)
                        Text(app.key, color = Lp.faint, style = MaterialTheme.typography.bodySmall)
                        // The fingerprint passes through EditionAccess.shortFingerprint rather
                        // than being shown as stored.
                        Text(
                                "Signature ${EditionAccess.shortFingerprint(app.fingerprint)}",
                                color = Lp.faint,
                                style = MaterialTheme.typography.labelSmall,
                        )
                    }
                    // The click lambda is remembered with model and app as keys, so the button
                    // keeps the same callback until either changes.
                    PillButton("Remove", LpIcons.x, remember(model, app) { { model.removeAllowedApp(app.key) } }, Modifier.fillMaxWidth(),
                            PillStyle.OUTLINED)
                }
            }
        }
    }
}
