package org.zalvotix.vault.core

/** Result of a probe: found, no vault, or unreachable. */
enum class Probe { FOUND, NO_VAULT, UNREACHABLE }
