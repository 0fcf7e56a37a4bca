/*
 * Holds a prompt's title, body text and button label.
 */
package org.zalvotix.vault.ui

class Nudge(val title: String, val body: String, val button: String)
