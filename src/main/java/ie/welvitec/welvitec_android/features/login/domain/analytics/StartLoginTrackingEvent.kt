/*
 * Logs a start-login event through the shared tracker, tagged with the given previousView value.
 */
package ie.welvitec.welvitec_android.features.login.domain.analytics

import ie.welvitec.welvitec_android.util.WelvitecEventTracker

class StartLoginTrackingEvent(private val eventTracker: WelvitecEventTracker) {
    operator fun invoke(previousView: String) = eventTracker.logEvent("start login", previousView)
}
