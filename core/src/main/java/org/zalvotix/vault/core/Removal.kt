/*
 * The outcomes a removal can have, from removed through to failed.
 */
package org.zalvotix.vault.core

enum class Removal { REMOVED, NOTHING_THERE, NOT_THIS_ONE, FAILED }
