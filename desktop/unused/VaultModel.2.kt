/*
 * Holds the state of a vault desktop panel as one class made only of fields. Compose MutableState,
 * SnapshotStateList and SnapshotStateMap fields carry what the UI reads, so writing them makes
 * Compose recompose whatever reads them. Plain HashMap and HashSet fields keep per-key timestamps,
 * retry counts and seen-sets that no composable observes. Function-typed fields supply Http
 * clients, SSH execution, sync transports and two Long-returning functions from outside. Most
 * fields are lateinit, so each must be assigned before its first read, or Kotlin throws
 * UninitializedPropertyAccessException.
 */
package org.zalvotix.vault.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.Lazy
import kotlin.Pair
import org.zalvotix.admin.vpn.VaultLinkServer
import org.zalvotix.vault.core.BackupLink
import org.zalvotix.vault.core.BackupLogin
import org.zalvotix.vault.core.ChangeState
import org.zalvotix.vault.core.ConnectorBackup
import org.zalvotix.vault.core.CopyEndpoint
import org.zalvotix.vault.core.DeviceKey
import org.zalvotix.vault.core.DeviceNames
import org.zalvotix.vault.core.DeviceRow
import org.zalvotix.vault.core.FileConnectorStore
import org.zalvotix.vault.core.FileCopyStore
import org.zalvotix.vault.core.GoneWatch
import org.zalvotix.vault.core.Http
import org.zalvotix.vault.core.JoinRequest
import org.zalvotix.vault.core.Kept
import org.zalvotix.vault.core.Keyring
import org.zalvotix.vault.core.LoginBook
import org.zalvotix.vault.core.LvaultKdf
import org.zalvotix.vault.core.PeerBook
import org.zalvotix.vault.core.PlacesBook
import org.zalvotix.vault.core.PullResult
import org.zalvotix.vault.core.ServerAccess
import org.zalvotix.vault.core.SshExec
import org.zalvotix.vault.core.SyncClient
import org.zalvotix.vault.core.SyncHost
import org.zalvotix.vault.core.SyncTransport
import org.zalvotix.vault.core.TcpSyncServer

/**
 * The class takes no constructor parameters, so every lateinit field must be set after
 * construction. Nullable fields start as null, and the Boolean, Int and Long fields start as false
 * or zero.
 */
class VaultModel
{
  private lateinit var platform : VaultPlatform
  private lateinit var http : Http
  private var inline = false
  private var iterations = 0
  private var accountIterations = 0
  // Each of these factories turns a target description (a BackupLogin, a BackupLink or a
  // CopyEndpoint) into a client, so the client is picked at the moment of use rather than stored
  // once for the whole model.
  private lateinit var sshFor : (BackupLogin) -> SshExec
  private lateinit var pairHttp : (BackupLink) -> Http
  private var syncPort = 0
  // Builds a SyncTransport from a host String and a port Int. syncPort stays 0 until it is
  // assigned, so a caller that reads it before then gets 0.
  private lateinit var transportFor : (String, Int) -> SyncTransport
  private lateinit var deviceName : String
  private lateinit var copyHttp : (CopyEndpoint) -> Http
  private lateinit var scanHostKeys : (String, Int) -> List<String>
  private var link : ZalvoTixLink? = null
  // Two Long-returning functions are injected here instead of reading a clock directly. Whatever
  // is passed in decides the numbers that the time-keyed maps and Long fields below are compared
  // against.
  private lateinit var mono : () -> Long
  private lateinit var wall : () -> Long
  private lateinit var probeHttp : Http
  private lateinit var vpnPlaces : PlaceSource
  // A runner that takes a block of work. It stays null until assigned, so any caller must handle
  // the case where no runner exists.
  private var background : (( () -> Unit ) -> Unit)? = null
  private var autoRecoveryKey = false
  // Each Lazy field computes its value on the first access to .value and keeps it afterward. The
  // star projection means readers must cast the value to use it.
  private lateinit var siteIcons : Lazy< * >
  // One of two separate ExecutorServices, the other being probePool. Work given to one does not
  // queue behind work on the other.
  private lateinit var worker : ExecutorService
  private lateinit var connectorStore : FileConnectorStore
  private lateinit var copies : FileCopyStore
  private var backup : ConnectorBackup? = null

  // All three properties are immutable vals. To update a peer, the entry in the peers list must be
  // replaced with a new object.
  class PeerView( val id : String , val name : String , val state : String )
  // Pairs a Kept value with an optional note and a Long. The keptStatus map holds one of these per
  // String key.
  class KeptStatus( val state : Kept , val note : String? , val at : Long )

  // The screen the panel is on.
  private lateinit var screen : MutableState< * >
  // With MutableState< * > the value type is not fixed at the declaration. Writing through the
  // field needs a cast to a concrete MutableState type, and reading gives an untyped value.
  private lateinit var keyring : MutableState< * >

  // The servers we know about.
  private lateinit var servers : SnapshotStateList< ServerView >

  private lateinit var busy : MutableState< * >
  private lateinit var notice : MutableState< * >

  private lateinit var sharing : Lazy< * >
  private lateinit var start : MutableState< * >

  // The Add Server form.
  private lateinit var formName : MutableState< * >
  private lateinit var formAddress : MutableState< * >

  // A server being added, and the password typed for it.
  private var pendingServer : ServerView? = null
  private var pendingPassword : String? = null
  private lateinit var pendingCreate : MutableState< * >
  private lateinit var lockedError : MutableState< * >
  private lateinit var connectorDamaged : MutableState< * >
  private lateinit var changeView : MutableState< * >

  // A snapshot map keyed by String. Adding, removing or replacing an entry is observed by
  // composables that read it.
  private lateinit var changeStates : SnapshotStateMap<String,ChangeState>
  private lateinit var changeLine : MutableState<* >
  private lateinit var copiesMessage : MutableState< * >
  private lateinit var loginBook : LoginBook
  private lateinit var placesBook : PlacesBook
  private lateinit var peerBook : PeerBook

  private lateinit var deviceNames : DeviceNames

  // The password that opened this session.
  private var mainPw : String? = null

  private var syncHost : SyncHost? = null
  private var tcp : TcpSyncServer? = null

  private var pendingLogin : BackupLogin? = null
  private var pendingKey : DeviceKey? = null
  private lateinit var backupName : MutableState< * >
  private var backupNameAt = 0L
  private lateinit var backupAt : MutableState< * >

  // The weekly backup: whether it is on and when it last ran.
  private lateinit var weeklyOn : MutableState< * >
  private lateinit var weeklyLast : MutableState< * >
  private lateinit var weeklyBusy : MutableState< * >
  private var weeklyCheckedAt = 0L
  // An AtomicBoolean supports compareAndSet(false, true), so only one caller can claim the flag at
  // a time. The others see false and can back off without a lock.
  private lateinit var weeklyRunning : AtomicBoolean
  private lateinit var replacingBackup : MutableState< * >
  private lateinit var backupPending : MutableState< * >
  private lateinit var backupMessage : MutableState< * >

  private lateinit var formLink : MutableState< * >
  private lateinit var formSource : MutableState< * >
  private lateinit var formDevice : MutableState< * >
  private lateinit var joinCode : MutableState< * >
  private lateinit var joinMessage : MutableState< * >

  // Handshake values for joining that stay null until set. joinHost carries two Strings as a Pair,
  // and joinSealed and joinSecret are separate nullable Strings.
  private var joining : SyncClient.Joining? = null
  private var joinSealed : String? = null
  private var joinSecret : String? = null
  private var joinHost : Pair< String , String >? = null
  private lateinit var joinRequests : SnapshotStateList< JoinRequest >
  private lateinit var peers : SnapshotStateList< PeerView >
  // A plain HashMap, unlike the snapshot maps around it. Changing it does not trigger
  // recomposition, and it has no synchronisation of its own.
  private lateinit var syncState : HashMap< String , String >
  private lateinit var deviceRows : SnapshotStateMap<String,List<DeviceRow>>
  private lateinit var deviceMessage : SnapshotStateMap<String,String>
  private lateinit var deviceLogin : SnapshotStateMap<String,Boolean>
  private lateinit var ownPublic : MutableState< * >

  private lateinit var linkServers : SnapshotStateList< VaultLinkServer >
  private lateinit var linkAnswered : MutableState< * >
  private lateinit var linkFound : SnapshotStateMap<String,Found>
  private lateinit var moreOptions : MutableState< * >
  private lateinit var typeVaultPassword : MutableState< * >
  private var autoPicked = false
  private var linkPick : VaultLinkServer? = null
  private lateinit var controlAsk : MutableState< * >
  private lateinit var editionAsk : MutableState< * >
  private var neverSites : NeverHere? = null
  private lateinit var neverList : MutableState< * >
  private lateinit var allowedApps : MutableState< * >

  // Why unlocking is being asked for.
  private lateinit var unlockWhy : MutableState< * >
  private lateinit var focusUnlock : MutableState< * >

  private lateinit var activity : SnapshotStateList< String >

  // A nullable Boolean with three states. Null is kept distinct from an explicit false.
  private var autoAnswer : Boolean? = null
  // Whether the screen is on.
  @Volatile private var screenOn = false
  private lateinit var gate : ControlGate

  // @Volatile makes a write from one thread visible to reads on other threads without a lock. It
  // does not make read-then-write sequences atomic.
  @Volatile private var openedByCaller = false
  private lateinit var autoLock : AutoLock
  private lateinit var autoLockMinutes : MutableState< * >
  private lateinit var lockedNotice : MutableState< * >

  private lateinit var pinAskAfterRestart : MutableState< * >
  private var memSeal : String? = null
  private var memTries = 0
  private var pinIterations = 0

  // Whether a PIN is set, and the last PIN error.
  private lateinit var pinOn : MutableState< * >
  private lateinit var pinError : MutableState< * >
  private lateinit var passOn : MutableState< * >
  private lateinit var passOffer : MutableState< * >
  private lateinit var passError : MutableState< * >
  // A second independent AtomicBoolean. Claiming it does not affect weeklyRunning, and the reverse
  // is also true.
  private lateinit var firstRunning : AtomicBoolean

  private lateinit var machines : Lazy< * >
  // The only ConcurrentHashMap here. Several threads can read and write it at once, and
  // computeIfAbsent creates at most one FileNameBook per key.
  private lateinit var nameBooks : ConcurrentHashMap< String , FileNameBook >

  // What the CLI is allowed to ask for, and the lock around asking.
  private lateinit var cliGrants : CliGrants
  // Typed Any, so any plain object can serve as the monitor for synchronized blocks. All holders
  // of the lock must use this same instance.
  private lateinit var cliAskLock : Any

  private lateinit var openType : MutableState< * >
  private lateinit var openFolder : MutableState< * >

  private lateinit var searchOpen : MutableState< * >
  private lateinit var searchQuery : MutableState< * >

  // Maps a String key to a Long, and repickTried has the same shape. This layout allows a per-key
  // check of how much the injected Long value has moved since the last try.
  private lateinit var healTried : HashMap< String , Long >
  private var asidesHealed = false
  private lateinit var repickTried : HashMap< String , Long >

  private lateinit var idOnly : MutableState< * >
  private lateinit var canGoBack : MutableState< * >
  private lateinit var moveNote : MutableState< * >
  private lateinit var deviceId : Lazy< * >
  private lateinit var pinnedHttp : (String) -> Http
  private var listedFor : Keyring? = null
  private lateinit var notHere : MutableState< * >
  private lateinit var accessOf : HashMap< String , ServerAccess>
  private lateinit var memberStateSeen : HashMap< String , String>
  // HashSets keep each String at most once, so adding a key a second time changes nothing. A key
  // stays in the set until it is removed explicitly.
  private lateinit var startedVaults : HashSet< String >
  private lateinit var startedTriedAt : HashMap< String , Long >
  private lateinit var refusedOnce : HashSet< String >
  private lateinit var retried : HashSet< String >
  // freshAt and freshFails share String keys, pairing a Long with a failure count. freshGate is a
  // separate atomic flag that does not depend on either map.
  private lateinit var freshAt : HashMap< String , Long >
  private lateinit var freshFails : HashMap< String , Int >
  private lateinit var freshGate : AtomicBoolean
  // refreshing is the observable state, and refreshGate is an AtomicBoolean beside it. Setting one
  // does not update the other.
  private lateinit var refreshing : MutableState< * >
  private lateinit var refreshGate : AtomicBoolean
  // An optional callback that receives a ServerView. It stays null until something assigns it, so
  // any call site must check for null.
  private var onRefreshed : (( ServerView ) -> Unit)? = null
  private lateinit var tidyAfter : HashMap< String , Long >
  private lateinit var autofillStep : MutableState< * >
  private lateinit var deviceManual : SnapshotStateMap<String,Boolean>
  private lateinit var declinedNow : MutableState< * >
  // autoCopyTries and autoCopyAt use the same String keys, pairing an Int count with a Long per
  // key. Removing a key from one map leaves it in the other unless it is removed there too.
  private lateinit var autoCopyTries : HashMap< String , Int >
  private lateinit var autoCopyAt : HashMap< String , Long >
  private lateinit var refusedPullAt : HashMap< String , Long >
  private var loggedList : String? = null
  private lateinit var hiddenSids : HashSet< String >
  private lateinit var goneWatch : GoneWatch
  private lateinit var pulled : HashMap< String , PullResult>
  private lateinit var pulledAt : HashMap< String , Long >
  private lateinit var signedInAt : HashMap< String , Long >
  private lateinit var holdLogged : HashMap< String , String >
  private lateinit var whereAt : HashMap< String , Long >
  private lateinit var addressMessage : MutableState< * >
  private lateinit var keptStatus : SnapshotStateMap<String,KeptStatus>
  private lateinit var keepKeyring : MutableState< * >
  private lateinit var keepWeak : MutableState< * >
  private lateinit var keepMessage : MutableState< * >
  // Volatile so that a change made on one thread is seen on others. A set-then-clear pair across
  // threads can still interleave.
  @Volatile private var keepDirty = false
  private lateinit var placing : AtomicBoolean
  private var fetched : String? = null
  private var fetchedFrom : VaultLinkServer? = null
  private lateinit var forgotLine : MutableState< * >
  private var forgotAskedAt = 0L
  private var forgotReplaced = false
  private lateinit var fetchMessage : MutableState< * >
  private lateinit var fetchRecovery : MutableState< * >
  private lateinit var joinPrompt : MutableState< * >
  private lateinit var joinError : MutableState< * >
  private lateinit var joinWorking : MutableState< * >
  private lateinit var joinLater : HashSet< String >
  private lateinit var joinNotice : MutableState< * >
  private lateinit var autoProblem : SnapshotStateMap<String,String>
  private lateinit var autoSetUpTries : HashMap< String , Int >
  private lateinit var justMade : HashSet< String >
  private lateinit var autoSetUpAt : HashMap< String , Long >
  // A snapshot list of Strings. Entries may repeat, because nothing in a list prevents duplicates.
  private lateinit var closedStrips : SnapshotStateList< String >
  private lateinit var firstSeenAt : HashMap< String , Long >
  private var autoBackupTries = 0
  private var autoBackupAt = 0L
  private lateinit var autoBackupProblem : MutableState< * >
  private var backupCheckAt = 0L
  private var reportKeyAt = 0L
  private lateinit var probePool : ExecutorService
  // Declared as a read-only Set, so through this field the set can only be read. Changing
  // membership means assigning a new Set to the field.
  private lateinit var probing : Set< String >
  private lateinit var probedAt : HashMap< String , Long >
  private lateinit var triedAddresses : MutableState< * >
  private lateinit var savedMessage : MutableState< * >
  private lateinit var lvaultKdf : LvaultKdf

  // Seven observable states for file content, naming and messages. Each can change independently
  // of the others.
  private lateinit var fileText : MutableState< * >
  private lateinit var fileName : MutableState< * >
  private lateinit var fileKind : MutableState< * >
  private lateinit var fileContents : MutableState< * >
  private lateinit var fileOld : MutableState< * >
  private lateinit var fileError : MutableState< * >
  private lateinit var fileMessage : MutableState< * >

  private lateinit var recoveryKey : MutableState< * >
  private lateinit var recoveryMessage : MutableState< * >

  private lateinit var recoveryAuto : MutableState< * >
  // An optional action that stays null until assigned. recoveryOffered is a plain flag beside it
  // that starts as false.
  private var recoveryCommit : (() -> Unit)? = null
  private var recoveryOffered = false
}
