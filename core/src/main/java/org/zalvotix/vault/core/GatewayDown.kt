package org.zalvotix.vault.core

import java.io.IOException

/** A refusal from the gateway, with the code it answered. */
class GatewayDown(val code: Int, msg: String) : IOException(msg)
