/*
 * Lists every screen the desktop UI can show as one sealed hierarchy, so a when over Screen can
 * cover all cases; screens that need no data are objects, and the rest carry ids.
 */
package org.zalvotix.vault.ui

import org.zalvotix.vault.core.Kind

sealed class Screen {
    class AddServer(val first: Boolean) : Screen()
    object Locked : Screen()
    object Home : Screen()
    class Server(val id: String) : Screen()
    class AddMachine(val id: String) : Screen()
    class Folders(val id: String) : Screen()
    class Item(val id: String, val itemId: String) : Screen()
    /**
     * EditItem alone allows a null item id, and it also carries the item Kind.
     */
    class EditItem(val id: String, val itemId: String?, val kind: Kind) : Screen()
    class ChangeServer(val id: String) : Screen()
    object ChangeAll : Screen()
    class JoinAccount(val id: String) : Screen()
    object ChangeMain : Screen()
    object Copies : Screen()
    object OpenFile : Screen()
    object RecoveryKey : Screen()
    object OtherDevices : Screen()
    object BackupServer : Screen()
    object AutoLock : Screen()
    object Pin : Screen()
    object AllowedApps : Screen()
    object NeverSites : Screen()
    object Settings : Screen()
    object SetUpKeyring : Screen()
}
