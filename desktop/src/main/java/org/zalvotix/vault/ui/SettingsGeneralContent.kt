package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons

// The General card of SettingsScreen — how ElbeRia behaves on this device.
@Composable
fun ColumnScope.SettingsGeneralContent(m: VaultModel) {
    // Every onClick below is wrapped in remember(m), so a row keeps the same lambda until the
    // model changes.
    CardTitle(
        LpIcons.gear, "General", "How ElbeRia behaves on this device.",
    )
    // Auto-lock — the time set, so the row reflects the choice.
    Row1(
        icon = LpIcons.clock, tint = Lp.cyan,
        title = "Auto-lock",
        subtitle = if (m.autoLockMinutes == AutoLock.UNTIL_RESTART) "Stays unlocked until restart"
            else "After ${AutoLock.words(m.autoLockMinutes).lowercase()} of no use",
        true,
        onClick = remember(m) { { m.go(Screen.AutoLock) } },
    )
    // Unlock with a PIN — On or Off, so the row reflects whether one is set.
    Row1(
        icon = LpIcons.lock, tint = Lp.cyan,
        title = "Unlock with a PIN",
        subtitle = if (m.pinOn) "On" else "Off",
        false,
        onClick = remember(m) { { m.pinError = null; m.go(Screen.Pin) } },
    )
    AutofillRow(m)
    // Allowed apps — the ZalvoTix app and how many others.
    Row1(
        icon = LpIcons.shield, tint = Lp.cyan,
        title = "Apps allowed to use ElbeRia",
        subtitle = "The ZalvoTix app" +
            if (m.allowedApps.isNotEmpty()) " and ${plural(m.allowedApps.size, "other app")}" else "",
        false,
        onClick = remember(m) { { m.reloadAllowedApps(); m.go(Screen.AllowedApps) } },
    )
    // Sites you said never to — only shown when there is a never-sites list.
    if (m.neverSites != null) {
        // A null neverSites hides this row entirely, while an empty neverList still shows it,
        // worded "None". On tap, reloadNever is called before go, so the reload starts ahead of
        // the screen change.
        Row1(
            icon = LpIcons.shield, tint = Lp.cyan,
            title = "Sites you said never to",
            subtitle = if (m.neverList.isEmpty())
                "None. The browser list shows on every site"
            else "${plural(m.neverList.size, "site")} where the browser list stays hidden",
            false,
            onClick = remember(m) { { m.reloadNever(); m.go(Screen.NeverSites) } },
        )
    }
}
