/*
 * Tests the order confirmation screen against the local order server on port 8089: each test opens
 * an order by id, then reads the screen's texts, taps labelled controls or confirms dialogs, and
 * checks the fragments left, the intents started and the log lines written. JUnit makes a new
 * instance per test, so every test gets a freshly started server and log record, and stopServer
 * frees the port for the next one.
 */
package ie.welvitec.welvitec_android

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import androidx.core.view.isVisible
import ie.welvitec.welvitec_android.model.Basket
import ie.welvitec.welvitec_android.model.Restaurant
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.OrderServer
import java.io.File
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class SubmitOrderFragmentTest {
    /**
     * Started while the instance is built, before any launch; edits a test makes to its orders are
     * dropped, since the next instance parses the file again.
     */
    private val server = OrderServer(File("stubs/orders.json"), 8089).start()
    private val logged = recordLog()
    private val application = RuntimeEnvironment.getApplication()

    /**
     * Basket is a shared singleton and okEmptiesTheBasketAndGoesToTheRootScreen clears it, so
     * every test sets the restaurant again.
     */
    init {
        Basket.getInstance().restaurantKt = Restaurant("Pizza Corner", "+35315550100")
    }

    @After
    fun stopServer() = server.stop()

    @Test
    fun submittedOrderIsShown() {
        val screen = launchOrder(1001).get().screen()
        val shown = listOf(
            "Order placed", "Thank you! Your order has been sent to the restaurant.", "Delivery to: 4 Elm Park, Dublin 4",
            "Margherita  11.00\nExtra cheese, Olives\nPizza Corner", "Voucher WELCOME5  -5.00", "Total  14.00",
            "View receipt", "Cancel order", "OK"
        )
        // Filtering keeps the screen's order and repeats, so a missing, duplicated or misplaced
        // line fails, while other lines are ignored.
        assertEquals(shown, screen.filter { it in shown })
        assertEquals(1, logged.count { it.startsWith("event purchase [1001") })
    }

    @Test
    fun failedSubmissionClosesTheScreen() {
        // The server holds no order 999 and answers 404 with "Unknown order", which is expected in
        // the dialog.
        val activity = launchOrder(999).get()
        assertTrue("Unknown order" in dialogTexts())
        activity.confirmDialog()
        assertTrue(activity.supportFragmentManager.fragments.isEmpty())
    }

    @Test
    fun cancelClosesTheScreenWithinThePeriodOnly() {
        val activity = launchOrder(1001).get()
        activity.tap("Cancel order")
        assertTrue(activity.supportFragmentManager.fragments.isEmpty())
        assertTrue(logged.any { it.startsWith("event purchase cancelled [1001") })
        // The server allows a cancel only while less than cancelOrderPeriodSeconds have passed
        // since submit, so 1003 is expected to be outside its period and get the 409 message.
        launchOrder(1003).get().tap("Cancel order")
        assertTrue("The time to cancel this order is over" in dialogTexts())
    }

    @Test
    fun okEmptiesTheBasketAndGoesToTheRootScreen() {
        val activity = launchOrder(1001).get()
        activity.tap("OK")
        assertNull(Basket.getInstance().restaurantKt)
        assertTrue(activity.supportFragmentManager.fragments.isEmpty())
    }

    @Test
    fun receiptOpensInTheBrowser() {
        launchOrder(1001).get().tap("View receipt")
        assertEquals("http://localhost:8089/receipt/R-1001", shadowOf(application).nextStartedActivity.dataString)
    }

    @Test
    fun cardPaymentIsAuthorisedInTheBrowser() {
        val url = "http://localhost:8089/authorise/1002"
        // Without a resolvable activity for this VIEW intent there is no browser, as
        // withoutBrowserThePaymentFails shows.
        val browser = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser" } }
        shadowOf(application.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url)), browser)
        val controller = launchOrder(1002, "card")
        val activity = controller.get()
        assertTrue("Please authorise your card payment to place the order" in activity.screen())
        activity.tap("Authorise payment")
        assertEquals(url, shadowOf(application).nextStartedActivity.dataString)
        // Fetching the page does what the browser would: the server marks 1002 authorised, so its
        // next state carries no redirectUri.
        URL(url).readText()
        // The placed screen is expected only after a pause and resume, as on a return from the
        // browser.
        controller.pause().resume()
        settle(activity)
        val placed = listOf("Order placed", "Collection from: 12 Main Street, Dublin", "Total Visa ending 4242  12.50")
        assertTrue(activity.screen().containsAll(placed))
    }

    @Test
    fun withoutBrowserThePaymentFails() {
        val activity = launchOrder(1002, "card").get()
        activity.tap("Authorise payment")
        assertTrue("Your device does not have a web browser installed" in dialogTexts())
        activity.confirmDialog()
        assertTrue("The payment could not be authorised" in dialogTexts())
    }

    @Test
    fun orderStatusIsShownWhenTheOrderHasOne() {
        // This is the same object the server sends for /status, so removing imageUrl changes what
        // the first load sees.
        val status = server.orders.getValue(1001).getAsJsonObject("status")
        val imageUrl = status.remove("imageUrl")
        val controller = launchOrder(1001)
        val activity = controller.get()
        assertTrue(activity.screen().containsAll(listOf("Preparing", "Ready in about 25 minutes")))
        status.add("imageUrl", imageUrl)
        controller.pause().resume()
        settle(activity)
        assertTrue(activity.requireViewById<View>(R.id.image_view).isVisible)
        // Order 1003 is expected to show no status block at all.
        assertFalse(launchOrder(1003).get().requireViewById<View>(R.id.order_status).isVisible)
    }

    @Test
    fun restaurantIsCalledFromTheOrder() {
        launchOrder(1001).get().tap("Call Pizza Corner: +35315550100")
        val call = shadowOf(application).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL to "tel:+35315550100", call.action to call.dataString)
    }
}
