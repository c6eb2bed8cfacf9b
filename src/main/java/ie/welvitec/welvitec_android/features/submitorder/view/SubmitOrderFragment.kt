/*
 * Shows the result of a submitted order and lets the user follow, cancel, pay for or confirm it.
 * The order details are read from the fragment arguments into a SubmitOrderData, which is handed
 * to a Koin-injected SubmitOrderViewModel. The view model drives everything else through LiveData
 * streams, and the fragment turns them into view updates, a cancel countdown, analytics calls,
 * browser intents, dialogs and navigation. Two pieces of state are shared: the binding, which is
 * valid only between onCreateView and onDestroyView, and cancelTimer, which is set by
 * startTimeProgress and later read by onCancelOrderStarted and onDestroyView.
 */
package ie.welvitec.welvitec_android.features.submitorder.view

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.annotation.StringRes
import androidx.core.view.isVisible
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.MaterialDialog
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.gson.Gson

import ie.welvitec.welvitec_android.MainActivity
import ie.welvitec.welvitec_android.NavigationHandler
import ie.welvitec.welvitec_android.R
import ie.welvitec.welvitec_android.databinding.FragmentSubmitOrderBinding
import ie.welvitec.welvitec_android.features.deliveryaddress.domain.model.DeliveryAddressDto
import ie.welvitec.welvitec_android.features.submitorder.domain.model.OrderStatus
import ie.welvitec.welvitec_android.features.submitorder.view.model.SubmitOrderData
import ie.welvitec.welvitec_android.features.submitorder.view.model.SubmitOrderViewState
import ie.welvitec.welvitec_android.fragment.BaseFragment
import ie.welvitec.welvitec_android.fragment.Workflows
import ie.welvitec.welvitec_android.fragment.paymentMethodTypes.PaymentMethodType
import ie.welvitec.welvitec_android.model.AppSettings
import ie.welvitec.welvitec_android.model.Basket
import ie.welvitec.welvitec_android.model.ServerError
import ie.welvitec.welvitec_android.util.EventTrackerUtils
import ie.welvitec.welvitec_android.util.WelvitecEventTracker

import io.sentry.Sentry
import io.sentry.SentryLevel

import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

import timber.log.Timber

/**
 * Also acts as the SubmitOrderAction callback for the adapter, which routes phone-call requests
 * from list rows back to the view model.
 */
class SubmitOrderFragment : BaseFragment(), SubmitOrderAction {

    /**
     * Argument keys the caller must use when building the fragment's Bundle; getSubmitOrderData
     * reads each one back.
     */
    companion object {
        const val ARG_KEY_PAYMENT_ID = "paymentId"
        const val ARG_KEY_CHEF_NOTES = "chefNotes"
        const val ARG_PAYMENT_METHOD_ID = "paymentMethodId"
        const val ARG_PHYSICAL_RESTAURANT_ID = "physicalRestaurantId"
        const val ARG_KEY_TOTAL_PRICE = "totalPrice"
        const val ARG_KEY_ORDER_ID = "orderId"
        const val ARG_KEY_TYPE = "collectionOrDelivery"

        const val ARG_KEY_PAYMENT_TYPE = "paymentType"
        const val ARG_ADDRESS = "address"

        const val ARG_KEY_DELIVERY_FEE = "deliveryFee"
    }

    /**
     * Nullable backing field for the view binding; the non-null accessor below throws if it is
     * used before onCreateView or after onDestroyView.
     */
    private var _binding: FragmentSubmitOrderBinding? = null
    private val binding get() = _binding!!

    private lateinit var adapter: SubmitOrderAdapter
    /**
     * Created lazily, so getSubmitOrderData first runs when bindViews touches the view model;
     * requireArguments throws if no Bundle was set.
     */
    private val submitOrderViewModel: SubmitOrderViewModel by viewModel { parametersOf(getSubmitOrderData()) }

    /**
     * Assigned only in startTimeProgress, so any code that reads it assumes the view model has
     * already emitted onStartCancelTimer.
     */
    private lateinit var cancelTimer: CountDownTimer

    /**
     * The view is inflated through view binding in onCreateView instead of from a layout id.
     */
    override fun getLayoutResourceId(): Int = 0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflated without attaching to the container, because the framework adds the returned
        // root itself.
        _binding= FragmentSubmitOrderBinding.inflate(inflater, container, false)
        adapter = SubmitOrderAdapter(requireContext(), this)
        attachToActivity()
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setUpRecycleView()
        bindViews()
    }

    /**
     * Missing keys fall back to Bundle defaults: 0 for Int, 0L for Long, 0.0 for Double, and null
     * for paymentMethodId. The payment type defaults to the CASH type. A missing
     * collectionOrDelivery therefore reads as 0, which logPurchaseSuccess reports as a delivery
     * order.
     */
    private fun getSubmitOrderData(): SubmitOrderData {
        return SubmitOrderData(
            paymentId = requireArguments().getInt(ARG_KEY_PAYMENT_ID),
            chefNotes = requireArguments().getString(ARG_KEY_CHEF_NOTES, ""),
            paymentMethodId = requireArguments().getString(ARG_PAYMENT_METHOD_ID),
            physicalRestaurantId = requireArguments().getLong(ARG_PHYSICAL_RESTAURANT_ID),
            totalPrice = requireArguments().getDouble(ARG_KEY_TOTAL_PRICE),
            orderId = requireArguments().getInt(ARG_KEY_ORDER_ID),
            isoCurrencyCode = requireArguments().getString("arg.iso.currency.code", ""),
            typeOfPurchase = requireArguments().getInt(ARG_KEY_TYPE),
            deliveryFee = requireArguments().getDouble(ARG_KEY_DELIVERY_FEE),
            deliveryAddress = getDeliveryAddress(),
            paymentType = requireArguments().getString(
                ARG_KEY_PAYMENT_TYPE,
                PaymentMethodType.CASH.type
            )
        )
    }

    /**
     * The address arrives as a JSON string. When the key is absent, Gson returns null for the null
     * input, and the code falls back to the globally stored current address.
     */
    private fun getDeliveryAddress(): DeliveryAddressDto? {
        if (arguments != null) {
            val argumentAddress: DeliveryAddressDto? = Gson().fromJson(
                requireArguments().getString(ARG_ADDRESS),
                DeliveryAddressDto::class.java
            )
            if (argumentAddress != null) {
                return argumentAddress
            }
        }
        return AppSettings.getInstance().deprecatedCurrentAddress
    }

    private fun setUpRecycleView() {
        with(requireView().findViewById<RecyclerView>(R.id.recycler_view)) {
            layoutManager = LinearLayoutManager(this@SubmitOrderFragment.context)
        }
        requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter
    }

    private fun bindViews() {
        // Every observer is bound to viewLifecycleOwner, so callbacks stop once the view is
        // destroyed and never reach the nulled binding.
        submitOrderViewModel.apply {
            viewState.observe(viewLifecycleOwner, Observer { renderViewState(it) })
            onStartCancelTimer.observe(viewLifecycleOwner, Observer { startTimeProgress(it) })
            onLogPurchaseSuccess.observe(viewLifecycleOwner, Observer { logPurchaseSuccess(it) })
            onSubmitOrderFailed.observe(viewLifecycleOwner, Observer { onSubmitOrderFailed(it) })
            onCancelOrderSuccess.observe(viewLifecycleOwner, Observer { onCancelOrderSuccess() })
            onCancelOrderFailed.observe(viewLifecycleOwner, Observer { onCancelOrderFailed(it) })
            onShowLoader.observe(viewLifecycleOwner, Observer {
                if (it) {
                    onShowLoader()
                } else {
                    onHideLoader()
                }
            })
            onOkButtonTapped.observe(viewLifecycleOwner, Observer {
                okOrder(it)
            })
            // LiveData re-delivers its last value to a new observer, for example after the view is
            // recreated, so the consumed flag keeps the receipt from opening a second time.
            onViewReceiptTapped.observe(viewLifecycleOwner, Observer { event ->
                if (!event.consumed) {
                    viewReceipt(event.peek())
                    event.consume()
                }
            })
            onCancelOrderStarted.observe(viewLifecycleOwner, Observer { onCancelOrderStarted(it) })
            onOpenStripeUrl.observe(viewLifecycleOwner, Observer { openStripeUrl(it) })
            onNoBrowserInstalled.observe(
                viewLifecycleOwner,
                Observer { handleNoBrowserFound() })
            orderStatus.observe(viewLifecycleOwner, Observer { renderOrderStatus(it) })
        }
    }

    /**
     * Order matters here. The cancel button is first shown or hidden from
     * areCanceledButtonsHidden, and then a non-null canceledGroupState forces it visible. With
     * hidden set to true and a group state present, the button still ends up visible. A null
     * orderItems leaves the adapter's current rows in place.
     */
    private fun renderViewState(viewState: SubmitOrderViewState) =
        with(binding) {
            progress.isVisible = viewState.isProgressVisible
            renderAdditionalText(viewState.additionalText, viewState.additionalTextId)
            okButton.isEnabled = viewState.isOkButtonEnabled
            okButton.isVisible = viewState.isOkButtonVisible
            titleState.text = getString(viewState.titleStateId)
            authorisePaymentBtn.isVisible = viewState.isAuthorisePaymentButtonVisible
            viewReceipt.isVisible = viewState.isReceiptButtonVisible
            hideCancelButtonsIfNecessary(viewState.areCanceledButtonsHidden)
            renderCancelButtonsGroup(viewState.canceledGroupState)
            viewState.orderItems?.let { orderDetails ->
                adapter.populateOrderItemDetails(orderDetails)
            }
        }

    /**
     * A non-null status shows the status card and hides the former status group. A null status
     * hides only the card and leaves formerOrderStatusGroup at whatever visibility it already had.
     */
    private fun renderOrderStatus(orderStatus: OrderStatus?) {
        if (orderStatus != null) {
            with(binding.orderStatus) {
                title.text = orderStatus.statusName
                description.text = orderStatus.description
                eta.text = orderStatus.timeDescription
                progress.render(
                    orderStatus.progress.currentStatus,
                    orderStatus.progress.numberStatusToBeDisplayed
                )
                val logoImageUrl = orderStatus.imageUrl
                // The image view is shown only when a URL exists. DiskCacheStrategy.ALL caches
                // both the original download and the resized result.
                if (logoImageUrl != null) {
                    imageView.isVisible = true
                    Glide.with(requireContext())
                        .load(logoImageUrl)
                        .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
                        .into(imageView)
                } else {
                    imageView.isVisible = false
                }
                root.isVisible = true
            }
            binding.formerOrderStatusGroup.isVisible = false

        } else {
            binding.orderStatus.root.isVisible = false
        }
    }

    /**
     * If both values are present, the resource id wins. For example, text "Ready soon" together
     * with an id displays the resource string.
     */
    private fun renderAdditionalText(additionalText: String?, @StringRes additionalTextId: Int?) =
        with(binding.additionalText) {
            //Don't show text view if both strings are null
            if (additionalText == null && additionalTextId == null) {
                isVisible = false
            } else {
                isVisible = true

                //Priority to string Id parameter
                val messageToDisplay: String? = additionalTextId?.let { getString(it) }
                    ?: additionalText
                text = messageToDisplay
            }
        }

    /**
     * Shows the cancel button when the flag is false and hides it when the flag is true;
     * renderCancelButtonsGroup may override this afterwards.
     */
    private fun hideCancelButtonsIfNecessary(shouldHideCancelButtons: Boolean) =
        with(binding) {
            cancelOrder.isVisible = shouldHideCancelButtons.not()
        }

    /**
     * A null state changes nothing, and a null buttonCancelText keeps the button's current label.
     */
    private fun renderCancelButtonsGroup(canceledGroupState: SubmitOrderViewState.CanceledGroupState?) =
        with(binding) {
            if (canceledGroupState != null) {
                cancelOrder.isVisible = true

                canceledGroupState.buttonCancelText?.let { buttonCancelText ->
                    cancelOrder.text = getString(buttonCancelText)
                }
            }
        }

    /**
     * The click handlers only notify the view model; the results come back through the observers
     * registered in bindViews.
     */
    override fun initActions(savedInstanceState: Bundle?) {
        Timber.d("initActions")
        EventTrackerUtils.openOrderPlacedScreen()
        TintBackgroundColor(context, binding.submitOrderFlags.background, R.color.primary)

        binding.okButton.setOnClickListener { submitOrderViewModel.okButtonTapped() }

        binding.viewReceipt.setOnClickListener { submitOrderViewModel.onViewReceiptTapped() }

        binding.authorisePaymentBtn.setOnClickListener { submitOrderViewModel.onAuthorizedPaymentTapped() }
    }

    /**
     * All three refreshes run on every resume, so coming back from the browser opened by
     * openStripeUrl or viewReceipt triggers a fresh check of redirect, status and card state.
     */
    override fun onResume() {
        super.onResume()
        submitOrderViewModel.apply {
            checkRedirectOrderState()
            fetchOrderStatus()
            handleCardDetails()
        }
        removeToolbarTitle()
    }

    /**
     * Removes the menu, the navigation icon and the toolbar itself, so the screen draws under an
     * overlapping, hidden toolbar.
     */
    override fun initToolbarNavigation() {
        setHasOptionsMenu(false)
        mNavigationHandler.setToolbarMode(NavigationHandler.ToolbarMode.OVERLAP)
        if (mToolbar.menu != null) {
            mToolbar.menu.clear()
            mToolbar.navigationIcon = null
            mToolbar.visibility = View.GONE
        }
    }

    /**
     * Sends the purchase to three trackers. A typeOfPurchase of 0 is labelled "Delivery order" and
     * any other value "Collection order", with the raw number also sent as text; for example, 1
     * gives "Collection order" and "1".
     */
    private fun logPurchaseSuccess(data: SubmitOrderData) {
        WelvitecEventTracker.getInstance()
            .logFBPurchaseEvent(data.totalPrice, data.isoCurrencyCode)
        WelvitecEventTracker.getInstance()
            .logGoogleAnalyticsPurchaseEvent(
                data.orderId.toString(),
                data.totalPrice,
                data.deliveryFee,
                data.isoCurrencyCode
            )
        WelvitecEventTracker.getInstance()
            .logGoogleAnalyticPurchaseAdditionalEvent(
                data.orderId.toString(),
                if (data.typeOfPurchase == 0) "Delivery order" else "Collection order",
                data.typeOfPurchase.toString(),
                data.totalPrice,
                data.isoCurrencyCode
            )
    }

    /**
     * The countdown enables cancelling for timeInSeconds. For example, with 30 seconds and 26999
     * ms left, onTick computes time = 30 - 26 = 4, because integer division truncates. Whatever
     * value time holds when the button is clicked is sent to cancelOrder.
     */
    private fun startTimeProgress(timeInSeconds: Int) {
        with(binding) {
            cancelOrder.isEnabled = true
            // Seconds elapsed since the timer started, sent along when the order is cancelled
            var time = 0

            // The 1000L literal makes the multiplication Long, so large second counts do not
            // overflow Int. Ticks arrive once per second.
            cancelTimer = object : CountDownTimer(timeInSeconds * 1000L, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    time = timeInSeconds - (millisUntilFinished / 1000).toInt()
                }

                // After expiry the listener stays attached, but the disabled button no longer
                // delivers clicks.
                override fun onFinish() {
                    binding.cancelOrder.isEnabled = false
                }
            }.start()

            cancelOrder.setOnClickListener {
                submitOrderViewModel.cancelOrder(time)
            }
        }
    }

    /**
     * Removing the listener first blocks repeated taps from sending a second cancel request.
     * Cancelling the timer assumes startTimeProgress already ran; otherwise the lateinit access
     * throws.
     */
    private fun onCancelOrderStarted(submitOrderData: SubmitOrderData) {
        binding.cancelOrder.setOnClickListener(null)
        cancelTimer.cancel()

        // Falls back to "No Name" when the basket holds no restaurant.
        EventTrackerUtils.logCancelOrder(
            Basket.getInstance().restaurantKt?.name ?: "No Name", submitOrderData.totalPrice
        )
        WelvitecEventTracker.getInstance().logPurchaseCancelled(
            submitOrderData.orderId.toString(),
            submitOrderData.totalPrice,
            submitOrderData.deliveryFee,
            submitOrderData.isoCurrencyCode
        )
    }

    /**
     * The basket is emptied before returning to the root screen. A null address passes a null
     * deliveryLocationId.
     */
    private fun okOrder(address: DeliveryAddressDto?) {
        Basket.getInstance().clearBasket()

        Workflows.openRootScreen(
            (requireActivity() as MainActivity),
            mNavigationHandler,
            activity,
            address?.deliveryLocationId
        )
    }

    /**
     * Uses the nullable context, so nothing happens if the fragment is already detached.
     */
    private fun viewReceipt(link: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
        context?.startActivity(intent)
    }

    override fun makePhoneCall(phoneNumber: String) {
        submitOrderViewModel.makePhoneCall(phoneNumber)
    }

    /**
     * Dismissing this dialog also closes the fragment, so every order error ends this screen.
     */
    private fun showOrderErrorDialog(message: String) {
        showUserMessage(message, { dialog: MaterialDialog, _ ->
            mNavigationHandler.closeFragment(this@SubmitOrderFragment)
            dialog.dismiss()
        }, false)
    }

    /**
     * The view model is told about the missing browser before the dialog closes.
     */
    private fun showDialogAboutNoBrowserFound(message: String) {
        showUserMessage(message, { dialog: MaterialDialog, _ ->
            submitOrderViewModel.onNoBrowserFound()
            dialog.dismiss()
        }, false)
    }

    private fun onSubmitOrderFailed(errorMessage: String) {
        Timber.d("onSubmitOrderFailed")
        showOrderErrorDialog(errorMessage)
    }

    private fun onCancelOrderSuccess() {
        Timber.d("onCancelOrderSuccess")
        mNavigationHandler.closeFragment(this@SubmitOrderFragment)
    }

    /**
     * A ServerError with a non-empty message shows that message, and the preceding check
     * guarantees the non-null assertion holds. Every other failure shows the generic cannot-cancel
     * string.
     */
    private fun onCancelOrderFailed(throwable: Throwable) {
        if (throwable is ServerError && !throwable.message.isNullOrEmpty()) {
            showOrderErrorDialog(throwable.message!!)
        } else {
            showOrderErrorDialog(getString(R.string.Sorry_the_order_can_not_be_canceled))
        }
    }

    /**
     * FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS keeps the payment page out of the recent-apps list.
     */
    private fun openStripeUrl(url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
        startActivity(intent)
    }

    /**
     * Reported to Sentry at ERROR level before the user sees the dialog.
     */
    private fun handleNoBrowserFound() {
        Sentry.captureMessage("NO BROWSER INSTALLED", SentryLevel.ERROR)
        val message = getString(R.string.Your_device_does_not_have_a_web_brower_installed)
        showDialogAboutNoBrowserFound(message)
    }

    private fun onShowLoader() { binding.progress.isVisible = true }
    private fun onHideLoader() { binding.progress.isVisible = false }

    /**
     * The timer is cancelled only if it was ever created, since the cancel countdown may never
     * have started. The binding is cleared so the destroyed view is not held.
     */
    override fun onDestroyView() {
        if (::cancelTimer.isInitialized) {
            cancelTimer.cancel()
        }
        _binding = null
        super.onDestroyView()
    }
}
