/*
 * Keeps the last menu reported closed, replacing any earlier one, and hands back the optional
 * window callback it was given. ProviderBuilder only stores its provider id, auth instance and
 * code.
 */
package support

import com.google.firebase.auth.FirebaseAuth
import menu.MenuModel

class ActivityDelegate(private val windowCallback: WindowCallback?) {
    @JvmField
    var closedMenu: MenuModel? = null

    fun onActionMenuClosed(menu: MenuModel) {
        closedMenu = menu
    }

    fun getWindowCallback(): WindowCallback? = windowCallback

    fun interface WindowCallback {
        fun onMenuOpened(featureId: Int, menu: MenuModel): Boolean
    }
}

class ProviderBuilder(@JvmField val providerId: String, @JvmField val auth: FirebaseAuth, @JvmField val code: Int)
