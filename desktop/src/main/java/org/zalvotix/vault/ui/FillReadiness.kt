package org.zalvotix.vault.ui

/** What stands in the way of auto-type. */
enum class FillReadiness { CHECKING, READY, NEEDS_TYPING_PERMISSION, NO_SHORTCUT, NO_TYPING }
