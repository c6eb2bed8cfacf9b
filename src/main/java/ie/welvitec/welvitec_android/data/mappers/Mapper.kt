/*
 * Takes and returns Any, so each implementation settles its own input and output types and may
 * return null.
 */
package ie.welvitec.welvitec_android.data.mappers

interface Mapper {
    fun map(input: Any): Any?
}
