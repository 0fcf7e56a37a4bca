/*
 * Carries one operation's fields as immutable values; only cipher may be null.
 */
package org.zalvotix.vault.core

import kotlinx.serialization.json.JsonObject

class Op(val op: String, val id: String, val base: String, val cipher: JsonObject?, val name: String)
