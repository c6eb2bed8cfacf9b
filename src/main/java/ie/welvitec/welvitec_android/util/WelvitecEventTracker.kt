/*
 * Writes each analytics event to the Timber log as its name and values. logFBPurchaseEvent(12.5,
 * "EUR") logs "event fb purchase [12.5, EUR]". One shared instance serves Koin, EventTrackerUtils
 * and direct getInstance callers.
 */
package ie.welvitec.welvitec_android.util

import timber.log.Timber

/** Stand-in for the analytics services, which are not part of this app: it logs each event. */
class WelvitecEventTracker {
    /**
     * The vararg array becomes a list so the values print as [a, b] instead of as an array
     * reference.
     */
    fun logEvent(name: String, vararg values: Any?) = Timber.i("event %s %s", name, values.toList())

    fun logFBPurchaseEvent(totalPrice: Double, currency: String) =
        logEvent("fb purchase", totalPrice, currency)

    fun logGoogleAnalyticsPurchaseEvent(orderId: String, totalPrice: Double, deliveryFee: Double, currency: String) =
        logEvent("purchase", orderId, totalPrice, deliveryFee, currency)

    fun logGoogleAnalyticPurchaseAdditionalEvent(
        orderId: String, label: String, type: String, totalPrice: Double, currency: String
    ) = logEvent("purchase additional", orderId, label, type, totalPrice, currency)

    fun logPurchaseCancelled(orderId: String, totalPrice: Double, deliveryFee: Double, currency: String) =
        logEvent("purchase cancelled", orderId, totalPrice, deliveryFee, currency)

    companion object {
        private val instance = WelvitecEventTracker()
        fun getInstance() = instance
    }
}

/**
 * Logging helpers that use the shared tracker without injection.
 */
object EventTrackerUtils {
    fun openOrderPlacedScreen() = WelvitecEventTracker.getInstance().logEvent("order placed screen")

    fun logCancelOrder(restaurantName: String, totalPrice: Double) =
        WelvitecEventTracker.getInstance().logEvent("cancel order", restaurantName, totalPrice)
}
