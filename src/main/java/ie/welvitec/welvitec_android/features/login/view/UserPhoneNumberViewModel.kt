/*
 * Backs a phone-number entry screen by exposing LiveData for the terms text, remember-me flags,
 * prefilled number, validation error, confirm-button state and a one-shot navigation event. On
 * construction it sets the terms and remember-me values only when appConfig exists, disables the
 * button and prefills the number field. Each text change stores the raw text and runs
 * verifyNumber. That method checks characters, country code and length in turn, and stops at the
 * first failure with an error string id and a disabled button. A number matching the configured
 * prefix and exact length emits navigation straight away, without waiting for the button.
 */
package ie.welvitec.welvitec_android.features.login.view

import android.text.Spanned
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import ie.welvitec.welvitec_android.R
import ie.welvitec.welvitec_android.common.BaseViewModel
import ie.welvitec.welvitec_android.features.login.domain.analytics.StartLoginTrackingEvent
import ie.welvitec.welvitec_android.features.login.domain.usecases.TermsConditionUseCase
import ie.welvitec.welvitec_android.livedata.Event
import ie.welvitec.welvitec_android.livedata.toEvent
import ie.welvitec.welvitec_android.model.AppSettings
import ie.welvitec.welvitec_android.util.SharedPreferenceManager

class UserPhoneNumberViewModel(
    private val startLoginTrackingEvent: StartLoginTrackingEvent,
    private val termsConditionUseCase: TermsConditionUseCase,
    private val sharedPreferenceManager: SharedPreferenceManager,
    appSettings: AppSettings
) : BaseViewModel(appSettings) {

    companion object {
        /**
         * Minimum raw text length, spaces and symbols included, at which the confirm button is
         * enabled.
         */
        const val DEFAULT_DONE_BUTTON_ACTIVE_COUNT = 8
        const val PLUS = "+"
        const val ZERO = "0"
    }

    private val _termMessage = MutableLiveData<Spanned>()
    private val _errorMessage = MutableLiveData<Int?>()
    private val _isConfirmPhoneButtonEnabled = MutableLiveData<Boolean>()
    private val _navigateToSmsAcquisitionScreen = MutableLiveData<Event<Unit>>()
    /**
     * First value is the stored functional-data choice; second is the GDPR flag from appConfig.
     */
    private val _rememberMeSetting = MutableLiveData<Pair<Boolean, Boolean>>()
    private val _phoneNumber = MutableLiveData<String?>()

    val isConfirmPhoneButtonEnabled: LiveData<Boolean> = _isConfirmPhoneButtonEnabled
    val rememberMeSetting: LiveData<Pair<Boolean, Boolean>> = _rememberMeSetting
    val phoneNumber: LiveData<String?> = _phoneNumber
    /**
     * Last raw text typed. It stays empty until the first change, so initialisePhoneNumber falls
     * back to the prefix.
     */
    private var userPhoneNumber = ""

    val termMessage: LiveData<Spanned>
        get() = _termMessage

    val errorMessage: LiveData<Int?>
        get() = _errorMessage

    val navigateToSmsAcquisitionScreen: LiveData<Event<Unit>>
        get() = _navigateToSmsAcquisitionScreen

    init {
        // Without appConfig, termMessage and rememberMeSetting are never given a value here.
        appSettings.appConfig?.let {
            _termMessage.value = termsConditionUseCase.invoke()
            _rememberMeSetting.value =
                sharedPreferenceManager.functionalDataSelection to it.isGDPRCompliant
        }
        _isConfirmPhoneButtonEnabled.value = false
        initialisePhoneNumber()
    }

    fun initialisePhoneNumber() {
        // Reuses typed text if there is any. Otherwise it uses the configured prefix, and "+" when
        // the config, phoneNumberConfig or prefix is missing or the prefix is empty. For example,
        // prefix "" gives "+".
        _phoneNumber.value =
            userPhoneNumber.ifEmpty {
                appSettings.appConfig?.phoneNumberConfig?.prefix?.ifEmpty { PLUS } ?: PLUS
            }
    }

    fun saveFunctionalDataSelection(isChecked: Boolean) {
        sharedPreferenceManager.saveFunctionalDataSelection(isChecked)
    }

    fun logStartLogin(previousView: String) {
        startLoginTrackingEvent.invoke(previousView)
    }

    private fun goToSmsAcquisitionScreen() {
        _navigateToSmsAcquisitionScreen.value = Unit.toEvent()
    }

    @Suppress("UNUSED_PARAMETER")
    fun onPhoneNumberTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        userPhoneNumber = s.toString()
        verifyNumber(s.toString())
    }

    private fun verifyNumber(number: String) {
        // Stripping is only for the digit check; the later checks use the raw number. For example,
        // "+353 87-1" becomes "353871".
        val numberFormatted =
            number.replace("\\s+".toRegex(), "")
                .replace("-".toRegex(), "")
                .replace("\\+".toRegex(), "")
        // Text that is empty after stripping, such as "+" alone, passes this check.
        if (numberFormatted.isNotEmpty() && !numberFormatted.matches("[0-9]+".toRegex())) {
            _errorMessage.value =
                R.string.Wrong_number_format_Please_enter_correct_number
            _isConfirmPhoneButtonEnabled.value = false
            return
        }
        // Checked on the raw text, so "+ 0" with a space is not caught here.
        if (number.startsWith("+$ZERO")) {
            _errorMessage.value = R.string.Invalid_country_code
            _isConfirmPhoneButtonEnabled.value = false
            return
        }
        // Raw length, so spaces and hyphens count toward the 16 limit.
        if (number.length > 16) {
            _errorMessage.value =
                R.string.Wrong_number_format_Please_enter_correct_number
            _isConfirmPhoneButtonEnabled.value = false
            return
        }

        // Error is cleared before the config match, so a valid number shows no error whether or
        // not it navigates.
        _errorMessage.value = null
        appSettings.appConfig?.let { appConfig ->
            if (appConfig.phoneNumberConfig != null
                && appConfig.phoneNumberConfig.prefix != null
            ) {
                val phoneNumberConfig =
                    appConfig.phoneNumberConfig
                // Requires an exact raw length match. Every text change that still matches emits a
                // new navigation event.
                if (number.startsWith(phoneNumberConfig.prefix)
                    && number.length == phoneNumberConfig.length
                ) {
                    // If prefix and length is valid take user directly to sms acquisition
                    goToSmsAcquisitionScreen()
                }
            }
        }
        // Runs even after navigation is emitted. For example, "+3538712" has length 8 and enables
        // the button.
        _isConfirmPhoneButtonEnabled.value = number.length >= DEFAULT_DONE_BUTTON_ACTIVE_COUNT
    }
}
