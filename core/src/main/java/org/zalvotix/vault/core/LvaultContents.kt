package org.zalvotix.vault.core

/** What an .lvault file carries: its kind, when it was made, the Keyring and
 *  the saved servers. */
class LvaultContents(val kind: LvaultKind, val made: String, val keyring: ConnectorData?, val servers: List<SavedServer>)
