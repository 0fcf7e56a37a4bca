package org.zalvotix.vault.core

import java.io.IOException

/** The SSH server showed a host key that is not one of the pinned ones. */
class HostKeyMismatch : IOException("The server's SSH host key is not the pinned one.")
