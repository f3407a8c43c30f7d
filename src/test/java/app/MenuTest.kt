/*
 * Checks the menu adapters against Robolectric's main looper: hover timing on a cascading popup,
 * item dispatch through a toolbar or a window callback, and the open and close callbacks of two
 * CompatAdapter kinds. The init block marks root and then first as shown, so every hover test
 * reads the popup's state against that pair.
 */
package app

import android.os.Handler
import android.os.Looper
import android.view.Window
import androidx.appcompat.widget.Toolbar
import app.bridge.CompatAdapter
import app.glue.DispatchAdapter
import app.glue.ToolbarMenuHost
import menu.CascadingPopup
import menu.MenuEntry
import menu.MenuModel
import menu.PopupInfo
import menu.SubMenuModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import support.ActivityDelegate
import widget.ActionMenuHost
import java.lang.reflect.Proxy
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MenuTest {
    private val root = MenuModel()
    private val first = SubMenuModel(root, MenuEntry(true))
    private val second = SubMenuModel(root, MenuEntry(true))
    private val popup = CascadingPopup(Handler(Looper.getMainLooper()))
    private val adapter = DispatchAdapter(popup, 0)
    /**
     * Time moves only by hand through this shadow, so posted hover actions run only when idleFor
     * or runToEndOfTasks reaches them.
     */
    private val looper = shadowOf(Looper.getMainLooper())

    init {
        // Root and its submenu first count as open, in that order, so hovering in root concerns
        // the popup that follows it.
        popup.shownMenus.add(PopupInfo(root))
        popup.shownMenus.add(PopupInfo(first))
    }

    private fun shown() = popup.shownMenus.map { it.menu }

    @Test
    fun hoverClosesTheNextPopupAndOpensTheSubmenuAfter200ms() {
        // At 199 ms nothing has run; the extra 1 ms reaches the 200 ms delay, when first closes
        // and second's submenu takes its place.
        adapter.postDelayedAction(root, second.item)
        looper.idleFor(Duration.ofMillis(199))
        assertEquals(listOf(root, first), shown())
        looper.idleFor(Duration.ofMillis(1))
        assertEquals(listOf(root, second), shown())
        assertTrue(first.closed)
    }

    @Test
    fun hoverBranches() {
        // A disabled entry opens nothing, but the next popup still closes.
        adapter.postDelayedAction(root, MenuEntry(false).also { SubMenuModel(root, it) })
        looper.runToEndOfTasks()
        assertEquals(listOf(root), shown())
        // A menu that is not shown posts nothing; removeCallbacks removes only that menu's action.
        adapter.postDelayedAction(second, second.item)
        // A zero next-task time means the looper holds nothing, so hovering in second, which is
        // not shown, scheduled no action.
        assertEquals(Duration.ZERO, looper.nextScheduledTaskTime)
        adapter.postDelayedAction(root, second.item)
        // Removal goes by menu: first's token leaves root's pending action in place, and root's
        // token clears it.
        adapter.removeCallbacks(first, null)
        assertTrue(looper.nextScheduledTaskTime > Duration.ZERO)
        adapter.removeCallbacks(root, null)
        assertEquals(Duration.ZERO, looper.nextScheduledTaskTime)
    }

    @Test
    fun dispatchMenuItem() {
        val calls = ArrayList<List<Any?>>()
        // Every Window.Callback call lands here with its argument list and answers true, so the
        // size of calls shows how far dispatch got.
        val window = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Window.Callback::class.java)) { _, _, args ->
            calls.add(args.toList())
            true
        } as Window.Callback
        val item = RoboMenuItem()
        val forward = DispatchAdapter(ToolbarMenuHost(window), 1)
        assertTrue(forward.dispatchMenuItem(item))
        // The window host with kind 1 forwards the item as one call with the arguments 0 and item.
        assertEquals(listOf(listOf(0, item)), calls)
        // A toolbar host whose check returns true consumes the click before A0. With false, the
        // click falls through to A0 and reaches the window. With no A0, dispatch gives false.
        assertTrue(DispatchAdapter(Toolbar({ true }, forward), 0).dispatchMenuItem(item))
        assertEquals(1, calls.size)
        assertTrue(DispatchAdapter(Toolbar({ false }, forward), 0).dispatchMenuItem(item))
        assertEquals(2, calls.size)
        assertFalse(DispatchAdapter(Toolbar({ false }), 0).dispatchMenuItem(item))
    }

    @Test
    fun activityDelegateKind() {
        val opened = ArrayList<Pair<Int, MenuModel>>()
        val delegate = ActivityDelegate { id, m -> opened.add(id to m) }
        val adapter = CompatAdapter(1, delegate)
        adapter.onMenuClosed(first, false)
        assertSame(first, delegate.closedMenu)
        assertTrue(adapter.onSubMenuOpen(second))
        // The delegate's callback gets id 108 and the submenu, and the open still reports true
        // when the delegate has no callback.
        assertEquals(listOf(108 to second), opened)
        assertTrue(CompatAdapter(1, ActivityDelegate(null)).onSubMenuOpen(second))
    }

    @Test
    fun actionMenuHostKind() {
        val delegate = ActivityDelegate { _, _ -> true }
        val host = ActionMenuHost(root, CompatAdapter(1, delegate))
        val adapter = CompatAdapter(0, host)
        val nested = SubMenuModel(first, MenuEntry(true))
        // Closing nested with true closes the whole tree from root, and the inner adapter's
        // delegate records nested.
        adapter.onMenuClosed(nested, true)
        assertTrue(root.closed && first.closed && second.closed && nested.closed)
        assertSame(nested, delegate.closedMenu)
        // Root itself is refused, and a submenu opens only while the host has a callback; the last
        // close only has to not throw.
        assertFalse(adapter.onSubMenuOpen(root))
        assertTrue(adapter.onSubMenuOpen(first))
        host.callback = null
        assertFalse(adapter.onSubMenuOpen(first))
        adapter.onMenuClosed(root, false)
    }
}
