/*
 * Holds direct references to the order screen's views and to its status card, each looked up once
 * at construction. Every lookup uses requireViewById, which throws IllegalArgumentException when
 * an id is absent. A layout change that drops or renames a view therefore fails when the binding
 * is built, not later when the view is used.
 */
package ie.welvitec.welvitec_android.databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import ie.welvitec.welvitec_android.R
import ie.welvitec.welvitec_android.features.submitorder.view.OrderStatusProgressView

/** What view binding would generate for fragment_submit_order.xml and its status card. */
class FragmentSubmitOrderBinding(val root: NestedScrollView) {
    val titleState: TextView = root.requireViewById(R.id.title_state)
    val progress: ProgressBar = root.requireViewById(R.id.progress)
    val additionalText: TextView = root.requireViewById(R.id.additional_text)
    /**
     * The status card gets its own binding, so its ids are searched only inside the order_status
     * subtree.
     */
    val orderStatus = LayoutOrderStatusBinding(root.requireViewById(R.id.order_status))
    val formerOrderStatusGroup: LinearLayout = root.requireViewById(R.id.former_order_status_group)
    val submitOrderFlags: ImageView = root.requireViewById(R.id.submit_order_flags)
    val authorisePaymentBtn: Button = root.requireViewById(R.id.authorise_payment_btn)
    val viewReceipt: Button = root.requireViewById(R.id.view_receipt)
    val cancelOrder: Button = root.requireViewById(R.id.cancel_order)
    val okButton: Button = root.requireViewById(R.id.ok_button)

    companion object {
        // The cast holds when attachToParent is false or parent is null. With true and a parent,
        // inflate returns the parent rather than the new layout.
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            FragmentSubmitOrderBinding(
                inflater.inflate(R.layout.fragment_submit_order, parent, attachToParent) as NestedScrollView
            )
    }
}

class LayoutOrderStatusBinding(val root: LinearLayout) {
    val imageView: ImageView = root.requireViewById(R.id.image_view)
    val title: TextView = root.requireViewById(R.id.title)
    val description: TextView = root.requireViewById(R.id.description)
    val eta: TextView = root.requireViewById(R.id.eta)
    val progress: OrderStatusProgressView = root.requireViewById(R.id.progress)
}
