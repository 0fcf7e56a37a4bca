package org.zalvotix.vault.core

import java.io.IOException

/** The backup box refused this device's SSH key. */
class BackupRefused : IOException("The backup server refused this device's key.")
