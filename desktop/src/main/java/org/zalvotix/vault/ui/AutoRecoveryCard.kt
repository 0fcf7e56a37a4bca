/*
 * Renders a card that displays a recovery key between an explanatory note and a warning. The key
 * is split on hyphens and shown in a centred monospace font across two lines. The card only
 * formats the string it was given for display and holds no other state.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.EntryBox
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons

internal class AutoRecoveryCard(private val key: String) {
    @Composable
    operator fun ColumnScope.invoke() {
        CardTitle(LpIcons.key, "Write it down or print it")
        Note(
            "If you forget your Keyring password, this key gets you back in. Keep it somewhere safe, outside ElbeRia.",
            LpIcons.infoCircle,
            bold = true,
        )
        EntryBox(true) {
            // First four groups on one line, the rest on the next
            val groups = key.split('-')
            // For example, a key with six groups, A-B-C-D-E-F, shows as A-B-C-D over E-F. With
            // four or fewer groups, the second line is empty but the newline is still added. A key
            // with no hyphens stays whole on the first line.
            Text(
                groups.take(4).joinToString("-") + "\n" + groups.drop(4).joinToString("-"),
                modifier = Modifier.fillMaxWidth(),
                color = Lp.strong,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = FontFamily.Monospace,
                textAlign = TextAlign.Center,
            )
        }
        Warn("It is shown only now. Don't keep it in your vault or on this device alone.")
    }
}
