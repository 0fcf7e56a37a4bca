package org.zalvotix.vault.ui

import kotlinx.coroutines.delay

internal suspend fun pollMachineAdd(a: MachineAdd, m: VaultModel, d: MachineDesk, v: ServerView) {
    // While the machine is waiting, ask the server every two seconds unless the model is inline.
    while (a.step == AddStep.WAITING) {
        // When inline, no poll is made, so a.step must change elsewhere to end the loop.
        if (!m.inline) d.poll(v)
        delay(2000)
    }
}
