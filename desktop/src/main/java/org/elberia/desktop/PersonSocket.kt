package org.elberia.desktop

import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.attribute.PosixFilePermissions

import jnr.unixsocket.UnixServerSocketChannel
import jnr.unixsocket.UnixSocketAddress
import jnr.unixsocket.UnixSocketChannel

/**
 * One private Unix socket answering to the same person: created mode 0600 inside a
 * mode-0700 `…/elberia/` dir, and every peer is re-checked against our own uid via
 * its socket credentials.
 *
 * Each connection runs on its own daemon thread. [close] is idempotent and safe from the
 * acceptor's own thread.
 *
 * Subclass contract:
 *  - [serve] runs on the accepted connection's own daemon thread, inside `.use`
 *  - [peerOf] defaults to the socket's peer credentials; peers with a null result or
 *    uid ≠ ownUid are handed to [refuse] instead
 *  - [refuse] runs before the channel is closed; never close the channel from inside
 */
abstract class PersonSocket(
  private val path: File,
  private val ownUid: Int,
  private val threadName: String,
  protected val peerOf: (UnixSocketChannel) -> Peer? = { c ->
    c.socket().credentials?.let { Peer(it.pid, it.uid) }
  },
) : AutoCloseable {
  private var server: UnixServerSocketChannel? = null
  // Volatile because close() writes it on one thread and the accept loop reads it on another.
  @Volatile private var running = false
  private var acceptor: Thread? = null

  /** Bind the socket with owner-only perms and spawn the acceptor thread. */
  fun start() {
    path.parentFile.mkdirs()
    runCatching { Files.setPosixFilePermissions(path.parentFile.toPath(), PosixFilePermissions.fromString("rwx------")) }
    // Clears a socket file left by an earlier run, since bind fails if the path already exists.
    path.delete()
    val s = UnixServerSocketChannel.open()
    s.configureBlocking(true)
    s.socket().bind(UnixSocketAddress(path))
    server = s
    // Set before the acceptor starts, or its loop would end at once.
    running = true
    // Tightened after bind, because bind creates the file; failures such as a non-POSIX file
    // system are ignored.
    runCatching { Files.setPosixFilePermissions(path.toPath(), PosixFilePermissions.fromString("rw-------")) }
    val thread = Thread({
      while (running) {
        val c = try {
          s.accept()
        } catch (e: Exception) {
          return@Thread // server channel closed
        }
        // A connection accepted after close() is dropped, and the loop ends.
        if (!running) { runCatching { c.close() }; break }
        Thread {
          try {
            c.use {
              val peer = peerOf(c)
              // A peer without credentials is refused.
              if (peer != null && peer.uid == ownUid) serve(c, peer)
              else refuse(c)
            }
          } catch (e: Exception) {
          }
        }.apply { isDaemon = true; start() }
      }
    }, threadName).apply { isDaemon = true }
    thread.start()
    acceptor = thread
  }

  /** Runs on the connection's own daemon thread, inside the caller's `.use`. */
  protected abstract fun serve(c: UnixSocketChannel, peer: Peer)

  /** Answer a refused peer before its channel is closed; does nothing by default. */
  protected open fun refuse(c: UnixSocketChannel) {}

  /** Stop answering: end the accept loop, close the server socket and remove its file. */
  override fun close() {
    if (!running) return // idempotent
    // Cleared before the wake-up connection, so the acceptor drops that connection and leaves the
    // loop.
    running = false
    val t = acceptor
    acceptor = null
    if (t != null && t !== Thread.currentThread()) { // never join the acceptor from itself
      // Wake a blocked accept() with a throwaway connection, then wait for the loop to end.
      runCatching { UnixSocketChannel.open(UnixSocketAddress(path)).close() }
      // Waits at most 2 s, so close() returns even if the acceptor never wakes.
      runCatching { t.join(2000) }
    }
    try {
      server?.close()
    } catch (e: Exception) {
    }
    path.delete()
  }

  companion object {
    /** $XDG_RUNTIME_DIR/elberia/, or a per-user dir under /tmp when that variable is unset. */
    fun dir(): File {
      val xdg = System.getenv("XDG_RUNTIME_DIR") ?: privateTmpDir()
      return File(xdg, "elberia")
    }

    /** Creates the per-user dir under /tmp if needed; it must be a real dir owned by this user. */
    private fun privateTmpDir(): String {
      val user = System.getProperty("user.name")
      val d = File("/tmp/elberia-$user")
      d.mkdirs()
      val p = d.toPath()
      check(Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS) &&
        Files.getOwner(p, LinkOption.NOFOLLOW_LINKS).name == user) { "$d is not a directory owned by $user" }
      runCatching { Files.setPosixFilePermissions(p, PosixFilePermissions.fromString("rwx------")) }
      return d.path
    }
  }
}
