package ie.welvitec.welvitec_android

import ie.welvitec.welvitec_android.model.Basket
import ie.welvitec.welvitec_android.model.Restaurant
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.OrderServer
import java.io.File

/** The app's start: order 1001 of the sample file, placed with the order server's stand-in. */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun placeOrder() {
        val server = OrderServer(File("stubs/orders.json"), 8089).start()
        // The order screen takes the restaurant's name and phone number from the basket singleton,
        // so it is set before launching.
        Basket.getInstance().restaurantKt = Restaurant("Pizza Corner", "+35315550100")
        println(launchOrder(1001).get().screen().joinToString("\n", "\n--- order screen ---\n", "\n---"))
        server.stop()
    }
}
