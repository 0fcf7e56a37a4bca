/*
 * Names the two ways opening a connector file can fail.
 */
package org.zalvotix.vault.core

enum class ConnectorProblem { WRONG_MAIN, DAMAGED }
