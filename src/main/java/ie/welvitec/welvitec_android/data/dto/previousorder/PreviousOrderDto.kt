/*
 * Gson shapes for an order's details as OrderApi.details returns them, and SubmitOrderViewModel
 * passes them with the submit reply to OrderMapper. Helper members derive the payment kind and
 * each item's extras text and total.
 */
package ie.welvitec.welvitec_android.data.dto.previousorder

import ie.welvitec.welvitec_android.fragment.paymentMethodTypes.PaymentMethodType

data class PreviousOrderDto(
    val previousOrderItemVms: List<PreviousOrderItemDto>,
    val deliveryLocationAddressString: String?,
    val onlineOrderingFee: Double?,
    val deliveryAmount: Double?,
    val tipAmount: Double?,
    val totalTax: Double?,
    val totalAmount: Double,
    val paymentMethodType: String,
    val paymentAccountDescription: String?,
    val receiptCode: String?
) {
    val paymentType: PaymentType
        get() = if (paymentMethodType == PaymentMethodType.CARD.type) PaymentType.Card else PaymentType.Other

    sealed class PaymentType {
        object Card : PaymentType()
        object Other : PaymentType()
    }
}

data class PreviousOrderItemDto(
    val name: String,
    val price: Double,
    val itemType: String?,
    val extras: List<PreviousOrderItemDto>?,
    val concessionStore: ConcessionStoreDto?
) {
    fun isProductItem() = itemType == PRODUCT

    /**
     * Null when extras are null or empty; otherwise the names are joined with a comma and a space,
     * so extras Cheese and Bacon give "Cheese, Bacon".
     */
    fun extraIngredients() = extras?.takeIf { it.isNotEmpty() }?.joinToString { it.name }

    /**
     * Adds only the direct extras' prices, not extras of extras: price 8.5 with extras 1.0 and 0.5
     * gives 10.0.
     */
    fun getPriceIncludingExtras(): Double? = price + (extras?.sumOf { it.price } ?: 0.0)

    companion object {
        const val PRODUCT = "product"
    }
}

data class ConcessionStoreDto(val id: Long, val name: String, val storeDescription: String?, val imageUrl: String?)
