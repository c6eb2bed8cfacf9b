package ie.welvitec.welvitec_android.model

/** Filled by the checkout screens; the order screen reads the restaurant from it. */
class Basket {
    var restaurantKt: Restaurant? = null

    fun clearBasket() {
        // Also removes the call-restaurant row the next time an order is shown.
        restaurantKt = null
    }

    companion object {
        private val instance = Basket()
        fun getInstance() = instance
    }
}

data class Restaurant(val name: String, val phoneNumber: String?)
