/*
 * Builds the desktop settings card for filling logins by typing, plus the dialog that records a
 * new shortcut. fillStatus turns the current FillReadiness into a headline, an explanation and an
 * ok flag, and FillOnPcCard uses these for its first row's icon, tint and label. The card keeps a
 * remembered recording flag that shows ShortcutDialog. In that dialog each key press goes through
 * shortcutOf, which uses keyName and the three key lists to build a text such as "Ctrl+Alt+V" for
 * Shortcut.parse. Picking closes the dialog only when the settings accept the shortcut.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpDialog
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.MetaChip
import org.zalvotix.admin.ui.PillButton
import org.zalvotix.admin.ui.PillStyle

/** Headline, explanation and whether all is well, for each readiness. */
fun fillStatus(r: FillReadiness): Triple<String, String, Boolean> = when (r) {
    // Only READY carries true, so only it gets the green check and the trailing Ready label in the
    // card.
    FillReadiness.READY -> Triple("Ready", "Press the shortcut in front of a login page.", true)
    FillReadiness.NEEDS_TYPING_PERMISSION -> Triple(
        "Not ready yet",
        "Your desktop has not allowed ElbeRia to type. It asks the first time you use the shortcut, or press Allow typing.",
        false,
    )
    FillReadiness.NO_SHORTCUT -> Triple("Not ready", "Your desktop would not take this shortcut. Choose another one.", false)
    FillReadiness.NO_TYPING -> Triple(
        "Not available",
        "This desktop has no way for ElbeRia to type. You can still copy the password from the list.",
        false,
    )
    // CHECKING counts as not ok, so the card shows the amber alert while readiness is still
    // unknown.
    FillReadiness.CHECKING -> Triple("Checking", "Looking at what this desktop allows.", false)
}

/** The settings card for filling logins on this PC. */
@Composable
fun FillOnPcCard(s: AutoTypeSettings) {
    // True while the shortcut dialog is open. The Shortcut row sets it, and closing the dialog or
    // an accepted pick clears it.
    val recording = remember { mutableStateOf(false) }
    // The Triple is destructured in its declared order: headline, explanation, then the ok flag.
    val (head, line, ok) = fillStatus(s.readiness)

    VCard {
        CardTitle(
            icon = LpIcons.keyboard,
            title = "Fill on this PC",
            subtitle = "Types your login into the page in front of you.",
        )
        Row1(
            icon = if (ok) LpIcons.check else LpIcons.alert,
            tint = if (ok) Lp.green else Lp.amber,
            title = head,
            subtitle = line,
            first = true,
            trailing = {
                if (ok) {
                    Text(
                        text = "Ready",
                        color = Lp.green,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            },
        )

        // The shortcut row, with a button to change it.
        if (s.ownShortcut) {
            // This row only appears when ElbeRia owns the shortcut, and clicking it opens the
            // recording dialog.
            Row1(
                icon = LpIcons.keyboard,
                tint = Lp.cyan,
                title = "Shortcut",
                subtitle = "Press it while a login page is in front",
                first = false,
                onClick = { recording.value = true },
                trailing = {
                    MetaChip(label = s.shortcut, icon = null)
                },
            )
        } else {
            // Without its own shortcut, the card shows the command so the user can bind it in the
            // desktop's settings.
            Note(
                "This desktop does not let ElbeRia choose a shortcut. In its keyboard settings, add one that runs: ${s.command}",
                icon = LpIcons.keyboard,
            )
        }

        // Both the row click and the toggle write the same setting. The row flips the current
        // value and the toggle passes the new one.
        Row1(
            icon = LpIcons.arrowRight,
            tint = Lp.cyan,
            title = "Press Enter after filling",
            subtitle = "Off keeps the final click yours",
            first = false,
            onClick = { s.setPressEnter(!s.pressEnter) },
            trailing = {
                Toggle(checked = s.pressEnter, onChange = { s.setPressEnter(it) })
            },
        )

        // The chosen shortcut is named only when ElbeRia owns it, since otherwise the user
        // bound their own.
        Note(
            "Try it: open a login page in your browser, press ${if (s.ownShortcut) s.shortcut else "your shortcut"}, pick the login and press Enter. ElbeRia types the user name, then the password." +
                (if (s.desktop.isNotEmpty()) " Works on ${s.desktop}." else ""),
            icon = LpIcons.infoCircle,
        )

        // What this desktop needs before it will let us type, where it needs it.
        if (s.readiness == FillReadiness.NEEDS_TYPING_PERMISSION) {
            // The button only shows for NEEDS_TYPING_PERMISSION. Other not-ready states have
            // nothing the user can allow here.
            PillButton(
                label = "Allow typing",
                icon = LpIcons.check,
                onClick = { s.allowTyping() },
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }

    // The dialog is drawn outside VCard, driven only by the recording flag.
    if (recording.value) {
        // onPick returns whether setShortcut took the shortcut. On a refusal, recording stays
        // true, so the dialog stays open and shows its error.
        ShortcutDialog(
            current = s.shortcut,
            onClose = { recording.value = false },
            onPick = { chosen ->
                val took = s.setShortcut(chosen)
                if (took) recording.value = false
                took
            },
        )
    }
}

/** Records a new shortcut from the keys pressed. */
@Composable
private fun ShortcutDialog(
    current: String,
    onClose: () -> Unit,
    onPick: (Shortcut) -> Boolean,
) {
    // Null until a key press yields a shortcut. While it is null, "Use it" is disabled and the
    // chip shows the current shortcut.
    val chosen = remember { mutableStateOf<Shortcut?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val focus = remember { FocusRequester() }

    // The Column must hold focus to receive key events. runCatching keeps a failed focus request
    // from throwing out of the effect.
    LaunchedEffect(Unit) {
        runCatching { focus.requestFocus() }
    }

    LpDialog(
        title = "Change the shortcut",
        onDismiss = onClose,
        buttons = {
            PillButton(
                label = "Use it",
                icon = LpIcons.check,
                onClick = {
                    val s = chosen.value ?: return@PillButton
                    if (!onPick(s)) {
                        // The error stays until the next key press that forms a shortcut clears
                        // it.
                        error.value = "Your desktop would not take $s. Try another."
                    }
                },
                style = PillStyle.POSITIVE,
                enabled = chosen.value != null,
            )
        },
        icon = LpIcons.keyboard,
    ) {
        Column(
            modifier = Modifier
                .focusRequester(focus)
                .focusable()
                .onPreviewKeyEvent { ev ->
                    if (ev.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    // Presses that form no shortcut return false, so the event continues to other
                    // handlers rather than being swallowed.
                    val s = shortcutOf(ev) ?: return@onPreviewKeyEvent false
                    chosen.value = s
                    error.value = null
                    // Returning true consumes the press, so the recorded keys act on nothing else.
                    true
                },
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                "Press the keys you want, for example Ctrl+Alt+V. It needs Ctrl, Alt or Meta with a letter, a number or F1 to F12.",
                color = Lp.ink,
            )
            MetaChip(
                label = chosen.value?.toString() ?: current,
                icon = LpIcons.keyboard,
                tint = if (chosen.value != null) Lp.green else Lp.muted,
            )
            error.value?.let {
                Text(it, color = Lp.red, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/** The shortcut a key press makes, or null when it is not one. */
fun shortcutOf(e: KeyEvent): Shortcut? {
    // Only letters, digits, F1 to F12 and Space have names, so a press of a modifier alone gives
    // null.
    val name = keyName(e.key) ?: return null
    // The order is fixed as Ctrl, Alt, Shift, Meta, then the key, whatever order they were pressed
    // in. For example, Alt and Ctrl held with V give "Ctrl+Alt+V". A bare V gives "V", and
    // Shortcut.parse alone decides whether that is accepted.
    val parts = buildList {
        if (e.isCtrlPressed) add("Ctrl")
        if (e.isAltPressed) add("Alt")
        if (e.isShiftPressed) add("Shift")
        if (e.isMetaPressed) add("Meta")
        add(name)
    }
    return Shortcut.parse(parts.joinToString("+"))
}

private fun keyName(k: Key): String? {
    // The position in LETTERS is the offset from 'A', so Key.C at index 2 gives "C".
    LETTERS.indexOf(k).takeIf { it >= 0 }?.let { return ('A' + it).toString() }
    // A digit's position is its value, so Key.Seven at index 7 gives "7".
    DIGITS.indexOf(k).takeIf { it >= 0 }?.let { return it.toString() }
    // F keys start at index 0, so one is added: Key.F5 at index 4 gives "F5".
    FKEYS.indexOf(k).takeIf { it >= 0 }?.let { return "F${it + 1}" }
    return if (k == Key.Spacebar) "Space" else null
}

/**
 * keyName reads these lists by position, so reordering them changes the names it produces.
 */
private val LETTERS = listOf(
    Key.A, Key.B, Key.C, Key.D, Key.E, Key.F, Key.G, Key.H, Key.I, Key.J, Key.K, Key.L, Key.M,
    Key.N, Key.O, Key.P, Key.Q, Key.R, Key.S, Key.T, Key.U, Key.V, Key.W, Key.X, Key.Y, Key.Z,
)
private val DIGITS = listOf(Key.Zero, Key.One, Key.Two, Key.Three, Key.Four, Key.Five, Key.Six, Key.Seven, Key.Eight, Key.Nine)
private val FKEYS = listOf(Key.F1, Key.F2, Key.F3, Key.F4, Key.F5, Key.F6, Key.F7, Key.F8, Key.F9, Key.F10, Key.F11, Key.F12)
