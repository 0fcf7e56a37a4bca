/*
 * Opens awaitPointerEventScope on a PointerInputScope and runs TouchPointerEvents' never-ending
 * loop inside it.
 */
package org.zalvotix.vault.ui

import androidx.compose.ui.input.pointer.PointerInputScope

class TouchPointerInput(private val model: VaultModel) {
  suspend fun PointerInputScope.touchInput() { awaitPointerEventScope { with(TouchPointerEvents(model)) { touchEvents() } } }
}
