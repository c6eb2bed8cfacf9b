/*
 * Lets a fragment ask its host activity to change the toolbar layout or to close it.
 */
package ie.welvitec.welvitec_android

import androidx.fragment.app.Fragment

interface NavigationHandler {
    enum class ToolbarMode { OVERLAP }

    fun setToolbarMode(mode: ToolbarMode)

    fun closeFragment(fragment: Fragment)
}
