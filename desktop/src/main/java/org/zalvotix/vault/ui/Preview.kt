/*
 * Mutable flags held in one process-wide singleton, shared by every reader.
 */
package org.zalvotix.vault.ui

/** Picker states that a preview can switch on. */
object Preview {
  var strongPicked = false
  var viewing = false
  var makerOpen = false
  var devices = false
  var query = ""
  var detailsOpen = false
}
