/*
 * Publishes a tray icon over the session D-Bus as a StatusNotifierItem, with its context menu
 * served through dbusmenu. start opens a private connection, checks that a StatusNotifierWatcher
 * owns its name, claims a bus name for this process, exports this item at ITEM and the inner
 * MenuObject at MENU, and then registers with the watcher. Both exported objects rebuild their
 * replies from the same volatile fields (pixmaps, tooltip, entries, revision) on every query. That
 * lets update simply replace those fields and signal the host to read them again. Menu ids are
 * 1-based positions in entries, and id 0 is the root.
 */
package org.elberia.desktop

import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import org.freedesktop.dbus.DBusPath
import org.freedesktop.dbus.connections.impl.DBusConnection
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder
import org.freedesktop.dbus.exceptions.DBusExecutionException
import org.freedesktop.dbus.interfaces.DBus
import org.freedesktop.dbus.interfaces.Properties
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant

/**
 * StatusNotifierItem tray item exported over D-Bus, with a dbusmenu for its context menu.
 */
class SniTray(private val onActivate: () -> Unit) : StatusNotifierItem, Properties, AutoCloseable {

    /**
     * Null until start fully succeeds. update returns early while it is null, and close sets it
     * back to null.
     */
    private var conn: DBusConnection? = null

    // Mutable so the menu can be kept in sync with app state after startup.
    @Volatile private var pixmaps: List<Pixmap> = emptyList()
    @Volatile private var tooltip: String = "ElbeRia"
    @Volatile private var entries: List<TrayEntry> = emptyList()
    /**
     * Sent both in GetLayout replies and in LayoutUpdated. Each update raises it, so the host can
     * tell that its cached layout is older.
     */
    @Volatile private var revision = 1L

    /**
     * The fields are set before connecting, so the first property query already sees them. Returns
     * false if the bus is unreachable, no watcher is present, or any export or registration step
     * throws. After a connection exists, every failure path disconnects it.
     */
    fun start(icon: BufferedImage? = null, tip: String = "ElbeRia", items: List<TrayEntry> = emptyList()): Boolean {
        if (icon != null) pixmaps = SIZES.map { toPixmap(icon, it) }
        tooltip = tip
        entries = items
        val c = try {
            // A non-shared connection, so disconnecting it on failure or in close ends only this
            // connection.
            DBusConnectionBuilder.forSessionBus().withShared(false).build()
        } catch (e: Throwable) { debug(e); return false }
        try {
            val watcher = runCatching {
                c.getRemoteObject("org.kde.StatusNotifierWatcher", "/StatusNotifierWatcher", StatusNotifierWatcher::class.java)
            }.getOrNull()

            // No watcher owning the name = nothing to register with.
            val busProxy = runCatching {
                c.getRemoteObject("org.freedesktop.DBus", "/org/freedesktop/DBus", DBus::class.java)
            }.getOrNull()
            // Getting a proxy does not prove anyone owns the name, so the NameHasOwner check is
            // what decides. A proxy that could not be built for either object also counts as
            // failure.
            if (watcher == null || busProxy?.NameHasOwner("org.kde.StatusNotifierWatcher") != true) {
                c.disconnect(); return false
            }

            // The name includes the process id. For example, pid 4242 gives
            // org.kde.StatusNotifierItem-4242-1, so two running instances claim different names.
            val name = "org.kde.StatusNotifierItem-${ProcessHandle.current().pid()}-1"
            c.requestBusName(name)
            // Both objects are exported before RegisterStatusNotifierItem, so they already answer
            // when the host first queries the item and its Menu path.
            c.exportObject(ITEM, this)
            c.exportObject(MENU, menu)
            watcher.RegisterStatusNotifierItem(name)
            // conn is stored only after registration succeeds, so after a failed start update does
            // nothing.
            conn = c
            return true
        } catch (e: Throwable) {
            debug(e)
            runCatching { c.disconnect() }
            return false
        }
    }

    /** Diagnostics: set ELBERIA_DEBUG to see why SNI failed. */
    private fun debug(e: Throwable) {
        if (System.getenv("ELBERIA_DEBUG") != null) {
            System.err.println("ElbeRia tray: StatusNotifierItem not started: $e")
            e.printStackTrace()
        }
    }

    /**
     * Push a fresh tray to the host: new icon + tooltip, and a revision-bumped LayoutUpdated so
     * the dbusmenu is re-walked with the current entries.
     */
    fun update(icon: BufferedImage?, tip: String, menu: List<TrayEntry>) {
        // Before a successful start or after close, this returns without changing any field.
        val c = conn ?: return
        // A null icon keeps the previous pixmaps.
        if (icon != null) pixmaps = SIZES.map { toPixmap(icon, it) }
        tooltip = tip
        entries = menu
        revision += 1
        // Send failures are swallowed. The host's follow-up Get or GetAll calls rebuild props()
        // from the fields just assigned.
        runCatching {
            c.sendMessage(StatusNotifierItem.NewIcon(ITEM))
            c.sendMessage(StatusNotifierItem.NewToolTip(ITEM))
            c.sendMessage(DbusMenu.LayoutUpdated(MENU, UInt32(revision), 0))
        }
    }

    /** Hide the tray item now (best effort). */
    override fun close() { runCatching { conn?.disconnect() }; conn = null }

    // == StatusNotifierItem ==
    override fun Activate(x: Int, y: Int) { onActivate() }
    /**
     * Primary and secondary activation both run the same callback.
     */
    override fun SecondaryActivate(x: Int, y: Int) { onActivate() }
    override fun ContextMenu(x: Int, y: Int) { /* Plasma opens the dbusmenu from the Menu property */ }
    override fun Scroll(delta: Int, orientation: String) {}

    override fun isRemote() = false
    override fun getObjectPath() = ITEM

    // == Properties ==
    private fun props(): Map<String, Variant<*>> = mapOf(
        "Category" to Variant("ApplicationStatus"),
        "Id" to Variant("ElbeRia"),
        "Title" to Variant("ElbeRia"),
        "Status" to Variant("Active"),
        "WindowId" to Variant(UInt32(0L)),
        "IconName" to Variant(""),
        "IconPixmap" to Variant(pixmaps, "a(iiay)"),
        "OverlayIconName" to Variant(""),
        "OverlayIconPixmap" to Variant(emptyList<Pixmap>(), "a(iiay)"),
        "AttentionIconName" to Variant(""),
        "AttentionIconPixmap" to Variant(emptyList<Pixmap>(), "a(iiay)"),
        "AttentionMovieName" to Variant(""),
        "ToolTip" to Variant(TipStruct("", emptyList(), tooltip, ""), "(sa(iiay)ss)"),
        "ItemIsMenu" to Variant(false),
        "Menu" to Variant(DBusPath(MENU), "o"),
    )

    /**
     * An unknown name is answered with DBusExecutionException. The cast is unchecked, so the
     * requested type is not verified here.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <A> Get(iface: String, name: String): A =
        props()[name] as? A ?: throw DBusExecutionException("No such property $name")

    /**
     * Writes are ignored, so every property behaves as read-only.
     */
    override fun <A> Set(iface: String, name: String, value: A) {}
    override fun GetAll(iface: String): Map<String, Variant<*>> = props()

    // == DbusMenu: a dynamic tree built from [entries] ==
    private val menu = MenuObject()

    inner class MenuObject : DbusMenu, Properties {
        override fun isRemote() = false
        override fun getObjectPath() = MENU

        // Id 1 maps to entries[0]. Id 0 and any id past the end give an empty map; with three
        // entries, id 4 returns emptyMap().
        private fun itemProps(id: Int): Map<String, Variant<*>> = when (
            val e = entries.getOrNull(id - 1) ?: return emptyMap()
        ) {
            is TrayEntry.Separator -> mapOf("type" to Variant("separator"))
            is TrayEntry.Item -> mapOf(
                "label" to Variant(e.text),
                "enabled" to Variant(e.enabled),
                "visible" to Variant(true),
            )
        }

        override fun GetLayout(parentId: Int, recursionDepth: Int, propertyNames: List<String>): LayoutReply<UInt32, MenuLayout> {
            // The tree is flat: only the root lists children, and each child has none. Any nonzero
            // recursionDepth returns every entry, while 0 returns the root alone.
            val kids = if (parentId == 0 && recursionDepth != 0)
                entries.indices.map { Variant(MenuLayout(it + 1, itemProps(it + 1), emptyList()), "(ia{sv}av)") }
            else emptyList<Variant<*>>()
            return LayoutReply(
                UInt32(revision),
                MenuLayout(parentId, if (parentId == 0) mapOf("children-display" to Variant("submenu")) else itemProps(parentId), kids),
            )
        }

        // Unknown ids are not dropped; they come back with empty property maps.
        override fun GetGroupProperties(ids: List<Int>, propertyNames: List<String>): List<GroupProps> =
            ids.map { GroupProps(it, itemProps(it)) }

        // A missing item or property yields an empty-string Variant rather than an error.
        override fun GetProperty(id: Int, name: String): Variant<*> = itemProps(id)[name] ?: Variant("")

        override fun Event(id: Int, eventId: String, data: Variant<*>, timestamp: UInt32) {
            if (eventId != "clicked") return
            // The id is resolved against the current entries. If update replaced the list after
            // the host fetched its layout, the id may now name a different entry or none.
            val item = entries.getOrNull(id - 1) as? TrayEntry.Item ?: return
            // The handler runs on its own daemon thread, so the D-Bus call returns at once and the
            // thread cannot keep the JVM alive. Exceptions from onClick are discarded.
            if (item.enabled) Thread { runCatching { item.onClick() } }.apply { isDaemon = true }.start()
        }

        // Returning false tells the host that no layout refresh is needed before the menu opens.
        override fun AboutToShow(id: Int) = false

        // Fixed root-object properties returned by Get and GetAll. Version 3 is the dbusmenu
        // protocol version advertised to the host.
        private val menuProps = mapOf(
            "Version" to Variant(UInt32(3L)),
            "TextDirection" to Variant("ltr"),
            "Status" to Variant("normal"),
            "IconThemePath" to Variant(emptyList<String>(), "as"),
        )

        @Suppress("UNCHECKED_CAST")
        override fun <A> Get(iface: String, name: String): A =
            menuProps[name] as? A ?: throw DBusExecutionException("No such property $name")

        override fun <A> Set(iface: String, name: String, value: A) {}
        override fun GetAll(iface: String): Map<String, Variant<*>> = menuProps
    }

    companion object {
        const val ITEM = "/StatusNotifierItem"
        const val MENU = "/MenuBar"
        // Icon sizes offered to the tray.
        val SIZES = listOf(16, 22, 24, 32, 48, 64)

        /** Image -> StatusNotifierItem pixmap: big-endian ARGB, bytes a,r,g,b per pixel. */
        fun toPixmap(img: BufferedImage, size: Int): Pixmap {
            // The image is stretched to size×size whatever its aspect ratio, using bicubic
            // interpolation.
            val s = BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB)
            val g = s.createGraphics()
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
            g.drawImage(img, 0, 0, size, size, null)
            g.dispose()
            // Four bytes per pixel, written row by row, so size 16 needs 1024 bytes.
            val out = ByteArray(size * size * 4)
            var i = 0
            for (y in 0 until size) for (x in 0 until size) {
                val p = s.getRGB(x, y)
                // getRGB packs each pixel as 0xAARRGGBB; the shifts emit alpha, red, green and
                // blue in that order. For example, 0x80FF0000 becomes 0x80, 0xFF, 0x00, 0x00.
                out[i++] = (p ushr 24).toByte()
                out[i++] = (p ushr 16).toByte()
                out[i++] = (p ushr 8).toByte()
                out[i++] = p.toByte()
            }
            return Pixmap(size, size, out)
        }
    }
}
