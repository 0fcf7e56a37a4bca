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
import org.zalvotix.admin.ui.LpDialog
import org.zalvotix.admin.ui.LpIcons

/**
 * Implements the Box content lambda as a class so the content can be passed where a `BoxScope`
 * content block is expected, and all screens and dialogs read from the one `model`.
 */
internal class VaultAppBoxContent(
    private val model: VaultModel
) : @Composable BoxScope.() -> Unit {
    @Composable
    override fun BoxScope.invoke() {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(Unit) { pointerInputBlock(model) }
                .onPreviewKeyEvent(previewKeyEventHandler(model)),
            contentAlignment = Alignment.TopStart,
        ) {
            // Read once into a local so the null check smart-casts. A `model` property could not
            // be smart-cast.
            val controlAsk = model.controlAsk
            if (controlAsk != null) {
                val ask = controlAsk
                // A set `denyText` takes precedence over `offerTen`, so exactly one of the three
                // dialog variants is shown.
                if (ask.denyText != null) {
                    LpDialog(
                        title = ask.title,
                        onDismiss = { model.answerAsk(false) },
                        text = { denyAskText(ask, model) },
                        false,
                        icon = LpIcons.Key,
                        onConfirm = { denyAskAction(ask) },
                    )
                } else if (!ask.offerTen) {
                    LpDialog(
                        title = ask.title,
                        onDismiss = { model.answerAsk(false) },
                        text = { askText(model) },
                        icon = LpIcons.Key,
                        onConfirm = { askAction(ask) },
                    )
                } else {
                    LpDialog(
                        title = ask.title,
                        onDismiss = { model.answerAsk(false) },
                        text = { askTenText(model) },
                        false,
                        icon = LpIcons.Key,
                        onConfirm = { askTenAction(ask) },
                    )
                }
            }
            // Checked separately from `controlAsk`, so both dialogs can be composed at the same
            // time.
            val editionAsk = model.editionAsk
            if (editionAsk != null) {
                val q = editionAsk
                LpDialog(
                    title = "Allow ${q.who.name} to use ElbeRia?",
                    onDismiss = { model.answerEdition(false) },
                    text = { editionText(model) },
                    false,
                    icon = LpIcons.Shield,
                    onConfirm = { editionAction(q) },
                )
            }
            val keyring = model.keyring
            // A pending gate request is only shown once a keyring exists. Until then it stays
            // queued in `gate`.
            if (keyring != null) {
                val pending = model.gate.pending
                if (pending != null) {
                    val q = pending
                    LpDialog(
                        title = model.pendingTitle(q),
                        onDismiss = { model.denyPending() },
                        text = { pendingText(model) },
                        icon = LpIcons.Key,
                        onConfirm = { pendingAction(model, q) },
                    )
                }
            }
            AutofillAsk(model)
            ShareFolderDialogs(model)
            // A Unit key launches the effect once when this content enters composition. It is
            // cancelled only when the content leaves composition.
            var startupEffectKey = Unit
            LaunchedEffect(startupEffectKey) { startupEffect(model) }
            var refreshEffectKey = Unit
            LaunchedEffect(refreshEffectKey) { refreshEffect(model) }
            // The effect restarts whenever window focus or the screen changes. It gets the focus
            // value read at launch, for example false after the window loses focus.
            var frontEffectKey1 = LocalWindowInfo.current.isWindowFocused
            var frontEffectKey2 = model.screen
            LaunchedEffect(frontEffectKey2, frontEffectKey1) { frontEffect(model, frontEffectKey1) }
            var syncEffectKey = Unit
            LaunchedEffect(syncEffectKey) { syncEffect(model) }
            var pollEffectKey = Unit
            LaunchedEffect(pollEffectKey) { pollEffect(model) }
            var cleanupEffectKey = Unit
            LaunchedEffect(cleanupEffectKey) { cleanupEffect(model) }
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
                    ?.let { ChangeServerScreen(model, it) }
                is Screen.JoinAccount -> JoinAccountScreen(model, scr.id)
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
}
