/*
 * Wraps an ApplicationScope as a plain function that exits the Compose application when invoked.
 */
package org.elberia.desktop

import androidx.compose.ui.window.ApplicationScope

internal class ExitApplicationFunction(private val receiver: ApplicationScope) : () -> Unit {
  override fun invoke() {
    receiver.exitApplication()
  }
}
