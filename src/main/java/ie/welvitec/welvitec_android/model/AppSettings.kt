/*
 * Process-wide settings held in one companion instance, which the Koin single also hands out.
 * WelvitecApplication fills appConfig before Koin starts.
 */
package ie.welvitec.welvitec_android.model

import ie.welvitec.welvitec_android.features.deliveryaddress.domain.model.DeliveryAddressDto

class AppSettings {
    var appConfig: AppConfig? = null
    var deprecatedCurrentAddress: DeliveryAddressDto? = null

    companion object {
        private val instance = AppSettings()
        fun getInstance() = instance
    }
}

/** Read at start from res/raw/app_config.json. */
data class AppConfig(val isGDPRCompliant: Boolean, val phoneNumberConfig: PhoneNumberConfig?)

/**
 * Gson fills it, so a length missing from the JSON reads as 0.
 */
data class PhoneNumberConfig(val prefix: String?, val length: Int)
