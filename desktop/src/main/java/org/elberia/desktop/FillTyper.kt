package org.elberia.desktop

import org.zalvotix.vault.ui.TypeStep

/** The desktop @fill typer: types a `TypeStep` list when allowed. */
interface FillTyper {
    /** Whether typing is currently allowed. */
    fun allowed(): Boolean

    /** Ask to allow typing; false → it stays disallowed. */
    fun allow(): Boolean

    /** Type the steps; false → nothing was typed. */
    fun type(steps: List<TypeStep>): Boolean
}
