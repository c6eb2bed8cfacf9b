/*
 * Tints a drawable with a colour resource as a side effect of construction, and does nothing when
 * the context or the drawable is null. mutate keeps the tint off other drawables that share its
 * state.
 */
package ie.welvitec.welvitec_android.features.submitorder.view

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

class TintBackgroundColor(context: Context?, drawable: Drawable?, @ColorRes colorRes: Int) {
    init {
        if (context != null) drawable?.mutate()?.setTint(ContextCompat.getColor(context, colorRes))
    }
}
