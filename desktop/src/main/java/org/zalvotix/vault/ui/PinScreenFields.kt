/*
 * Collects a new PIN typed twice and passes both entries to VaultModel.turnOnPin. Both strings
 * live in caller-owned MutableState, so the typed text persists across recomposition. Failures
 * come back only through m.pinError, which is shown as a warning above the button.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.LpField
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillStyle

/** Fields to type a new PIN twice and turn the PIN on. Both fields are cleared
 *  once the PIN was accepted. */
class PinScreenFields(
    private val m: VaultModel,
    private val a: MutableState<String>,
    private val b: MutableState<String>,
) {
    @Composable
    fun ColumnScope.Content() {
        LpField("", a.value, { a.value = it }, icon = LpIcons.key, placeholder = "PIN",
            singleLine = true)
        LpField("", b.value, { b.value = it }, icon = LpIcons.key, placeholder = "PIN again",
            singleLine = true)
        m.pinError?.let { Warn(it) }
        // Only emptiness enables the button; whether the two entries match is left to turnOnPin.
        val ok = a.value.isNotEmpty() && b.value.isNotEmpty()
        ButtonRow(listOf(spin(Btn("Turn on", LpIcons.check, PillStyle.POSITIVE, ok,
            { m.turnOnPin(a.value, b.value)
              // pinError is read right after turnOnPin returns, so any error keeps both entries in
              // place for correction.
              if (m.pinError == null) { a.value = ""; b.value = "" } }),
            m, "Turning on\u2026")))
    }
}
