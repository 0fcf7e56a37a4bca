package org.elberia.desktop

/** Peer process identity: pid and uid. */
class Peer(val pid: Int, val uid: Int)
