/*
 * Stores the functional-data choice in the private welvitec preferences; it reads false until
 * saved. apply updates memory at once and writes to disk in the background.
 */
package ie.welvitec.welvitec_android.util

import android.content.Context

private const val KEY_FUNCTIONAL_DATA = "functionalDataSelection"

class SharedPreferenceManager(context: Context) {
    private val preferences = context.getSharedPreferences("welvitec", Context.MODE_PRIVATE)

    val functionalDataSelection: Boolean
        get() = preferences.getBoolean(KEY_FUNCTIONAL_DATA, false)

    fun saveFunctionalDataSelection(isChecked: Boolean) =
        preferences.edit().putBoolean(KEY_FUNCTIONAL_DATA, isChecked).apply()
}
