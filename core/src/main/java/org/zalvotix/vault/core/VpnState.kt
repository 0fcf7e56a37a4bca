package org.zalvotix.vault.core

/** The phone's measured route to a service. */
enum class VpnState { UNKNOWN, CONNECTED, AWAY }
