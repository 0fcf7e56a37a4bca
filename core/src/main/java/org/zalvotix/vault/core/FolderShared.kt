package org.zalvotix.vault.core

import kotlin.Pair

/** What a share produced: the share it went to, how many items moved and were added, the items that stayed,
 *  each paired with a text, and whether the folder was emptied. */

class FolderShared(
    val shareId: String,
    val name: String,
    val moved: Int,
    val added: Int,
    val stayed: List<Pair<VaultItem, String>>,
    val emptied: Boolean,
)
