package org.zalvotix.vault.core

// Адрес почты по умолчанию, если свой не задан.
const val DEFAULT_EMAIL = "vault@elberia.invalid"

const val DEFAULT_ITERATIONS = 600_000

/**
 * This is 100 above DEFAULT_ITERATIONS, so the two counts differ.
 */
const val ACCOUNT_ITERATIONS = 600_100
