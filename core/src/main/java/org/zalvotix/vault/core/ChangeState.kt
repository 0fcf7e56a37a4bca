/*
 * Stages of one server's password change, reported through ChangeAll's progress callback.
 */
package org.zalvotix.vault.core

/**
 * Run tallies CHANGED and WAITING; every other result counts as failed.
 */
enum class ChangeState { PENDING, CHANGING, CHANGED, WAITING, FAILED }
