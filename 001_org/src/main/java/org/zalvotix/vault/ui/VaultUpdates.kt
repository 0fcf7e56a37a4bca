package org.zalvotix.vault.ui

import org.zalvotix.admin.update.UpdateWatcher

/** Holds the app's update watcher, or null while none is set. */
object VaultUpdates { @Volatile var watcher: UpdateWatcher? = null }
