package org.zalvotix.vault.ui

/**
 * Which autofill setup step to show next.
 */
enum class AutofillStep { NONE, ASK, BROWSER, ALL_SET }
