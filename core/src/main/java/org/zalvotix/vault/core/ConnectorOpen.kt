package org.zalvotix.vault.core

/** Result of opening a connector file. */
sealed class ConnectorOpen {
    class Failed(val why: ConnectorProblem) : ConnectorOpen()

    /**
     * dk and recovery default to null, and format to 1.
     */
    class Ok(
        val data: ConnectorData,
        /** derived key */
        val dk: ByteArray? = null,
        val recovery: String? = null,
        /** format of the opened file */
        val format: Int = 1,
    ) : ConnectorOpen()
}
