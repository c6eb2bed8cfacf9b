/*
 * Order server endpoints keyed by order id, built by Retrofit in appModule with the WLID header.
 * Functions that return a plain type throw HttpException on a non-2xx reply, which
 * SubmitOrderViewModel turns into the server's message. status is wrapped in Response, so it never
 * throws on a status code and its body() is null for an empty or error reply.
 */
package ie.welvitec.welvitec_android.features.submitorder.data

import ie.welvitec.welvitec_android.data.dto.previousorder.PreviousOrderDto
import ie.welvitec.welvitec_android.features.submitorder.domain.model.OrderStatus
import ie.welvitec.welvitec_android.features.submitorder.view.model.SubmitOrderData
import ie.welvitec.welvitec_android.model.net.SubmitOrderResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface OrderApi {
    /**
     * The whole SubmitOrderData goes as the JSON body, with the same order id also in the path.
     */
    @POST("api/orders/{orderId}/submit")
    suspend fun submit(@Path("orderId") orderId: Int, @Body payment: SubmitOrderData): SubmitOrderResponse

    @GET("api/orders/{orderId}")
    suspend fun details(@Path("orderId") orderId: Int): PreviousOrderDto

    @GET("api/orders/{orderId}/state")
    suspend fun state(@Path("orderId") orderId: Int): SubmitOrderResponse

    /** No content when the order has no status to show. */
    @GET("api/orders/{orderId}/status")
    suspend fun status(@Path("orderId") orderId: Int): Response<OrderStatus>

    /**
     * Returns nothing on success; elapsedSeconds travels as a query parameter, and a failure
     * throws HttpException.
     */
    @POST("api/orders/{orderId}/cancel")
    suspend fun cancel(@Path("orderId") orderId: Int, @Query("elapsedSeconds") elapsedSeconds: Int)
}
