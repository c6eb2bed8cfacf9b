/*
 * A progress bar for the order status steps, drawn as a horizontal bar because the constructor
 * passes the horizontal widget style as its default style.
 */
package ie.welvitec.welvitec_android.features.submitorder.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

class OrderStatusProgressView(context: Context, attrs: AttributeSet?) :
    ProgressBar(context, attrs, 0, android.R.style.Widget_ProgressBar_Horizontal) {

    fun render(current: Int, total: Int) {
        // max is set first because ProgressBar clamps progress to the current max. With max 2,
        // render(3, 5) would otherwise leave progress at 2.
        max = total
        progress = current
    }
}
