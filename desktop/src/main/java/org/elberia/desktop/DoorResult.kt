package org.elberia.desktop

import org.zalvotix.vault.ui.DoorProblem

/**
 * What the door manager answered: the problem carried into the disabled state, and every
 * path it healed on the way.
 */
class DoorResult(val problem: DoorProblem, val healed: List<String>)
