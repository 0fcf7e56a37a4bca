package org.zalvotix.vault.ui

import androidx.compose.runtime.Composable
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.LpIcons

/** How another device joins: what to do on it, then the code to check here. */
@Composable
fun OtherDevicesHowTo() {
    CardTitle(LpIcons.plus, "Add a device", "It keeps the same Keyring in step with this one.")
    Note("On the new device, choose Get it from my other device and type this device's address on your private network.", LpIcons.phone)
    Note("Its request shows here with a code. Allow it only if the new device shows the same code.", LpIcons.check)
}
