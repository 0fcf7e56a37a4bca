/*
 * Shows SelectBar, turning its delete and move callbacks into setting the shared askDelete and
 * moveSel flags to true for the caller to act on.
 */
package org.zalvotix.vault.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class ServerSelectBar(
    private val m: VaultModel,
    private val v: ServerView,
    private val askDelete: MutableState<Boolean>,
    private val moveSel: MutableState<Boolean>,
) {
    @Composable
    fun Content() {
        SelectBar(m, v, { askDelete.value = true }, { moveSel.value = true })
    }
}
