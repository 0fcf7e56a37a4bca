/*
 * Builds the vault window's root content: a full-size Box that passes pointer and key input to
 * handlers built from the model, shows permission dialogs over the current screen, starts
 * background loops and draws one screen chosen from `model.screen`. All reads and answers go
 * through the single `VaultModel`. Each dialog is composed only while its model field is non-null,
 * and its buttons report the answer back to the model. The `LaunchedEffect` loops keyed on `Unit`
 * start once when this content enters composition and are cancelled when it leaves. The effect
 * keyed on screen and focus restarts whenever either one changes.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.material3.Text
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpDialog
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillButton
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.admin.vpn.EditionAccess
import org.zalvotix.vault.core.Access

/**
 * The Box content lambda, so the content can be passed where a `BoxScope` content block is
 * expected, and all screens and dialogs read from the one `model`.
 */
internal fun VaultAppBoxContent(
    model: VaultModel
): @Composable BoxScope.() -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(Unit) { with(TouchPointerInput(model)) { touchInput() } }
                .onPreviewKeyEvent(TouchOnKey(model)),
            contentAlignment = Alignment.TopStart,
        ) {
            // The ask is read once into a local so the null check holds for the whole branch.
            // denyText is checked before offerTen, so an ask that has both shows only the
            // two-button Allow/deny form. With denyText null and offerTen true, the ten-minute
            // form with three buttons is shown.
            val ask = model.controlAsk
            if (ask != null) {
                if (ask.denyText != null) {
                    LpDialog(
                        title = ask.title,
                        onDismiss = { model.answerAsk(false) },
                        buttons = { denyAskAction(ask, model) },
                        false,
                        icon = LpIcons.key,
                        body = { denyAskText(ask, model) },
                    )
                } else if (!ask.offerTen) {
                    // Plain Yes/No form, used when there is no custom deny label and no ten-minute
                    // choice.
                    LpDialog(
                        title = ask.title,
                        onDismiss = { model.answerAsk(false) },
                        buttons = { askAction(ask, model) },
                        icon = LpIcons.key,
                        body = { askText(model) },
                    )
                } else {
                    LpDialog(
                        title = ask.title,
                        onDismiss = { model.answerAsk(false) },
                        buttons = { askTenAction(ask, model) },
                        false,
                        icon = LpIcons.key,
                        body = { askTenText(model) },
                    )
                }
            }
            // The edition question does not depend on controlAsk, so both dialogs can be composed
            // in the same pass.
            val q = model.editionAsk
            if (q != null) {
                LpDialog(
                    title = "Allow ${q.who.name} to use ElbeRia?",
                    onDismiss = { model.answerEdition(false) },
                    buttons = { editionAction(q, model) },
                    false,
                    icon = LpIcons.shield,
                    body = { editionText(model) },
                )
            }
            // Pending gate items get a dialog only while a keyring exists. With a null keyring,
            // `gate.pending` is not read here and no dialog is shown.
            val keyring = model.keyring
            if (keyring != null) {
                // This `q` shadows the edition question of the same name above.
                val q = model.gate.pending
                if (q != null) {
                    LpDialog(
                        title = model.pendingTitle(q),
                        onDismiss = { model.denyPending() },
                        buttons = { pendingAction(model, q) },
                        icon = LpIcons.key,
                        body = { pendingText(model) },
                    )
                }
            }
            AutofillAsk(model)
            ShareFolderDialogs(model)
            // startupEffect does not suspend, so this effect finishes right after one call.
            LaunchedEffect(Unit) { startupEffect(model) }
            LaunchedEffect(Unit) { refreshEffect(model) }
            // Reading focus here makes a focus change recompose this content, which restarts
            // frontEffect with the new value.
            val focused = LocalWindowInfo.current.isWindowFocused
            // Keyed on the screen as well, so `onResume` and `checkAutofillAsk` run again after
            // each navigation while the window is focused, not only when focus returns.
            LaunchedEffect(model.screen, focused) { frontEffect(model, focused) }
            LaunchedEffect(Unit) { syncEffect(model) }
            LaunchedEffect(Unit) { pollEffect(model) }
            LaunchedEffect(Unit) { cleanupEffect(model) }
            // Screens tied to a server fall back to Home when the server view is gone
            when (val scr = model.screen) {
                Screen.Locked -> LockedScreen(model)
                is Screen.AddServer -> AddServerScreen(model, scr.first)
                Screen.Home -> HomeScreen(model)
                is Screen.Server -> model.serverView(scr.id)?.let { ServerScreen(model, it) }
                    ?: model.go(Screen.Home)
                is Screen.Folders -> model.serverView(scr.id)?.let { FoldersScreen(model, it) }
                    ?: model.go(Screen.Home)
                is Screen.AddMachine -> model.serverView(scr.id)
                    ?.let { AddMachineScreen(model, it) } ?: model.go(Screen.Home)
                is SharingScreen -> model.serverView(scr.id)?.let { SharingPage(model, it) }
                    ?: model.go(Screen.Home)
                is ShareScreen -> model.serverView(scr.id)?.let { SharePage(model, it, scr.shareId) }
                    ?: model.go(Screen.Home)
                is Screen.Item -> model.serverView(scr.id)
                    ?.let { ItemScreen(model, it, scr.itemId) } ?: model.go(Screen.Home)
                is Screen.EditItem -> model.serverView(scr.id)
                    ?.let { EditItemScreen(model, it, scr.itemId, scr.kind) }
                    ?: model.go(Screen.Home)
                is Screen.ChangeServer -> model.serverView(scr.id)
                    ?.let { ChangeServerScreen(model, it) } ?: model.go(Screen.Home)
                is Screen.JoinAccount -> JoinAccountScreen(model, scr.id)
                // Screens from here down are not tied to a server id, so they take only the model
                // and have no Home fallback.
                Screen.ChangeAll -> ChangeAllScreen(model)
                Screen.ChangeMain -> ChangeMainScreen(model)
                Screen.Copies -> BackupFilesScreen(model)
                Screen.OpenFile -> OpenFileScreen(model)
                Screen.RecoveryKey -> RecoveryKeyScreen(model)
                Screen.OtherDevices -> OtherDevicesScreen(model)
                Screen.BackupServer -> BackupServerScreen(model)
                Screen.AutoLock -> AutoLockScreen(model)
                Screen.Pin -> PinScreen(model)
                Screen.AllowedApps -> AllowedAppsScreen(model)
                Screen.NeverSites -> NeverSitesScreen(model)
                Screen.Settings -> SettingsScreen(model)
                Screen.SetUpKeyring -> SetUpKeyringScreen(model)
            }
        }
    }

/**
 * Shows the body of the ask it is given. The model parameter is not used.
 */
@Composable
private fun denyAskText(ask: VaultModel.ControlAsk, model: VaultModel) = Text(ask.body, color = Lp.ink)

@Composable
private fun denyAskAction(ask: VaultModel.ControlAsk, model: VaultModel) {
    // The label comes from ask.denyText. The fallback text applies only when that field is null.
    PillButton(ask.denyText ?: "Don't allow", LpIcons.x, { model.answerAsk(false) })
    PillButton("Allow", LpIcons.check, { model.answerAsk(true) }, style = PillStyle.POSITIVE)
}

/**
 * Reads `model.controlAsk` again rather than taking the ask, so it renders nothing if the ask has
 * already been cleared.
 */
@Composable
private fun askText(model: VaultModel) = model.controlAsk?.let { Text(it.body, color = Lp.ink) }

@Composable
private fun askAction(ask: VaultModel.ControlAsk, model: VaultModel) {
    PillButton("No", LpIcons.x, { model.answerAsk(false) })
    PillButton("Yes", LpIcons.check, { model.answerAsk(true) }, style = PillStyle.POSITIVE)
}

@Composable
private fun askTenText(model: VaultModel) = model.controlAsk?.let {
    Text(it.body, color = Lp.ink)
    // Shown in muted color under the ask body, only in the ten-minute form.
    Text("For 10 minutes, it doesn't ask again in that time.", color = Lp.muted)
}

@Composable
private fun askTenAction(ask: VaultModel.ControlAsk, model: VaultModel) {
    PillButton("No", LpIcons.x, { model.answerAsk(false) })
    PillButton("Once", LpIcons.check, { model.answerAsk(true) })
    // Differs from "Once" only by passing `tenMinutes = true`.
    PillButton("For 10 minutes", LpIcons.clock, { model.answerAsk(true, tenMinutes = true) }, style = PillStyle.POSITIVE)
}

@Composable
private fun editionText(model: VaultModel) = model.editionAsk?.let { q ->
    Text("${q.who.name} asks to use your servers' passwords and keys, the same as the ZalvoTix app.", color = Lp.ink)
    // The fingerprint is shortened with `EditionAccess.shortFingerprint` for display.
    Text("Signature ${EditionAccess.shortFingerprint(q.who.fingerprint)}", color = Lp.muted)
}

@Composable
private fun editionAction(q: VaultModel.EditionQuestion, model: VaultModel) {
    PillButton("Don't allow", LpIcons.x, { model.answerEdition(false) })
    PillButton("Allow", LpIcons.check, { model.answerEdition(true) }, style = PillStyle.POSITIVE)
}

/**
 * Reads `gate.pending` again instead of the item the dialog was opened for.
 */
@Composable
private fun pendingText(model: VaultModel) = model.gate.pending?.let { Text(model.pendingBody(it), color = Lp.ink) }

@Composable
private fun pendingAction(model: VaultModel, q: GateItem) {
    // Deny and dismiss both call `denyPending`, so closing the dialog counts as a refusal.
    PillButton("Don't allow", LpIcons.x, { model.denyPending() })
    PillButton("Allow", LpIcons.check, { model.allowPending() }, style = PillStyle.POSITIVE)
}

/** While the window is there, a question can be asked in it rather than parked. */
private fun startupEffect(model: VaultModel) {
    // screenOn is set before the autofill check, so that check already sees the window as present.
    model.screenOn = true
    model.checkAutofillAsk()
}

/** Pulls open vaults while they are shown, and tries unreachable servers and waiting password changes again each minute. */
private suspend fun refreshEffect(model: VaultModel) {
    // Counts 15-second ticks. Every fourth tick is 60 seconds: n = 4 at 60 s, n = 8 at 120 s.
    var n = 0
    while (true) {
        delay(15_000)
        model.freshTick()
        // `++n` is the left operand of `&&`, so it runs on every tick. The retry happens only when
        // the count is a multiple of four and at least one server is offline or Unreachable.
        if (++n % 4 == 0 && model.servers.any { it.offline || it.access is Access.Unreachable }) model.retryUnreachable()
        // Uses the count already increased on the line above, so this runs on the same minute
        // ticks as the retry check.
        if (n % 4 == 0) model.resumeWaiting()
    }
}

/** Coming to the front locks when the time is up, else brings things up to date. */
private fun frontEffect(model: VaultModel, focused: Boolean) {
    // Losing focus does nothing. The work runs only when the restarted effect sees focus gained.
    if (!focused) return
    model.onResume()
    model.checkAutofillAsk()
}

/** Asks the ZalvoTix app for the servers every half minute, whichever page is shown. */
private suspend fun syncEffect(model: VaultModel) {
    while (true) {
        // The first refresh comes 30 seconds after start, not immediately.
        delay(30_000)
        model.refreshLinks()
    }
}

/** Locks after the time of no use, and starts the weekly copy when it is due. */
private suspend fun pollEffect(model: VaultModel) {
    while (true) {
        // Checks every 5 seconds, so an auto-lock can fire up to about 5 seconds after the time
        // runs out.
        delay(5_000)
        model.checkAutoLock()
        model.weeklyTick()
    }
}

/** Once the window's content is gone, questions are parked for later. */
private suspend fun cleanupEffect(model: VaultModel) {
    // awaitCancellation suspends until the effect is cancelled. The finally block then clears
    // screenOn when the content leaves composition.
    try { awaitCancellation() } finally { model.screenOn = false }
}
