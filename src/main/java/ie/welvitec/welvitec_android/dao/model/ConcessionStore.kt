/*
 * Store data attached to an order item; SubmitOrderAdapter prints only its name.
 */
package ie.welvitec.welvitec_android.dao.model

data class ConcessionStore(
    val id: Long,
    val name: String,
    val address: String?,
    val email: String,
    val imageUrl: String?
)
