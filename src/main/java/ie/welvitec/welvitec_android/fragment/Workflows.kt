package ie.welvitec.welvitec_android.fragment

import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import ie.welvitec.welvitec_android.MainActivity
import ie.welvitec.welvitec_android.NavigationHandler

/**
 * A null name with INCLUSIVE empties the whole back stack; the pop runs after the call returns.
 * activity wins when given.
 */
object Workflows {
    /** Back to the app's root screen: every fragment on the back stack is closed. */
    @Suppress("UNUSED_PARAMETER")
    fun openRootScreen(
        mainActivity: MainActivity,
        navigationHandler: NavigationHandler,
        activity: FragmentActivity?,
        deliveryLocationId: Int?
    ) {
        (activity ?: mainActivity).supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }
}
