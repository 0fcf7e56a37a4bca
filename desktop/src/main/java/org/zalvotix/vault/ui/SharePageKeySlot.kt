/*
 * Shows a person's account email and the lowercase hex SHA-256 digest of their key after
 * BwCrypto.unb64 decoding.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import java.security.MessageDigest
import org.zalvotix.vault.core.BwCrypto
import org.zalvotix.vault.core.Person

@Composable
internal fun ColumnScope.SharePageKeySlot(
    person: Person,
    key: String,
) {
    Small("Account: ${person.email}")
    // Each byte becomes two hex digits, so the 32-byte digest yields 64 characters.
    val hex = MessageDigest.getInstance("SHA-256").digest(BwCrypto.unb64(key)).joinToString("") {
        "%02x".format(it)
    }
    Small("Their public key, SHA-256: $hex")
}
