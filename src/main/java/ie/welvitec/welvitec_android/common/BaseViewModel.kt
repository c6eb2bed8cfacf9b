/*
 * Base for view models that need the shared AppSettings, given through the constructor.
 */
package ie.welvitec.welvitec_android.common

import androidx.lifecycle.ViewModel
import ie.welvitec.welvitec_android.model.AppSettings

abstract class BaseViewModel(protected val appSettings: AppSettings) : ViewModel()
