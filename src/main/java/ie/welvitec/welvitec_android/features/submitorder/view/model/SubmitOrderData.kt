/*
 * The order payload that SubmitOrderViewModel receives at creation and sends as the submit body.
 * It sits beside the immutable screen state that the view model emits.
 */
package ie.welvitec.welvitec_android.features.submitorder.view.model

import androidx.annotation.StringRes
import ie.welvitec.welvitec_android.features.deliveryaddress.domain.model.DeliveryAddressDto
import ie.welvitec.welvitec_android.features.submitorder.domain.model.Order

/**
 * paymentType is compared with PaymentMethodType.CARD's string, and deliveryAddress may be null
 * when the OK button hands it back.
 */
data class SubmitOrderData(
    val paymentId: Int,
    val chefNotes: String,
    val paymentMethodId: String?,
    val physicalRestaurantId: Long,
    val totalPrice: Double,
    val orderId: Int,
    val isoCurrencyCode: String,
    val typeOfPurchase: Int,
    val deliveryFee: Double,
    val deliveryAddress: DeliveryAddressDto?,
    val paymentType: String
)

/**
 * The defaults describe a bare state: nothing shown and cancel buttons hidden. Placed states set
 * additionalText and authorisation states set additionalTextId.
 */
data class SubmitOrderViewState(
    @StringRes val titleStateId: Int,
    val orderItems: Order? = null,
    val additionalText: String? = null,
    @StringRes val additionalTextId: Int? = null,
    val isProgressVisible: Boolean = false,
    val isOkButtonEnabled: Boolean = false,
    val isOkButtonVisible: Boolean = false,
    val isAuthorisePaymentButtonVisible: Boolean = false,
    val isReceiptButtonVisible: Boolean = false,
    val areCanceledButtonsHidden: Boolean = true,
    val canceledGroupState: CanceledGroupState? = null
) {
    data class CanceledGroupState(@StringRes val buttonCancelText: Int?)
}
