/*
 * Supplies a fixed WLID value of 11700 through a read-only getter.
 */
package ie.welvitec.welvitec_android.features.addressinternational.domain.util

class BuildConfigWrapper {
    val WLID: Int
        get() {
            return 11700
        }
}
