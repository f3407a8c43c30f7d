/*
 * Menu hover and click listener contracts, plus a host pairing a menu with its replaceable
 * callback.
 */
package widget

import android.view.MenuItem
import menu.MenuCallback
import menu.MenuEntry
import menu.MenuModel

interface MenuItemHoverListener {
    fun postDelayedAction(token: MenuModel, entry: MenuEntry)
    fun removeCallbacks(token: MenuModel, item: MenuItem?)
}

interface OnMenuItemClickListener

interface MenuItemClickHandler

interface MenuHandler

class ActionMenuHost(@JvmField val menu: MenuModel, @JvmField var callback: MenuCallback?)
