package org.zalvotix.vault.core

/** Dónde vive el estado de la máquina. */
interface MachineStore {
    /**
     * Nullable: callers must handle the case where no state is stored.
     */
    fun load(): MachineState?
    fun save(s: MachineState)
    fun forget()
}
