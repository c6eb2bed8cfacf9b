/*
 * Robolectric helpers that drive the order screen as a user would. They launch it with an order's
 * extras, wait until its loading bar is gone, read every visible text, tap a text, and read or
 * confirm the latest dialog. recordLog captures Timber messages so tests can check logged events.
 */
package ie.welvitec.welvitec_android

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.core.view.children
import androidx.core.view.isVisible
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import ie.welvitec.welvitec_android.features.submitorder.view.SubmitOrderFragment.Companion.ARG_ADDRESS
import ie.welvitec.welvitec_android.features.submitorder.view.SubmitOrderFragment.Companion.ARG_KEY_ORDER_ID
import ie.welvitec.welvitec_android.features.submitorder.view.SubmitOrderFragment.Companion.ARG_KEY_PAYMENT_TYPE
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import timber.log.Timber
import java.time.Duration

/** Opens the order screen as checkout does: MainActivity launched with the order's extras. */
fun launchOrder(orderId: Int, paymentType: String = "cash") = Robolectric.buildActivity(
    MainActivity::class.java,
    Intent().putExtras(
        bundleOf(ARG_KEY_ORDER_ID to orderId, ARG_KEY_PAYMENT_TYPE to paymentType, ARG_ADDRESS to """{"deliveryLocationId": 7}""")
    )
).setup().also { settle(it.get()) }

/** Runs the main looper until the screen's requests are done. */
fun settle(activity: MainActivity) {
    // Each round advances the main looper by 10 ms of clock time and sleeps 10 ms of real time, so
    // network calls on other threads can finish. The loop returns at the first round with no
    // visible progress view, or fails after 300 rounds.
    repeat(300) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        if (activity.findViewById<View>(R.id.progress)?.isVisible != true) return
        Thread.sleep(10)
    }
    fail("the order screen kept loading")
}

/**
 * Collects visible texts depth first. A hidden view drops its whole subtree, and buttons count as
 * TextViews, so their labels are included.
 */
fun View.texts(): List<String> = when {
    !isVisible -> emptyList()
    this is ViewGroup -> children.flatMap { it.texts() }.toList()
    this is TextView -> listOf(text.toString())
    else -> emptyList()
}

fun MainActivity.screen() = window.decorView.texts()

fun MainActivity.tap(text: String) {
    fun View.find(): List<View> = if (this is ViewGroup) children.flatMap { it.find() }.toList()
        else listOfNotNull(takeIf { it is TextView && it.text.toString() == text && it.hasOnClickListeners() })
    // single throws unless exactly one matching text has a click listener, so adapter rows without
    // a phone number never match.
    window.decorView.find().single().performClick()
    settle(this)
}

fun dialogTexts() = (ShadowDialog.getLatestDialog() as MaterialDialog).view.texts()

/**
 * Clicks the latest dialog's positive button, then waits for any requests the click starts.
 */
fun MainActivity.confirmDialog() = (ShadowDialog.getLatestDialog() as MaterialDialog)
    .getActionButton(WhichButton.POSITIVE).performClick().also { settle(this) }

fun recordLog() = mutableListOf<String>().also { logged ->
    Timber.plant(object : Timber.Tree() {
        // Collects each formatted message. The tree stays planted, so a later
        // WelvitecApplication.onCreate sees a tree and plants no DebugTree.
        override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
            logged += message
        }
    })
}
