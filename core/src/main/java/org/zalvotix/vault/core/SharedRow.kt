/*
 * Groups a share, one of its folders, and the ids of the items in that folder.
 */
package org.zalvotix.vault.core

data class SharedRow(val share: Share, val folder: SharedFolder, val items: Set<String>)
