package menu

import android.os.Bundle
import android.os.Handler
import app.bridge.CompatAdapter
import app.glue.DispatchAdapter
import measurement.MeasurementService

open class MenuModel {
    @JvmField val subMenus = ArrayList<SubMenuModel>()
    @JvmField var closed = false

    // Closes this menu and every submenu under it.
    fun close(allMenus: Boolean) {
        closed = true
        subMenus.forEach { it.close(allMenus) }
    }
}

class MenuEntry(@JvmField val enabled: Boolean) {
    @JvmField
    var subMenu: SubMenuModel? = null
}

// The submenu that opens from item, an entry of parent.
class SubMenuModel(@JvmField val parent: MenuModel, @JvmField val item: MenuEntry) : MenuModel() {
    init {
        parent.subMenus.add(this)
        item.subMenu = this
    }

    fun getRootMenu(): MenuModel = if (parent is SubMenuModel) parent.getRootMenu() else parent
}

class PopupInfo(@JvmField val menu: MenuModel)

class CascadingPopup(@JvmField val handler: Handler) {
    @JvmField
    val shownMenus = ArrayList<PopupInfo>()
}

interface MenuCallback {
    fun onMenuClosed(menu: MenuModel, allMenusAreClosing: Boolean)
    fun onSubMenuOpen(menu: MenuModel): Boolean
}

// Fires after hovering entry of menu: the popup after it (next) closes, and an enabled entry with a
// submenu opens that submenu as the next shown popup.
class HoverCallback(
    @JvmField val adapter: DispatchAdapter,
    @JvmField val next: PopupInfo?,
    @JvmField val entry: MenuEntry,
    @JvmField val menu: MenuModel,
    @JvmField val code: Int
) : Runnable {
    override fun run() {
        val popup = adapter.target as CascadingPopup
        next?.menu?.close(false)
        popup.shownMenus.removeAll { it.menu.closed }
        val subMenu = entry.subMenu
        if (entry.enabled && subMenu != null) {
            subMenu.closed = false
            popup.shownMenus.add(PopupInfo(subMenu))
        }
    }
}

// Hands the event to the event store of the service that the adapter holds.
class DeferredCall(
    @JvmField val adapter: CompatAdapter,
    @JvmField val appId: String?,
    @JvmField val name: String?,
    @JvmField val params: Bundle?,
    @JvmField val code: Int
) : Runnable {
    override fun run() {
        (adapter.target as MeasurementService).events.logEvent("app", name, params, System.currentTimeMillis())
    }
}
