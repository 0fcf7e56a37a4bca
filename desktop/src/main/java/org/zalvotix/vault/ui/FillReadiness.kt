package org.zalvotix.vault.ui

/** Что мешает автовводу. */
enum class FillReadiness { CHECKING, READY, NEEDS_TYPING_PERMISSION, NO_SHORTCUT, NO_TYPING }
