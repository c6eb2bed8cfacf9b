/*
 * Identifies a delivery location; SubmitOrderViewModel hands the order's one back when OK is
 * tapped.
 */
package ie.welvitec.welvitec_android.features.deliveryaddress.domain.model

data class DeliveryAddressDto(val deliveryLocationId: Int)
