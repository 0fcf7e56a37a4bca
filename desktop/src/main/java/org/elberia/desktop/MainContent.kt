package org.elberia.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.window.FrameWindowScope
import org.zalvotix.admin.ui.LibreAdminTheme
import org.zalvotix.admin.ui.NebulaBackground
import org.zalvotix.vault.ui.VaultAppBoxContent
import org.zalvotix.vault.ui.VaultModel

/** The main window's content: the vault's screens on the app's theme and background. */
@Composable
fun FrameWindowScope.mainContent(platform: DesktopPlatform, model: VaultModel) {
    // The AWT window, for bringing it forward.
    SideEffect { platform.window = window }
    LibreAdminTheme { NebulaBackground(VaultAppBoxContent(model)) }
}
