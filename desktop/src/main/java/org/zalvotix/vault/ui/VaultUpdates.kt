/*
 * Shows app update state from one shared UpdateWatcher, which the object below holds and which may
 * be unset, in which case both composables draw nothing. The strip starts the watcher and asks it
 * to look again whenever the window regains focus, with a full-width banner while an offer waits.
 * The settings card refreshes the offer when it appears. It then shows either download progress
 * and an install button for the newest version, or the last check time with a manual check run on
 * the IO dispatcher.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalWindowInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.admin.ui.StatusCard
import org.zalvotix.admin.ui.Tone
import org.zalvotix.admin.ui.UpdateBanner
import org.zalvotix.admin.update.UpdateWatcher

/** Holds the app's update watcher, or null while none is set. */
object VaultUpdates { @Volatile var watcher: UpdateWatcher? = null }

/**
 * Starts the update watcher and shows its banner full width while an offer
 * is waiting.
 */
@Composable
internal fun VaultUpdateStrip() {
    val watcher = VaultUpdates.watcher ?: return
    val scope = rememberCoroutineScope()
    // Keyed on the watcher, so start runs when the strip enters composition or a different watcher
    // is set, not on every recomposition; the scope passed in is cancelled when the strip leaves
    // composition.
    LaunchedEffect(watcher) { watcher.start(scope) }
    // Look again whenever the window regains focus.
    val focused = LocalWindowInfo.current.isWindowFocused
    // Reruns on every focus change, but only gaining focus calls resumed; losing it does nothing.
    LaunchedEffect(focused) { if (focused) watcher.resumed(scope) }
    if (watcher.offer != null) {
        Box(Modifier.fillMaxWidth()) { UpdateBanner(watcher) }
    }
}

/**
 * Settings card showing whether the app is current, with a button to check
 * for updates or to install the newest one.
 */
@Composable
internal fun UpdateSettingsCard() {
    val watcher = VaultUpdates.watcher ?: return
    val scope = rememberCoroutineScope()
    var checking by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }
    var checks by remember { mutableStateOf(0) }
    LaunchedEffect(watcher) { watcher.refreshOffer() }
    // Read so the card recomposes after each check and when the offer changes.
    checks
    watcher.offer
    val offer = watcher.newest
    if (offer != null) {
        // Progress is scaled by 100 and truncated, so 0.427 gives 42; at 0 or 100 while working,
        // the line falls through to the installed version.
        val percent = (watcher.progress * 100).toInt()
        val line = when {
            watcher.working && percent in 1..99 -> "Downloading $percent%"
            !watcher.working && watcher.ready -> "Downloaded and ready to install"
            else -> "You have ${watcher.spec.installed}"
        }
        StatusCard(
            Tone.WARN,
            "Version ${offer.version} is ready",
            line,
            LpIcons.download,
        ) {
            watcher.error?.let { Warn(it, compact = true) }
            // The label reads Install once the download is ready, Update before that, and the
            // button shows as busy while the watcher is working.
            ButtonRow(
                listOf(
                    Btn(if (watcher.ready) "Install" else "Update", LpIcons.download, PillStyle.POSITIVE,
                        onClick = {
                            watcher.update(scope, offer)
                        }).busy(watcher.working, "Updating…"),
                )
            )
        }
    } else {
        // A lastCheck of zero or less is read as never checked, giving the plain tone and the
        // not-checked line.
        val last = watcher.lastCheck
        StatusCard(
            if (last > 0) Tone.GOOD else Tone.PLAIN,
            if (last > 0) "You have the newest version" else "App updates",
            if (last > 0) "Checked ${ago(System.currentTimeMillis(), last)}"
            else "Not checked yet",
            LpIcons.update,
        ) {
            if (failed) Warn("No answer from updates.example. Try again later.", compact = true)
            ButtonRow(
                listOf(
                    Btn("Check for updates", LpIcons.refresh, PillStyle.PRIMARY,
                        onClick = {
                            checking = true
                            failed = false
                            scope.launch {
                                // Any failure of the check counts as no answer.
                                val answered = withContext(Dispatchers.IO) {
                                    // Catching Throwable means even an error, not only a false
                                    // answer, is shown as no answer.
                                    try { watcher.checkNow(true) } catch (_: Throwable) { false }
                                }
                                failed = !answered
                                checking = false
                                // Bumping the counter forces the card to recompose after a check,
                                // even when the check changed nothing else that this card reads.
                                checks++
                            }
                        }).busy(checking, "Checking…"),
                )
            )
        }
    }
}
