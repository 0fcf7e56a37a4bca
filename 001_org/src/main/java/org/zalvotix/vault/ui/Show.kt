package org.zalvotix.vault.ui

/**
 * Which items the panel shows: all of them, or only the favourites.
 */
private enum class Show { ALL, FAVOURITES }
