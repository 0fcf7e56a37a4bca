package org.elberia.desktop

import org.zalvotix.vault.ui.FillCandidate

/** The picker's payload: the window title it was invoked for + candidate logins. */
class PickerData(val windowTitle: String, val logins: List<FillCandidate>)
