/*
 * Gives the sharing screens one named function per piece of Compose state, each a plain read or
 * write of a MutableState the caller passes in, so the state itself is remembered elsewhere.
 * Writing through .value is what lets Compose redraw the parts of the screen that read that value.
 * Dialog targets are held as nullable Person or SharedFolder values, and on/off steps as Booleans.
 * Each confirm callback first resets the state for its step and only then calls SharingModel with
 * the ServerView and share id.
 */
package org.zalvotix.vault.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import org.zalvotix.vault.core.Person
import org.zalvotix.vault.core.SharedFolder

// Readers and writers for the sharing screens' remembered state, and the callbacks
// that update that state and call the sharing model.
private fun toggleTick(picked: SnapshotStateList<String>, id: String, checked: Boolean) {
    if (checked) picked.add(id) else picked.remove(id)
}

private fun getAdvancedOpen(open: MutableState<Boolean>): Boolean = open.value
private fun setAdvancedOpen(open: MutableState<Boolean>, value: Boolean) { open.value = value }

private fun getMaking(making: MutableState<Boolean>): Boolean = making.value
/**
 * This setter is internal, so other files in the module can set the flag, while its reader above
 * stays private to this file.
 */
internal fun setMaking(making: MutableState<Boolean>, value: Boolean) { making.value = value }
private fun getJoining(joining: MutableState<Boolean>): Boolean = joining.value
internal fun setJoining(joining: MutableState<Boolean>, value: Boolean) { joining.value = value }
private fun getRunner(runner: MutableState<String>): String = runner.value
private fun setRunner(runner: MutableState<String>, s: String) { runner.value = s }
private fun getFolder(folder: MutableState<String>): String = folder.value
private fun setFolder(folder: MutableState<String>, s: String) { folder.value = s }
private fun getLink(link: MutableState<String>): String = link.value
private fun setLink(link: MutableState<String>, s: String) { link.value = s }

private fun getAdding(adding: MutableState<Boolean>): Boolean = adding.value
internal fun setAdding(adding: MutableState<Boolean>, value: Boolean) { adding.value = value }

/**
 * A null value means no person is held; a non-null Person is the one this step acts on.
 */
private fun getPersonMenu(personMenu: MutableState<Person?>): Person? = personMenu.value
internal fun setPersonMenu(personMenu: MutableState<Person?>, p: Person?) { personMenu.value = p }
private fun getRemoving(removing: MutableState<Person?>): Person? = removing.value
private fun setRemoving(removing: MutableState<Person?>, p: Person?) { removing.value = p }
private fun pickRemovePerson(p: Person, removing: MutableState<Person?>) = setRemoving(removing, p)
/**
 * The Person passed in, not the value read from removing, goes to sm.remove. With removing holding
 * person P, confirming clears it to null and then calls sm.remove(v, shareId, P). Because the
 * reset comes first, the state is already null if the call throws.
 */
private fun confirmRemovePerson(sm: SharingModel, v: ServerView, shareId: String, p: Person, removing: MutableState<Person?>) {
    setRemoving(removing, null); sm.remove(v, shareId, p)
}

private fun getFolderMenu(folderMenu: MutableState<SharedFolder?>): SharedFolder? = folderMenu.value
internal fun setFolderMenu(folderMenu: MutableState<SharedFolder?>, f: SharedFolder?) { folderMenu.value = f }
private fun getFolderEdit(folderEdit: MutableState<SharedFolder?>): SharedFolder? = folderEdit.value
private fun setFolderEdit(folderEdit: MutableState<SharedFolder?>, f: SharedFolder?) { folderEdit.value = f }
private fun getNewFolder(newFolder: MutableState<Boolean>): Boolean = newFolder.value
internal fun setNewFolder(newFolder: MutableState<Boolean>, value: Boolean) { newFolder.value = value }
private fun getDeletingFolder(deletingFolder: MutableState<SharedFolder?>): SharedFolder? = deletingFolder.value
private fun setDeletingFolder(deletingFolder: MutableState<SharedFolder?>, f: SharedFolder?) { deletingFolder.value = f }

private fun pickFolderEdit(f: SharedFolder, folderEdit: MutableState<SharedFolder?>) = setFolderEdit(folderEdit, f)
private fun pickDeletingFolder(f: SharedFolder, deletingFolder: MutableState<SharedFolder?>) = setDeletingFolder(deletingFolder, f)

/**
 * Edits keep the folder's own id f.id and send the new name and ids, while createFolder below
 * sends only a name and ids.
 */
private fun saveFolder(sm: SharingModel, v: ServerView, shareId: String, f: SharedFolder, folderEdit: MutableState<SharedFolder?>, name: String, ids: List<String>) {
    setFolderEdit(folderEdit, null); sm.setFolder(v, shareId, f.id, name, ids)
}
private fun createFolder(sm: SharingModel, v: ServerView, shareId: String, newFolder: MutableState<Boolean>, name: String, ids: List<String>) {
    setNewFolder(newFolder, false); sm.makeFolder(v, shareId, name, ids)
}
/**
 * Only f.id reaches the model; the SharedFolder itself is not passed on.
 */
private fun deleteFolderConfirm(sm: SharingModel, v: ServerView, shareId: String, f: SharedFolder, deletingFolder: MutableState<SharedFolder?>) {
    setDeletingFolder(deletingFolder, null); sm.deleteFolder(v, shareId, f.id)
}
/**
 * who is passed as given, along with the ids, after adding drops to false.
 */
private fun inviteConfirm(sm: SharingModel, v: ServerView, shareId: String, adding: MutableState<Boolean>, who: String, ids: List<String>) {
    setAdding(adding, false); sm.invite(v, shareId, who, ids)
}
/**
 * Section state is a single String, so one section value is held at a time and setting a new one
 * replaces the old.
 */
internal fun getOpenSection(open: MutableState<String>): String = open.value
internal fun setOpenSection(open: MutableState<String>, s: String) { open.value = s }
private fun getMenu(menu: MutableState<Boolean>): Boolean = menu.value
private fun setMenu(menu: MutableState<Boolean>, value: Boolean) { menu.value = value }
private fun getStopping(stopping: MutableState<Boolean>): Boolean = stopping.value
private fun setStopping(stopping: MutableState<Boolean>, value: Boolean) { stopping.value = value }
private fun getLeaving(leaving: MutableState<Boolean>): Boolean = leaving.value
private fun setLeaving(leaving: MutableState<Boolean>, value: Boolean) { leaving.value = value }
private fun getRenaming(renaming: MutableState<Boolean>): Boolean = renaming.value
private fun setRenaming(renaming: MutableState<Boolean>, value: Boolean) { renaming.value = value }

private fun getMismatch(mismatch: MutableState<Boolean>): Boolean = mismatch.value
private fun setMismatch(mismatch: MutableState<Boolean>, value: Boolean) { mismatch.value = value }

/**
 * Both reset their flag to false before asking the model to stop or leave the share with this id.
 */
private fun stopSharing(sm: SharingModel, v: ServerView, shareId: String, stopping: MutableState<Boolean>) { setStopping(stopping, false); sm.stop(v, shareId) }
private fun leaveSharing(sm: SharingModel, v: ServerView, shareId: String, leaving: MutableState<Boolean>) { setLeaving(leaving, false); sm.leave(v, shareId) }

private fun getShareName(name: MutableState<String>): String = name.value
private fun setShareName(name: MutableState<String>, s: String) { name.value = s }
private fun getWho(who: MutableState<String>): String = who.value
private fun setWho(who: MutableState<String>, s: String) { who.value = s }
private fun getFolderName(name: MutableState<String>): String = name.value
private fun setFolderName(name: MutableState<String>, s: String) { name.value = s }

/**
 * Here shareId is itself state, unlike the plain shareId strings the callbacks above take.
 */
private fun getShareId(shareId: MutableState<String>): String = shareId.value
private fun setShareId(shareId: MutableState<String>, s: String) { shareId.value = s }
private fun getMove(move: MutableState<Boolean>): Boolean = move.value
private fun setMove(move: MutableState<Boolean>, value: Boolean) { move.value = value }
