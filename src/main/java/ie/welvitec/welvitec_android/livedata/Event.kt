/*
 * One-shot wrapper: consume marks the content handled and peek reads it without marking, so
 * observers can skip events already consumed.
 */
package ie.welvitec.welvitec_android.livedata

class Event<T>(private val content: T) {
    var consumed = false
        private set

    fun peek(): T = content

    fun consume(): T {
        consumed = true
        return content
    }
}

fun <T> T.toEvent() = Event(this)
