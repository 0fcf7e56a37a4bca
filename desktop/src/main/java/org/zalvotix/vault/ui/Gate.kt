package org.zalvotix.vault.ui

/** How to answer a request for an action. */
enum class Gate { ALLOW, ASK, REFUSED }
