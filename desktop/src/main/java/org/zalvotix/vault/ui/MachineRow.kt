/*
 * Holds one machine's details as read-only values, with whether it is allowed worked out from its
 * mode.
 */
package org.zalvotix.vault.ui

// A machine the vault knows.
class MachineRow(
    val id: String,
    val name: String,
    val mode: String,
    val fingerprint: String,
    val lastSeen: Long,
    val folderId: String,
    val folderName: String?,
    val pinned: Boolean,
    val items: Int,
) {
    /**
     * True only for the exact string "allow", so "ask", "Allow" or any other mode gives false.
     */
    val allows: Boolean get() = mode == "allow"
}
