/*
 * Renders the login picker: the typed query and the window title go to PickerOrder.rows, which
 * returns the ranked rows, and at most six of them are drawn with one highlighted by index. A
 * preview key handler on the outer column moves that index and acts on it. Enter or a click on a
 * row calls onType with the login id, the Copy button calls onCopy, and Escape calls onClose.
 * fillPicker passes a DesktopAutoType's type, copyPassword and closePicker methods in as these
 * three callbacks.
 */
package org.elberia.desktop

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.ui.IconBadge
import org.zalvotix.admin.ui.LibreAdminTheme
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpField
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.MetaChip
import org.zalvotix.admin.ui.NebulaBackground
import org.zalvotix.admin.ui.PillButton
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.vault.ui.Note
import org.zalvotix.vault.ui.PickerOrder
import org.zalvotix.vault.ui.Row1
import org.zalvotix.vault.ui.WindowTitles
import org.zalvotix.vault.ui.plural

/**
 * The content of the login picker window: a search field and a ranked list
 * of logins for the current window title.
 *
 * Rows that fit the window are marked green and a "Best match first" chip
 * appears when any row fits. Arrow keys move the highlight, Enter types the
 * highlighted login and Escape closes the picker.
 */
@Composable
fun FillPickerContent(
    data: PickerData,
    onType: (loginId: String) -> Unit,
    onCopy: (loginId: String) -> Unit,
    onClose: () -> Unit,
) {
    var query by remember { mutableStateOf("") }
    // Index into rows of the highlighted entry. The key handler keeps it between 0 and five, so it
    // always points at a drawn row.
    var selected by remember { mutableStateOf(0) }
    // The ranking is recomputed only when the picker data or the query changes, and the new list's
    // identity is what restarts the reset effect below.
    val rows = remember(data, query) { PickerOrder.rows(data.logins, data.windowTitle, query) }
    // Reset the selection to the first row whenever the results change.
    LaunchedEffect(rows) { selected = 0 }
    // The same requester is attached to the search field further down, which is how the launch
    // effect can focus that field.
    val focus = remember { FocusRequester() }
    // Focus the search field so the keyboard works at once; failures are ignored.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    // A blank result selects the "No window found" subtitle in the header.
    val page = WindowTitles.page(data.windowTitle)
    // This one flag decides both the chip's label and its green or muted tint.
    val anyFit = rows.any { it.fits }

    LibreAdminTheme {
    NebulaBackground {
        Column(
            modifier = Modifier.fillMaxSize().padding(16.dp)
                .onPreviewKeyEvent { ev ->
                    if (ev.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    // Because this is a preview handler on the parent, these keys are seen before
                    // the focused search field. Returning true consumes them, and returning false
                    // lets every other key reach the field as typed text.
                    when (ev.key) {
                        Key.Escape -> { onClose(); true }
                        // With 10 rows the cap is min(10, 6) - 1 = 5. With 3 rows it is 2, so the
                        // highlight stops on the last row.
                        Key.DirectionDown -> {
                            // Only the first six rows are shown, so the highlight stays among them.
                            if (rows.isNotEmpty()) selected = (selected + 1).coerceAtMost(minOf(rows.size, 6) - 1)
                            true
                        }
                        // Clamping at 0 keeps the index valid, including when rows is empty.
                        Key.DirectionUp -> { selected = (selected - 1).coerceAtLeast(0); true }
                        Key.Enter, Key.NumPadEnter -> {
                            // getOrNull makes Enter do nothing on an empty list, but the key is
                            // still consumed.
                            rows.getOrNull(selected)?.let { onType(it.login.id) }; true
                        }
                        else -> false
                    }
                },
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Header: the cyan keyboard badge, the title and the target window;
            // a chip on the right summarises the results.
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconBadge(LpIcons.keyboard, Lp.cyan, 40.dp)
                // The weight makes this column take the width left over after the badge and chip,
                // and a long window title is cut to one line.
                Column(Modifier.weight(1f)) {
                    Text("Fill a login", style = MaterialTheme.typography.titleMedium, color = Lp.strong)
                    Text(
                        if (page.isBlank()) "No window found. Search for the login."
                        else "For: $page",
                        style = MaterialTheme.typography.bodySmall, color = Lp.faint,
                        maxLines = 1,
                    )
                }
                // No chip appears when nothing matched, because the empty-state note below covers
                // that case.
                if (rows.isNotEmpty()) {
                    MetaChip(
                        label = if (anyFit) "Best match first" else plural(rows.size, "login"),
                        icon = LpIcons.check,
                        tint = if (anyFit) Lp.green else Lp.muted,
                    )
                }
            }

            // Search field; typing narrows the results.
            LpField(
                "", query, { query = it },
                placeholder = "Search your logins",
                modifier = Modifier.focusRequester(focus),
                icon = LpIcons.search,
            )

            // The weight gives the result list all the vertical space left between the search
            // field and the hint line.
            Column(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(0.dp)) {
                if (rows.isEmpty()) {
                    // An empty vault and a query with no match get different messages. The query
                    // is trimmed before it is quoted back.
                    Note(
                        if (data.logins.isEmpty()) "There are no logins yet. Add one in ElbeRia first."
                        else "Nothing matches “${query.trim()}”. Try another word.",
                        LpIcons.search,
                    )
                }
                // Show at most six rows; the rest are counted below.
                rows.take(6).forEachIndexed { i, r ->
                    Box(
                        if (i == selected) Modifier.border(1.5.dp, Lp.cyan, RoundedCornerShape(14.dp))
                        else Modifier
                    ) {
                        // Fitting rows are green and all others cyan, which matches the chip's
                        // green when anyAnyFit is true.
                        val tintColor = if (r.fits) Lp.green else Lp.cyan
                        Row1(
                            icon = LpIcons.key,
                            tint = tintColor,
                            title = r.login.name,
                            subtitle = listOf(r.login.username, r.login.siteLine)
                                .filter { it.isNotBlank() }.joinToString("  ·  ")
                                .ifBlank { "No user name" },
                            first = i == 0,
                            onClick = { onType(r.login.id) },
                        ) {
                            // Copying does not type anything and does not close the picker; it
                            // only passes the row's login id to onCopy.
                            PillButton(
                                "Copy password", LpIcons.copy, { onCopy(r.login.id) },
                                style = PillStyle.OUTLINED, small = true,
                            )
                        }
                    }
                }
                // With 9 rows, six are shown and this reads "3 more".
                if (rows.size > 6) {
                    Text(
                        "${rows.size - 6} more. Type to narrow them down.",
                        style = MaterialTheme.typography.bodySmall, color = Lp.faint,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                }
            }

            // This hint describes the Enter and Escape handling in the key handler above.
            Text(
                "Enter types the highlighted login. Esc closes.",
                style = MaterialTheme.typography.bodySmall, color = Lp.faint,
            )
        }
    }
    }
}

/** The picker window's content for [autoType]'s open pick. */
@Composable
fun fillPicker(autoType: DesktopAutoType, picker: PickerData) =
    FillPickerContent(picker, autoType::type, autoType::copyPassword, autoType::closePicker)
