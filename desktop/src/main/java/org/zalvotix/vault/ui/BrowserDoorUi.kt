package org.zalvotix.vault.ui

import androidx.compose.runtime.Composable
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons

/** The words for why the door is shut. `null` when all is well. */
fun doorWords(p: DoorProblem): Pair<String, String>? = when (p) {
    DoorProblem.NONE -> null
    DoorProblem.BROKEN_PACKAGE -> "The browser helper is missing from this install" to
        "ElbeRia needs installing again. Get it from apps.example/download."
    DoorProblem.TURN_ON -> "Turn the helper on in your browser" to
        "ElbeRia has not heard from it yet. Switch it on in your browser's extensions page."
}

/** The longer explanation shown in the card's title. */
fun doorInfo(p: DoorProblem): String = if (p == DoorProblem.BROKEN_PACKAGE)
    "The program that joins ElbeRia to your browser, or the helper's files, are not where ElbeRia was installed. Installing ElbeRia again puts them back. Your passwords are not touched."
else
    "Open your browser's extensions page, find ElbeRia and switch it on. If the browser does not list it, turn on Developer mode there, choose Load unpacked and pick the folder /opt/elberia/browser/extension."

/**
 * The card that says why the browser cannot be filled in.
 * Hides itself when there is nothing to say.
 */
@Composable
fun BrowserDoorCard(s: BrowserDoorSettings) {
    // doorWords is null only for NONE, so the card then draws nothing and returns before doorInfo
    // is called. doorInfo gives the extensions-page text for every problem except BROKEN_PACKAGE,
    // so it must not be reached with NONE.
    val (title, line) = doorWords(s.problem) ?: return
    VCard {
        // doorInfo supplies the longer explanation for the title's second line.
        CardTitle(LpIcons.globe, "Fill in your browser", doorInfo(s.problem))
        Row1(
            icon = LpIcons.alert,
            tint = Lp.amber,
            title = title,
            subtitle = line,
        )
    }
}
