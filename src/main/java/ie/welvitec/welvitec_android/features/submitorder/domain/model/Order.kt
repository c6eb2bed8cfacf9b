/*
 * Domain shapes that OrderMapper builds from the submit reply and the order details, and that the
 * order screen renders. SubmitOrderAdapter labels the address by its DeliveryType, skips null
 * fees, and shows voucher and price as a label and an amount.
 */
package ie.welvitec.welvitec_android.features.submitorder.domain.model

import ie.welvitec.welvitec_android.dao.model.ConcessionStore

sealed class DeliveryType {
    object Collect : DeliveryType()
    object Delivery : DeliveryType()
}

/**
 * A non-null redirectUri means the card payment still needs authorising. A non-null
 * cancelOrderPeriodSeconds turns on the cancel buttons and the countdown.
 */
data class Order(
    val orderId: Int,
    val orderPlaceMessageTitle: String?,
    val customerNeedsToRateOrder: Boolean,
    val address: Pair<DeliveryType, String?>,
    val items: List<OrderItem>,
    val fees: Fees,
    val voucher: OrderItem?,
    val price: OrderItem,
    val cancelOrderPeriodSeconds: Int?,
    val redirectUri: String?,
    val receiptCode: String?
) {
    data class Fees(
        val onlineOrderingFee: Double?,
        val deliveryAmount: Double?,
        val tipAmount: Double?,
        val totalTax: Double?
    )
}

data class OrderItem(
    val name: String? = null,
    val extraIngredients: String?,
    val priceIncludingExtras: Double,
    val concessionStore: ConcessionStore? = null
)

data class OrderStatus(
    val statusName: String,
    val description: String?,
    val timeDescription: String?,
    val progress: Progress,
    val imageUrl: String?
) {
    /**
     * Step currentStatus out of numberStatusToBeDisplayed, for example 2 of 4.
     */
    data class Progress(val currentStatus: Int, val numberStatusToBeDisplayed: Int)
}
