/*
 * Drives the order screen over the order server. Each call runs through request, which counts
 * running calls for the loader and sends failures to an error handler. Each submit or state reply
 * goes through show, which fetches and maps the details, then either asks for card authorisation
 * or reports the order placed. awaitingAuthorisation holds the order while a redirect is pending
 * and gates the authorisation methods. The view observes the LiveData fields.
 */
package ie.welvitec.welvitec_android.features.submitorder.view

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.JsonObject
import ie.welvitec.welvitec_android.R
import ie.welvitec.welvitec_android.features.deliveryaddress.domain.model.DeliveryAddressDto
import ie.welvitec.welvitec_android.features.submitorder.data.OrderApi
import ie.welvitec.welvitec_android.features.submitorder.domain.mapper.OrderMapper
import ie.welvitec.welvitec_android.features.submitorder.domain.model.Order
import ie.welvitec.welvitec_android.features.submitorder.domain.model.OrderStatus
import ie.welvitec.welvitec_android.features.submitorder.view.model.SubmitOrderData
import ie.welvitec.welvitec_android.features.submitorder.view.model.SubmitOrderViewState
import ie.welvitec.welvitec_android.fragment.paymentMethodTypes.PaymentMethodType
import ie.welvitec.welvitec_android.livedata.Event
import ie.welvitec.welvitec_android.livedata.toEvent
import ie.welvitec.welvitec_android.model.ServerError
import ie.welvitec.welvitec_android.model.net.SubmitOrderResponse
import kotlinx.coroutines.launch
import retrofit2.HttpException

/** Submits the order as soon as it is created and follows it until it is placed or cancelled. */
class SubmitOrderViewModel(
    private val submitOrderData: SubmitOrderData,
    private val orderApi: OrderApi,
    private val orderMapper: OrderMapper,
    private val context: Context
) : ViewModel() {

    val viewState: LiveData<SubmitOrderViewState> = MutableLiveData()
    val onStartCancelTimer: LiveData<Int> = MutableLiveData()
    val onLogPurchaseSuccess: LiveData<SubmitOrderData> = MutableLiveData()
    val onSubmitOrderFailed: LiveData<String> = MutableLiveData()
    val onCancelOrderSuccess: LiveData<Unit> = MutableLiveData()
    val onCancelOrderFailed: LiveData<Throwable> = MutableLiveData()
    val onShowLoader: LiveData<Boolean> = MutableLiveData()
    val onOkButtonTapped: LiveData<DeliveryAddressDto?> = MutableLiveData()
    val onViewReceiptTapped: LiveData<Event<String>> = MutableLiveData()
    val onCancelOrderStarted: LiveData<SubmitOrderData> = MutableLiveData()
    val onOpenStripeUrl: LiveData<String> = MutableLiveData()
    val onNoBrowserInstalled: LiveData<Unit> = MutableLiveData()
    /**
     * Null when the server sends no status or the request fails.
     */
    val orderStatus: LiveData<OrderStatus?> = MutableLiveData()

    /**
     * Last order shown, read by onViewReceiptTapped.
     */
    private var order: Order? = null
    /**
     * Non-null only while the shown order has a redirectUri. It is cleared once an order is placed
     * or no browser is found, and from then on checkRedirectOrderState, handleCardDetails and
     * onAuthorizedPaymentTapped do nothing.
     */
    private var awaitingAuthorisation: Order? = null
    /**
     * Requests launched and not yet finished.
     */
    private var runningRequests = 0

    init {
        // Running from init means each new view model submits once. A configuration change keeps
        // the same view model, so it does not submit again.
        request { show(orderApi.submit(submitOrderData.orderId, submitOrderData)) }
    }

    fun checkRedirectOrderState() {
        // If the reply no longer has a redirectUri, show moves on to the placed state; otherwise
        // authorisation is shown again.
        if (awaitingAuthorisation != null) request { show(orderApi.state(submitOrderData.orderId)) }
    }

    /**
     * A failed call emits null rather than an error, and body() is null for an empty reply, so in
     * both cases no status is shown.
     */
    fun fetchOrderStatus() =
        request({ orderStatus.emit(null) }) { orderStatus.emit(orderApi.status(submitOrderData.orderId).body()) }

    fun handleCardDetails() {
        if (submitOrderData.paymentType == PaymentMethodType.CARD.type) awaitingAuthorisation?.let { showAuthorisation(it) }
    }

    fun onAuthorizedPaymentTapped() {
        val url = awaitingAuthorisation?.redirectUri ?: return
        // Checks that some app can open the URL before asking the view to open it.
        if (Intent(Intent.ACTION_VIEW, Uri.parse(url)).resolveActivity(context.packageManager) != null) {
            onOpenStripeUrl.emit(url)
        } else {
            onNoBrowserInstalled.emit(Unit)
        }
    }

    /** Without a browser the payment can't be authorised, so the order fails. */
    fun onNoBrowserFound() {
        awaitingAuthorisation = null
        onSubmitOrderFailed.emit(context.getString(R.string.The_payment_could_not_be_authorised))
    }

    /**
     * The started event goes out before the call, and success only after cancel returns without
     * throwing. Failures reach onCancelOrderFailed, not onSubmitOrderFailed.
     */
    fun cancelOrder(elapsedSeconds: Int) {
        onCancelOrderStarted.emit(submitOrderData)
        request({ onCancelOrderFailed.emit(it.toServerError()) }) {
            orderApi.cancel(submitOrderData.orderId, elapsedSeconds)
            onCancelOrderSuccess.emit(Unit)
        }
    }

    fun okButtonTapped() {
        onOkButtonTapped.emit(submitOrderData.deliveryAddress)
    }

    fun onViewReceiptTapped() {
        order?.receiptCode?.let {
            // Appends receipt/ and the code directly to the server URL, which relies on the
            // trailing slash Retrofit also needs. The Event wrapper lets the observer mark it
            // consumed.
            onViewReceiptTapped.emit((context.getString(R.string.order_server_url) + "receipt/" + it).toEvent())
        }
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in. NEW_TASK is required because
     * the context is the Application, not an activity.
     */
    fun makePhoneCall(phoneNumber: String) = context.startActivity(
        Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phoneNumber")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    )

    private suspend fun show(response: SubmitOrderResponse) {
        // Details are fetched with the orderId taken from the reply, and both replies reach the
        // mapper as one pair.
        val order = orderMapper.map(response to orderApi.details(response.orderId))
        this.order = order
        if (order.redirectUri != null) {
            awaitingAuthorisation = order
            showAuthorisation(order)
            return
        }
        // Clearing it makes later checkRedirectOrderState calls do nothing, so a placed order is
        // not fetched and logged again through that path.
        awaitingAuthorisation = null
        val cancelPeriod = order.cancelOrderPeriodSeconds
        viewState.emit(SubmitOrderViewState(
            titleStateId = R.string.Order_placed,
            orderItems = order,
            additionalText = order.orderPlaceMessageTitle,
            isOkButtonEnabled = true,
            isOkButtonVisible = true,
            isReceiptButtonVisible = order.receiptCode != null,
            areCanceledButtonsHidden = cancelPeriod == null,
            canceledGroupState = cancelPeriod?.let { SubmitOrderViewState.CanceledGroupState(R.string.Cancel_order) }
        ))
        onLogPurchaseSuccess.emit(submitOrderData)
        // The countdown starts only when the server gives a cancel period; a period of 30 emits
        // 30.
        cancelPeriod?.let { onStartCancelTimer.emit(it) }
    }

    private fun showAuthorisation(order: Order) {
        // When called from show, that request is still counted, so progress shows. From
        // handleCardDetails, it shows only if another request is running.
        viewState.emit(SubmitOrderViewState(
            titleStateId = R.string.Authorise_payment,
            orderItems = order,
            additionalTextId = R.string.Please_authorise_your_card_payment,
            isProgressVisible = runningRequests > 0,
            isAuthorisePaymentButtonVisible = true
        ))
    }

    /** The view model alone sets its LiveData. */
    private fun <T> LiveData<T>.emit(value: T) {
        (this as MutableLiveData<T>).value = value
    }

    /**
     * viewModelScope runs on the main thread, so emit may call setValue, and its work is cancelled
     * when the view model is cleared. With submit and status both running the counter is 2: the
     * first to finish emits true and the second emits false.
     */
    private fun request(onError: (Exception) -> Unit = ::onRequestFailed, block: suspend () -> Unit) =
        viewModelScope.launch {
            onShowLoader.emit(++runningRequests > 0)
            try {
                block()
            } catch (e: Exception) {
                // Every Exception is caught here, so a failed call reaches onError instead of
                // crashing the scope.
                onError(e)
            }
            onShowLoader.emit(--runningRequests > 0)
        }

    private fun onRequestFailed(e: Exception) {
        // Uses the message field of an HTTP error body such as {"message":"Closed"}. Without one,
        // or for a network error, the generic text is shown.
        val serverMessage = (e.toServerError() as? ServerError)?.message
        onSubmitOrderFailed.emit(serverMessage ?: context.getString(R.string.Sorry_the_order_could_not_be_placed))
    }

    /** The order server answers an error with a JSON body holding its message. */
    private fun Exception.toServerError() = (this as? HttpException)?.response()?.errorBody()?.string()
        ?.let { ServerError(Gson().fromJson(it, JsonObject::class.java)["message"]?.asString) } ?: this
}
