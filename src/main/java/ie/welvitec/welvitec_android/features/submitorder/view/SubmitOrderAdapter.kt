/*
 * Turns an Order into plain text rows for a RecyclerView: address, items, fees, voucher and total.
 * When the shared Basket holds a restaurant with a phone number, a last row dials it. Each row
 * carries an optional number, and only rows that have one get a click listener, which passes the
 * number to SubmitOrderAction.
 */
package ie.welvitec.welvitec_android.features.submitorder.view

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ie.welvitec.welvitec_android.R
import ie.welvitec.welvitec_android.features.submitorder.domain.model.DeliveryType
import ie.welvitec.welvitec_android.features.submitorder.domain.model.Order
import ie.welvitec.welvitec_android.model.Basket

class SubmitOrderAdapter(private val context: Context, private val action: SubmitOrderAction) :
    RecyclerView.Adapter<SubmitOrderAdapter.RowHolder>() {

    /** Each row's text, with the number to call when tapping it calls the restaurant. */
    private var rows = listOf<Pair<String, String?>>()

    /**
     * Builds into a local list and swaps it in at the end, so the field never holds a half-built
     * list; every row is then redrawn.
     */
    fun populateOrderItemDetails(order: Order) {
        val rows = mutableListOf<Pair<String, String?>>()
        val (deliveryType, address) = order.address
        val addressLabel = if (deliveryType == DeliveryType.Collect) R.string.Collection_from else R.string.Delivery_to
        rows += context.getString(addressLabel, address.orEmpty()) to null
        // Each item shows its name and price, then its extras and store name on their own lines
        // when present: Burger at 10.5 with Cheese gives "Burger  10.50" and "Cheese" on the next
        // line.
        order.items.forEach { item ->
            rows += listOfNotNull(
                "${item.name}  ${price(item.priceIncludingExtras)}", item.extraIngredients, item.concessionStore?.name
            ).joinToString("\n") to null
        }
        // Only null fees are skipped, so a fee of 0.0 still gets a row.
        with(order.fees) {
            listOf(
                R.string.Service_fee to onlineOrderingFee, R.string.Delivery_fee to deliveryAmount,
                R.string.Tip to tipAmount, R.string.Tax to totalTax
            )
        }.forEach { (label, fee) -> if (fee != null) rows += "${context.getString(label)}  ${price(fee)}" to null }
        order.voucher?.let { rows += "${it.extraIngredients}  ${price(it.priceIncludingExtras)}" to null }
        // The price item's extraIngredients fills the Total string's argument, or an empty string
        // when null, and trim drops whitespace at either end before the amount is added.
        val total = context.getString(R.string.Total, order.price.extraIngredients.orEmpty()).trim()
        rows += "$total  ${price(order.price.priceIncludingExtras)}" to null
        Basket.getInstance().restaurantKt?.let { restaurant ->
            restaurant.phoneNumber?.let { rows += context.getString(R.string.Call_restaurant, restaurant.name, it) to it }
        }
        this.rows = rows
        notifyDataSetChanged()
    }

    /**
     * Uses two decimals in the default locale, so 3.5 shows as 3.50, or as 3,50 where the comma is
     * the decimal mark.
     */
    private fun price(value: Double) = "%.2f".format(value)

    override fun getItemCount() = rows.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        RowHolder(TextView(context).apply { setPadding(0, 16, 0, 16) })

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        val (text, phoneNumber) = rows[position]
        holder.text.text = text
        // Passing null for rows without a number clears a listener left on a recycled holder that
        // once showed the call row.
        holder.text.setOnClickListener(phoneNumber?.let { View.OnClickListener { action.makePhoneCall(phoneNumber) } })
    }

    class RowHolder(val text: TextView) : RecyclerView.ViewHolder(text)
}
