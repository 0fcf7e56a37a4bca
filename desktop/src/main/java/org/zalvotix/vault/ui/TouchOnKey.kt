package org.zalvotix.vault.ui

import androidx.compose.ui.input.key.KeyEvent

/**
 * Resets the shared inactivity deadline on any key event, then returns false so the event stays
 * unconsumed and focused elements still handle it.
 */
class TouchOnKey(private val model: VaultModel) : (KeyEvent) -> Boolean {
  /**
   * Every event counts as activity, including key up. Nothing is filtered by key or type.
   */
  override fun invoke(event: KeyEvent): Boolean { model.touch(); return false }
}
