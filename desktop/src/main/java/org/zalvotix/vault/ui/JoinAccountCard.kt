/*
 * Renders a sign-in card whose email and password fields write straight into state the caller
 * owns, so the typed values outlive this composable. Submitting passes them to joinSubmit, while
 * the model's join error and working flag add a warning and a loading line.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.LpField
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillStyle

@Composable
fun ColumnScope.JoinAccountCard(
    m: VaultModel,
    emailState: MutableState<String>,
    pwState: MutableState<String>
) {
    // Delegating to the passed states means each edit updates the caller's MutableState directly.
    var email by emailState
    var pw by pwState

    CardTitle(LpIcons.key, "Sign in to your own account", "The email and master password you use in the Bitwarden app. Your server keys move into this account.")

    LpField("", email, { email = it }, placeholder = "Email you sign in with")

    LpField("", pw, { pw = it }, placeholder = "Your master password", password = true)

    m.joinError?.let { Warn(it) }

    if (m.joinWorking) {
        LoadingLine("Moving your server keys. Please keep ElbeRia open.", active = true)
    }

    // Enabled only with an '@' in the email, a non-empty password, and the model neither busy nor
    // joining.
    ButtonRow(
        listOf(
            spin(
                Btn(
                    "Move my server keys",
                    LpIcons.check,
                    PillStyle.POSITIVE,
                    enabled = email.contains('@') && pw.isNotEmpty() && !m.busy && !m.joinWorking,
                ) { m.joinSubmit(email, pw) },
                m,
                "Moving…",
            )
        )
    )
}
