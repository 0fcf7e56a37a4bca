/*
 * Shows a paste chip whose pasted text replaces the model's form link.
 */
package org.zalvotix.vault.ui

import androidx.compose.runtime.Composable

@Composable
internal fun BackupLinkPaste(m: VaultModel): Unit = PasteChip { m.formLink = it }
