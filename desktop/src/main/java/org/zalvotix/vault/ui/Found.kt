/*
 * Three outcomes, VAULT, NONE and NO_ANSWER, with no data attached.
 */
package org.zalvotix.vault.ui

enum class Found { VAULT, NONE, NO_ANSWER }
