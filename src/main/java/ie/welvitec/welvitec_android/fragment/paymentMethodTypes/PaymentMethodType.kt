/*
 * Payment kinds and the strings that order data and payloads are compared against.
 */
package ie.welvitec.welvitec_android.fragment.paymentMethodTypes

enum class PaymentMethodType(val type: String) {
    CASH("cash"),
    CARD("card")
}
