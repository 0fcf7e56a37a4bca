package org.zalvotix.vault.ui

/** Where the CLI stored an item, whether it is still waiting, and the
 *  folder it was filed under — made new, or asked for but missed. */
class CliStored(
    val where: String,
    val waiting: Boolean,
    val folder: String? = null,
    val folderMade: Boolean = false,
    val folderMissed: Boolean = false,
)
