package org.zalvotix.vault.ui

/**
 * One line in the picker's list.
 *
 * [fits] marks a login that matches the window title.
 */
class PickerRow(val login: FillCandidate, val fits: Boolean)
