/*
 * Exception carrying the message from an order server error body; the message may be null.
 */
package ie.welvitec.welvitec_android.model

class ServerError(message: String?) : Exception(message)
