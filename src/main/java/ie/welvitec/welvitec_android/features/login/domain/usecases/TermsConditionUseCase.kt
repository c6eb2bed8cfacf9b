/*
 * Turns the terms-and-conditions string resource, written as HTML, into styled text. Legacy mode
 * separates block elements with blank lines.
 */
package ie.welvitec.welvitec_android.features.login.domain.usecases

import android.content.Context
import android.text.Spanned
import androidx.core.text.HtmlCompat
import ie.welvitec.welvitec_android.R

class TermsConditionUseCase(private val context: Context) {
    operator fun invoke(): Spanned =
        HtmlCompat.fromHtml(context.getString(R.string.terms_and_conditions), HtmlCompat.FROM_HTML_MODE_LEGACY)
}
