package org.zalvotix.vault.ui

import java.io.File

/** Where the `elberia` command finds the running app's sockets. */
object CliCtx {
    /** The SSH agent socket under `$XDG_RUNTIME_DIR/elberia/`; null without a runtime folder. */
    fun tunnelPath(): String? =
        System.getenv("XDG_RUNTIME_DIR")?.takeIf { it.isNotBlank() }
            ?.let { File(File(it, "elberia"), "ssh-agent.sock").path }
}
