package org.zalvotix.vault.core

/** Groups of sys items, each with a stored code and a display title. */
enum class SysGroup(val code: String, val title: String) {
    /**
     * Codes are what gets stored. Renaming one makes of() return null for items saved under the
     * old code.
     */
    ACCESS("access", "Server access"),
    HOSTING("hosting", "Hosting and DNS"),
    BACKUPS("backups", "Backups"),
    BACKUP_PASSWORDS("backup-passwords", "Backup passwords"),
    STORAGE("storage", "Storage and companies"),
    VPN("vpn", "VPN"),
    SETTINGS("settings", "Settings");

    companion object {
        /**
         * Exact, case-sensitive match; null or unknown codes give null.
         */
        fun of(code: String?): SysGroup? = entries.firstOrNull { it.code == code }
    }
}
