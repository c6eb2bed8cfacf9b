/*
 * Puts SubmitOrderFragment into the fragment container, with the launch extras as its arguments.
 * It also serves as NavigationHandler for its fragments, which BaseFragment.attachToActivity gets
 * by casting the activity.
 */
package ie.welvitec.welvitec_android

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import ie.welvitec.welvitec_android.features.submitorder.view.SubmitOrderFragment

/** Launched with an order's extras (SubmitOrderFragment's keys), it opens the order screen. */
class MainActivity : AppCompatActivity(), NavigationHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(requireViewById(R.id.toolbar))
        val extras = intent.extras
        // On recreation savedInstanceState is non-null and the FragmentManager restores the
        // fragment itself, so adding it again would stack a duplicate. Without extras the
        // container stays empty.
        if (savedInstanceState == null && extras != null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, SubmitOrderFragment().apply { arguments = extras })
                .addToBackStack(null)
                .commit()
        }
    }

    override fun setToolbarMode(mode: NavigationHandler.ToolbarMode) {
        // OVERLAP: the content goes up under the toolbar.
        requireViewById<View>(R.id.fragment_container).setPadding(0, 0, 0, 0)
    }

    override fun closeFragment(fragment: Fragment) {
        supportFragmentManager.popBackStack()
    }
}
