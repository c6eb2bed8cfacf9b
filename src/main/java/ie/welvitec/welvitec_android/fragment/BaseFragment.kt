/*
 * Common base for screens: once the view exists it sets up toolbar navigation, then actions, in
 * that order. attachToActivity must run before mNavigationHandler or mToolbar is used. It needs an
 * activity that implements NavigationHandler and has R.id.toolbar, as MainActivity does.
 */
package ie.welvitec.welvitec_android.fragment

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import ie.welvitec.welvitec_android.NavigationHandler
import ie.welvitec.welvitec_android.R

abstract class BaseFragment : Fragment() {
    /**
     * Reading either field before attachToActivity throws UninitializedPropertyAccessException.
     */
    lateinit var mNavigationHandler: NavigationHandler
    lateinit var mToolbar: Toolbar

    abstract fun getLayoutResourceId(): Int

    abstract fun initActions(savedInstanceState: Bundle?)

    abstract fun initToolbarNavigation()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initToolbarNavigation()
        initActions(savedInstanceState)
    }

    fun attachToActivity() {
        // Throws ClassCastException when the host activity is not a NavigationHandler.
        mNavigationHandler = requireActivity() as NavigationHandler
        mToolbar = requireActivity().requireViewById(R.id.toolbar)
    }

    fun removeToolbarTitle() {
        mToolbar.title = ""
    }

    fun showUserMessage(message: String, callback: (MaterialDialog, WhichButton) -> Unit, cancelable: Boolean) {
        MaterialDialog(requireContext()).show {
            message(text = message)
            // The dialog has only a positive button, so the callback runs only from it, always
            // with POSITIVE. Passing false for cancelable blocks dismissal by back press or an
            // outside tap.
            positiveButton(R.string.Ok) { callback(it, WhichButton.POSITIVE) }
            cancelable(cancelable)
        }
    }
}
