package widget

import android.view.MenuItem
import menu.MenuCallback
import menu.MenuEntry
import menu.MenuModel

interface MenuItemHoverListener {
    fun postDelayedAction(token: MenuModel, runnable: MenuEntry)
    fun removeCallbacks(token: MenuModel, pPayload: MenuItem?)
}

interface OnMenuItemClickListener

interface MenuItemClickHandler

interface MenuHandler

class ActionMenuHost(@JvmField val menu: MenuModel, @JvmField var callback: MenuCallback?)
