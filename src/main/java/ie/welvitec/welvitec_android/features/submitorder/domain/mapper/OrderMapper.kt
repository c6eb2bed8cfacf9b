/*
 * Builds an Order domain model from a submit-order response paired with the request DTO that
 * produced it. The untyped map casts its input to that pair and delegates to the typed map. The
 * typed map takes the id, messages, rating flag, cancel period and redirect from the response, and
 * the items, fees, voucher, price and receipt code from the request. The address source depends on
 * the delivery type. Product lines become items, and the first non-product line becomes the
 * voucher.
 */
package ie.welvitec.welvitec_android.features.submitorder.domain.mapper

import ie.welvitec.welvitec_android.dao.model.ConcessionStore
import ie.welvitec.welvitec_android.data.dto.previousorder.ConcessionStoreDto
import ie.welvitec.welvitec_android.data.dto.previousorder.PreviousOrderDto
import ie.welvitec.welvitec_android.data.dto.previousorder.PreviousOrderItemDto
import ie.welvitec.welvitec_android.data.mappers.Mapper
import ie.welvitec.welvitec_android.features.submitorder.domain.model.DeliveryType
import ie.welvitec.welvitec_android.features.submitorder.domain.model.Order
import ie.welvitec.welvitec_android.features.submitorder.domain.model.OrderItem
import ie.welvitec.welvitec_android.model.net.SubmitOrderResponse

class OrderMapper : Mapper {
    @Suppress("UNCHECKED_CAST")
    override fun map(input: Any): Order? {
        // Input that is not a Pair throws ClassCastException; the pair's element types are not
        // checked at this point.
        return map(input as Pair<SubmitOrderResponse, PreviousOrderDto>)
    }

    fun map(input: Pair<SubmitOrderResponse, PreviousOrderDto>): Order {
        val (response, request) = input
        val deliveryType = mapOrderType(response.deliveryType)
        return Order(
            orderId = response.orderId,
            orderPlaceMessageTitle = response.orderPlacedMessage,
            customerNeedsToRateOrder = response.displayRateAppControl,
            address = mapAddress(deliveryType, response, request),
            items = mapPurchaseItems(request.previousOrderItemVms),
            fees = mapFees(request),
            voucher = mapVoucher(request.previousOrderItemVms),
            price = mapPrice(request),
            cancelOrderPeriodSeconds = response.cancelOrderPeriodSeconds,
            redirectUri = response.redirectUri,
            receiptCode = request.receiptCode
        )
    }

    private fun mapOrderType(deliveryType: Int): DeliveryType {
        // Only code 1 means Collect; any other value, such as 0 or 2, is treated as Delivery.
        return if (deliveryType == 1) DeliveryType.Collect else DeliveryType.Delivery
    }

    private fun mapAddress(
        deliveryType: DeliveryType,
        submitOrderResponse: SubmitOrderResponse,
        previousOrderDto: PreviousOrderDto
    ): Pair<DeliveryType, String?> {
        // Collect takes the restaurant address from the response; delivery takes the address
        // string from the request.
        return when (deliveryType) {
            is DeliveryType.Collect -> DeliveryType.Collect to submitOrderResponse.restaurantAddress
            else -> DeliveryType.Delivery to previousOrderDto.deliveryLocationAddressString
        }
    }

    private fun mapPurchaseItems(items: List<PreviousOrderItemDto>): List<OrderItem> {
        val list: MutableList<OrderItem> = mutableListOf()
        // Non-product lines are skipped, and product lines keep their input order.
        items.forEach { purchaseItem ->
            if (purchaseItem.isProductItem()) {
                OrderItem(
                    purchaseItem.name,
                    purchaseItem.extraIngredients(),
                    purchaseItem.getPriceIncludingExtras()!!,
                    mapConcessionStore(purchaseItem.concessionStore)
                ).apply {
                    list.add(this)
                }
            }
        }
        return list
    }

    private fun mapFees(previousOrderDto: PreviousOrderDto) =
        Order.Fees(
            previousOrderDto.onlineOrderingFee,
            previousOrderDto.deliveryAmount,
            previousOrderDto.tipAmount,
            previousOrderDto.totalTax
        )

    private fun mapVoucher(items: List<PreviousOrderItemDto>): OrderItem? {
        // Only the first non-product line is used, with its name placed in the extraIngredients
        // field. Returns null when every line is a product.
        return items.firstOrNull { purchaseLine -> purchaseLine.isProductItem().not() }?.let {
            OrderItem(
                extraIngredients = it.name,
                priceIncludingExtras = it.price
            )
        }
    }

    private fun mapPrice(previousOrderDto: PreviousOrderDto): OrderItem {
        // Card payments carry the account description as the label, and other types get an empty
        // label. The total is the same either way.
        return when (previousOrderDto.paymentType) {
            is PreviousOrderDto.PaymentType.Card -> {
                OrderItem(
                    extraIngredients = previousOrderDto.paymentAccountDescription,
                    priceIncludingExtras = previousOrderDto.totalAmount
                )
            }
            else -> {
                OrderItem(
                    extraIngredients = "",
                    priceIncludingExtras = previousOrderDto.totalAmount
                )
            }
        }
    }

    /**
     * A null DTO gives a null store. storeDescription becomes the address, and email is always
     * empty.
     */
    private fun mapConcessionStore(concessionStoreDto: ConcessionStoreDto?): ConcessionStore? {
        return if (concessionStoreDto != null) {
            concessionStoreDto.run {
                ConcessionStore(
                    id = id,
                    name = name,
                    address = storeDescription,
                    email = "",
                    imageUrl = imageUrl
                )
            }
        } else null
    }

}
