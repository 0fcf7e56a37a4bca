/*
 * Shows a card for when the keyring can't be opened, offering to open each server's vault with its
 * own password. Its one button just sets the caller's rebuildingState to true, leaving the next
 * step to the caller.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.LpIcons

/**
 * As a ColumnScope extension it must be called inside a Column and adds its items to that column.
 */
@Composable
fun ColumnScope.KeyringFallback(
    rebuildingState: MutableState<Boolean>,
) {
        CardTitle(
            icon = LpIcons.key,
            title = "The ElbeRia Keyring can't be opened",
            subtitle = "Each server's vault still opens with its own password.",
        )
        Note("Each server you open that way is added back as you go.", LpIcons.infoCircle)
        // Only sets the caller-owned flag; the caller decides what the rebuild step shows.
        ButtonRow(listOf(Btn("Open each server with its own password", LpIcons.server) { rebuildingState.value = true }))
    }
