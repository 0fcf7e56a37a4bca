package org.zalvotix.vault.core

import java.io.File

/** The machine's state kept as machine.json in [dir]. */
class DirStore(private val dir: File) : MachineStore {
    override fun load(): MachineState? = MachineState.load(dir)
    override fun save(s: MachineState) = MachineState.save(s, dir)
    override fun forget() = MachineState.forget(dir)
}
