package org.zalvotix.vault.ui

/**
 * Which items the panel shows: all of them, or only the favourites.
 */
enum class Show { ALL, FAVOURITES }
