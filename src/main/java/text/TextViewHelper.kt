/*
 * Holds one TextView, fixed at construction and exposed as a field.
 */
package text

import android.widget.TextView

class TextViewHelper(@JvmField val view: TextView)
