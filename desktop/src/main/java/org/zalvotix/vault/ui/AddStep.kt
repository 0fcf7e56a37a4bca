/*
 * Defines the three steps of adding as enum constants.
 */
package org.zalvotix.vault.ui

/**
 * Ordinals follow declaration order: FORM 0, WAITING 1, CHECK 2.
 */
enum class AddStep { FORM, WAITING, CHECK }
