package org.zalvotix.vault.core

/** Where the machine's state lives. */
interface MachineStore {
    /**
     * Nullable: callers must handle the case where no state is stored.
     */
    fun load(): MachineState?
    fun save(s: MachineState)
    fun forget()
}
