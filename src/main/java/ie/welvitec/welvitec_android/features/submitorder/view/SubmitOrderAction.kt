/*
 * Callback that SubmitOrderAdapter invokes when its call-restaurant row is tapped.
 */
package ie.welvitec.welvitec_android.features.submitorder.view

interface SubmitOrderAction {
    fun makePhoneCall(phoneNumber: String)
}
