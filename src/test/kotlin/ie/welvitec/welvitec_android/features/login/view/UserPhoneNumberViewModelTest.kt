/*
 * Tests the login phone number step through a view model taken from Koin, driving it as typing
 * would and reading the values of its error message, confirm button, SMS navigation event, seeded
 * number, terms text and remember-me pair.
 */
package ie.welvitec.welvitec_android.features.login.view

import android.text.style.URLSpan
import ie.welvitec.welvitec_android.R
import ie.welvitec.welvitec_android.recordLog
import ie.welvitec.welvitec_android.model.AppConfig
import ie.welvitec.welvitec_android.model.AppSettings
import ie.welvitec.welvitec_android.model.PhoneNumberConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent.get
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UserPhoneNumberViewModelTest {
    private fun viewModel(): UserPhoneNumberViewModel = get(UserPhoneNumberViewModel::class.java)

    /**
     * Arguments follow Android's onTextChanged order (start, before, count), as if the whole
     * number were typed over empty text.
     */
    private fun UserPhoneNumberViewModel.type(number: String) = onPhoneNumberTextChanged(number, 0, 0, number.length)

    @Test
    fun numberCheck() {
        val wrongFormat = R.string.Wrong_number_format_Please_enter_correct_number
        val viewModel = viewModel()
        // Each entry maps typed text to the expected error resource (null for none) and button
        // state; all run on one view model, each after the last.
        mapOf(
            "" to (null to false), "+353 87-12a" to (wrongFormat to false), "+0871234567" to (R.string.Invalid_country_code to false),
            "+353 87 123 45 678" to (wrongFormat to false), "+353871" to (null to false), "+353 87-1" to (null to true)
        ).forEach { (number, expected) ->
            viewModel.type(number)
            // The number is the failure message, so a broken case names itself.
            assertEquals(number, expected, viewModel.errorMessage.value to viewModel.isConfirmPhoneButtonEnabled.value)
        }
        assertNull(viewModel.navigateToSmsAcquisitionScreen.value)
    }

    @Test
    fun configuredPrefixAndLengthGoStraightToSms() {
        val viewModel = viewModel()
        viewModel.type("+353 8712345")
        assertNull(viewModel.navigateToSmsAcquisitionScreen.value)
        // A number of the configured prefix and length sets an unconsumed navigation event with no
        // press of the confirm button.
        viewModel.type("+353871234567")
        assertFalse(viewModel.navigateToSmsAcquisitionScreen.value!!.consumed)
    }

    @Test
    fun phoneNumberIsSeededWithThePrefix() {
        val viewModel = viewModel()
        assertEquals("+353", viewModel.phoneNumber.value)
        viewModel.type("+35387")
        viewModel.initialisePhoneNumber()
        assertEquals("+35387", viewModel.phoneNumber.value)
        // AppSettings is a shared singleton, so a view model fetched later starts from "+" alone
        // with an empty prefix.
        AppSettings.getInstance().appConfig = AppConfig(false, PhoneNumberConfig("", 8))
        assertEquals("+", viewModel().phoneNumber.value)
    }

    @Test
    fun termsAndRememberMeChoice() {
        val viewModel = viewModel()
        val terms = viewModel.termMessage.value!!
        assertEquals(2, terms.getSpans(0, terms.length, URLSpan::class.java).size)
        assertEquals(false to true, viewModel.rememberMeSetting.value)
        viewModel.saveFunctionalDataSelection(true)
        // A new view model reads the saved choice, so the selection outlives the instance that
        // made it.
        assertEquals(true to true, viewModel().rememberMeSetting.value)
    }

    @Test
    fun startOfLoginIsLogged() {
        val logged = recordLog()
        viewModel().logStartLogin("menu")
        assertEquals(listOf("event start login [menu]"), logged)
    }
}
