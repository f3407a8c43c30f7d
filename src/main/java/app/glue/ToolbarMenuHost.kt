/*
 * Holds one Window.Callback, set at construction and exposed as a field.
 */
package app.glue

import android.view.Window

class ToolbarMenuHost(@JvmField val windowCallback: Window.Callback)
