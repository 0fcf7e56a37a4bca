/*
 * Shows autofill in two places, and only when the platform has it. Settings gets rows for the
 * switch and for each installed browser. A prompt dialog follows the model's step from ASK through
 * BROWSER to ALL_SET. Browser lists and states are read on the IO dispatcher through produceState,
 * so the first draw shows an empty list or no state. The buttons either move the step on through
 * the model or ask the platform switch to open its settings.
 */
package org.zalvotix.vault.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpDialog
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillButton
import org.zalvotix.admin.ui.PillStyle

/** The Settings rows for autofill, where the platform has it: the switch, then each browser's. */
@Composable
fun AutofillRow(m: VaultModel) {
    // Returns before drawing anything when there is no autofill or it isn't supported, so the
    // switch row and the browser rows vanish together.
    val sw = m.platform.autofill?.takeIf { it.supported } ?: return
    // Keyed on sw, so a new switch reloads the list. The list stays empty while the IO read runs.
    val browsers by produceState(emptyList<AutofillPrompt.Installed>(), sw) {
        value = withContext(Dispatchers.IO) { AutofillRowInstalled(sw)() }
    }
    Row1(LpIcons.sparkle, if (sw.isOn) Lp.green else Lp.cyan, "Autofill",
        if (sw.isOn) "On. ElbeRia fills logins in other apps" else "Off. Turn it on to fill logins in other apps",
        false, onClick = { sw.open() })
    browsers.forEach { b ->
        Row1(LpIcons.globe, if (b.state == AutofillPrompt.ThirdParty.ON) Lp.green else Lp.amber,
            "Autofill in ${b.name}", AutofillPrompt.stateWords(b.state), false, onClick = { sw.openBrowser() })
    }
}

/** The one-time autofill prompt, step by step as the model moves it on. */
@Composable
fun AutofillAsk(m: VaultModel) {
    // Unlike AutofillRow, this checks only that autofill exists, not that it is supported.
    val sw = m.platform.autofill ?: return
    when (m.autofillStep) {
        AutofillStep.NONE -> Unit
        AutofillStep.ASK -> LpDialog("Fill logins with ElbeRia?", { m.autofillNotNow() }, {
            PillButton("Not now", LpIcons.x, { m.autofillNotNow() })
            PillButton("I turned it on", LpIcons.check, { m.autofillIsNowOn() })
            PillButton("Turn it on", LpIcons.sparkle, { sw.open() }, style = PillStyle.POSITIVE)
        }, icon = LpIcons.sparkle) {
            Text("Choose ElbeRia as the autofill service, and your logins fill in other apps.", color = Lp.ink)
        }
        AutofillStep.BROWSER -> {
            // Keyed on m and null until the read ends, so the state line below stays hidden until
            // then.
            val state by produceState<AutofillPrompt.ThirdParty?>(null, m) {
                value = withContext(Dispatchers.IO) { AutofillAskBrowserState(m)() }
            }
            val name = sw.browserName ?: "your browser"
            LpDialog("Fill logins in $name too", { m.autofillBrowserLater() }, {
                PillButton("Later", LpIcons.clock, { m.autofillBrowserLater() })
                // Whether "Not set up" is offered depends on the browser state, which is still
                // null before the read finishes.
                if (AutofillPrompt.needsDoneButton(state)) PillButton("Not set up", LpIcons.x, { m.autofillBrowserDone() })
                PillButton("Open $name", LpIcons.globe, { sw.openBrowser() })
                PillButton("It's on", LpIcons.check, { m.autofillBrowserIsOn() }, style = PillStyle.POSITIVE)
            }, icon = LpIcons.globe) {
                Text(AutofillPrompt.browserLine(name), color = Lp.ink)
                state?.let { Text(AutofillPrompt.stateWords(it), color = Lp.muted) }
            }
        }
        AutofillStep.ALL_SET -> LpDialog("All set", { m.autofillAllSetClose() }, {
            PillButton("Close", LpIcons.check, { m.autofillAllSetClose() }, style = PillStyle.POSITIVE)
        }, icon = LpIcons.check) {
            Text("ElbeRia fills your logins in other apps and in your browser.", color = Lp.ink)
        }
    }
}
