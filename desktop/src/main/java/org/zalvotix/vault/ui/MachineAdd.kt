package org.zalvotix.vault.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.zalvotix.admin.vpn.WhereWay
import org.zalvotix.vault.core.MachinePublic

// What the add-machine form collects. The name and the folder are the
// only fields that must be filled before the form is ready.
class MachineAdd(val serverId: String) {
    var name by mutableStateOf("")
    var folderId by mutableStateOf("")
    var mode by mutableStateOf("ask")
    var step by mutableStateOf(AddStep.FORM)
    var way by mutableStateOf(0)
    var ways by mutableStateOf<List<WhereWay>>(emptyList())
    var command by mutableStateOf("")
    var message by mutableStateOf<String?>(null)

    // The machine row found for this form, and its public details.
    var found by mutableStateOf<MachineRow?>(null)
    /**
     * Plain fields rather than state, so changing them doesn't redraw the screen.
     */
    internal var foundPublic: MachinePublic? = null
    internal var known: Set<String> = emptySet()
    internal var code: String = ""

    /**
     * The name is trimmed, so a name of only spaces keeps the form not ready; the folder id is
     * checked as it stands.
     */
    val ready get() = name.trim().isNotEmpty() && folderId.isNotEmpty()
}
