/*
 * Reply to the submit and state calls. Its orderId selects the details fetched next, and both feed
 * OrderMapper.
 */
package ie.welvitec.welvitec_android.model.net

data class SubmitOrderResponse(
    val orderId: Int,
    val orderPlacedMessage: String?,
    val displayRateAppControl: Boolean,
    val deliveryType: Int,
    val restaurantAddress: String?,
    val cancelOrderPeriodSeconds: Int?,
    val redirectUri: String?
)
