/*
 * Draws the header-row controls for one server vault. What shows depends on three inputs:
 * `usable`, whether `view` is in selection mode, and whether the layout is `narrow`. Wide layouts
 * put select and refresh on the row, while narrow ones move them into the "more" menu. Actions
 * either call `VaultModel` or flip `MutableState` values owned by the caller (`searchAsk`,
 * `showDevices`, `menu`, `wipe`, `confirmStop`), which the caller then reacts to. The menu's
 * entries are rebuilt on every composition while it is open, so they always follow the current
 * view.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.MenuItem
import org.zalvotix.admin.ui.OptionsSheet
import org.zalvotix.admin.ui.PillButton
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.vault.core.CopyEndpoint
import org.zalvotix.vault.core.Kind

/** The contents of a [ServerScreen] header row: the selection controls,
 *  refresh, search, add, and the vault's "more" menu. */
@Composable
internal fun RowScope.ServerScreenRowContent(
    usable: Boolean, view: ServerView,
    model: VaultModel, narrow: Boolean,
    searchAsk: MutableState<Int>, showDevices: MutableState<Boolean>,
    kept: CopyEndpoint?,
    menu: MutableState<Boolean>, wipe: MutableState<Boolean>, confirmStop: MutableState<Boolean>,
) {
            // Selection controls appear only for a usable vault; on a narrow layout outside
            // selection nothing is drawn here, because select moves into the menu.
            if (usable) {
                if (view.selecting) {
                    PillButton("Done", LpIcons.check, { model.endSelect(view) }, Modifier, PillStyle.PRIMARY, small = true)
                } else if (!narrow) {
                    HeaderIconButton(LpIcons.edit, "Select entries") { model.startSelect(view) }
                }
                // The gap follows only the cases that drew a button above, so a narrow row outside
                // selection gets no stray leading space.
                if (view.selecting || !narrow) {
                    Spacer(Modifier.width(8.dp))
                }
            }

            // On wide layouts refresh sits on the icon row, with its own spinner.
            if (!view.selecting && !narrow) {
                // The spinner follows `model.refreshing` directly, so it turns on and off with the
                // model's refresh state.
                HeaderIconButton(
                    LpIcons.refresh, "Refresh this server",
                    busy = model.refreshing,
                ) { model.refreshServers(view) }
                Spacer(Modifier.width(8.dp))
            }

            // The search request is a counter bumped here and noticed by the
            // screen that owns the search.
            if (usable && !view.selecting) {
                // Search is offered only when the vault has items; add is offered even when it is
                // empty.
                if (view.items.isNotEmpty()) {
                    // Incrementing means every tap is a new value (for example 2 to 3), so a
                    // listener keyed on it fires again, where setting a boolean to true twice
                    // would not.
                    HeaderIconButton(LpIcons.search, "Search this vault") { searchAsk.value += 1 }
                    Spacer(Modifier.width(8.dp))
                }
                HeaderIconButton(LpIcons.plus, "Add an item") {
                    // The add button always opens the editor with `Kind.LOGIN` for this
                    // connection.
                    model.go(Screen.EditItem(view.conn.id, null, Kind.LOGIN))
                }
                Spacer(Modifier.width(8.dp))
            }

            // One ... covers the rest of this one vault.
            Box {
                // On narrow layouts refresh lives in this menu, so its spinner shows here.
            HeaderIconButton(
                LpIcons.moreH, "More for this server",
                busy = narrow && model.refreshing,
            ) { menu.value = true }

                // The entries list is built only while the sheet is open.
                if (menu.value) {
                    // Each conditional entry yields null when hidden, and `listOfNotNull` drops
                    // it. For example, a wide, usable, separate vault with no kept copy outside
                    // selection gets five entries: change password, folders, sharing, devices and
                    // delete everything.
                    val entries = listOfNotNull(
                        // Select is an action on this vault's items, so where
                        // the wide layout has the button on the row, compact has
                        // to keep it in here or not have it at all.
                        if (narrow && usable && !view.selecting && view.items.isNotEmpty()) {
                            MenuItem(
                                LpIcons.edit, "Select entries",
                                "Pick several to move or delete",
                            ) { model.startSelect(view) }
                        } else null,

                        if (narrow && !view.selecting) {
                            // On a narrow layout in selection mode, refresh is offered neither
                            // here nor on the row.
                            MenuItem(
                                LpIcons.refresh, "Refresh",
                                "Fetch the latest from the server",
                            ) { model.refreshServers(view) }
                        } else null,

                        MenuItem(
                            LpIcons.key, "Change password",
                            "Change the password of this vault",
                        ) { model.go(Screen.ChangeServer(view.conn.id)) },

                        if (!view.conn.separate) {
                            // Offered only while the connection is not already separate.
                            MenuItem(
                                LpIcons.shield, "Keep it separate",
                                "Give this vault its own password",
                            ) { model.keepSeparate(view) }
                        } else null,

                        if (usable) {
                            // Clears `model.notice` before navigating to the folders screen.
                            MenuItem(
                                LpIcons.folder, "Folders",
                                "Make, rename and delete folders",
                            ) { model.notice = null; model.go(Screen.Folders(view.conn.id)) }
                        } else null,

                        if (usable) {
                            // The subtitle names the vault via `view.name`.
                            MenuItem(
                                LpIcons.users, "Sharing",
                                "Share some passwords with people on ${view.name}",
                            ) { model.go(SharingScreen(view.conn.id)) }
                        } else null,

                        if (usable) {
                            // The label flips with `showDevices`, so the same entry both shows and
                            // hides the devices list.
                            MenuItem(
                                LpIcons.phone,
                                if (showDevices.value) "Hide devices with access" else "Devices with access",
                                "Which devices can open this vault",
                            ) { showDevices.value = !showDevices.value }
                        } else null,

                        if (usable) {
                            // Only raises the `wipe` flag; nothing is deleted by this entry
                            // itself.
                            MenuItem(
                                LpIcons.trash, "Delete everything",
                                "Empty this vault, for example to import another",
                                danger = true,
                            ) { wipe.value = true }
                        } else null,

                        // A copy cannot keep another copy of itself.
                        if (kept != null && view.viaCopy == null) {
                            // Requires a kept copy and a view not itself reached through a copy.
                            // The entry stays listed but is disabled while `view.copyBusy`, and
                            // only raises `confirmStop`.
                            MenuItem(
                                LpIcons.trash,
                                "Stop keeping a backup copy…",
                                "Delete the backup copy on ${model.backupLabel}",
                                danger = true,
                                enabled = !view.copyBusy,   // off while the copy is busy
                            ) { confirmStop.value = true }
                        } else null,
                    )
                    // Dismissing clears `menu`, so the next composition skips this block and the
                    // sheet disappears.
                    OptionsSheet(
                        title = view.name,
                        subtitle = "Your vault",
                        items = entries,
                        onDismiss = { menu.value = false },
                    )
                }
            }
}
