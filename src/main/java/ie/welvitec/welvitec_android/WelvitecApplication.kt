/*
 * Prepares the process at start: a logging tree, the app configuration parsed from a raw JSON
 * resource into the shared AppSettings, and a Koin container built from appModule. appModule wires
 * the order server client, which stamps every request with the white-label header, and the view
 * models. SubmitOrderViewModel receives its SubmitOrderData as a parameter when it is created.
 */
package ie.welvitec.welvitec_android

import android.app.Application
import com.google.gson.Gson
import ie.welvitec.welvitec_android.features.addressinternational.domain.util.BuildConfigWrapper
import ie.welvitec.welvitec_android.features.login.domain.analytics.StartLoginTrackingEvent
import ie.welvitec.welvitec_android.features.login.domain.usecases.TermsConditionUseCase
import ie.welvitec.welvitec_android.features.login.view.UserPhoneNumberViewModel
import ie.welvitec.welvitec_android.features.submitorder.data.OrderApi
import ie.welvitec.welvitec_android.features.submitorder.domain.mapper.OrderMapper
import ie.welvitec.welvitec_android.features.submitorder.view.SubmitOrderViewModel
import ie.welvitec.welvitec_android.features.submitorder.view.model.SubmitOrderData
import ie.welvitec.welvitec_android.model.AppConfig
import ie.welvitec.welvitec_android.model.AppSettings
import ie.welvitec.welvitec_android.util.SharedPreferenceManager
import ie.welvitec.welvitec_android.util.WelvitecEventTracker
import okhttp3.OkHttpClient
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import timber.log.Timber

class WelvitecApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // The count check stops a second DebugTree being planted, which would log every line
        // twice, if onCreate runs again in the same process.
        if (Timber.treeCount == 0) Timber.plant(Timber.DebugTree())
        // Parsing runs before Koin starts, so the AppSettings single already holds appConfig. A
        // missing resource or malformed JSON throws here.
        AppSettings.getInstance().appConfig = resources.openRawResource(R.raw.app_config).reader()
            .use { Gson().fromJson(it, AppConfig::class.java) }
        // startKoin throws when a global container already exists, so any earlier one is stopped
        // first and every onCreate builds a fresh graph.
        stopKoin()
        startKoin {
            androidContext(this@WelvitecApplication)
            modules(appModule)
        }
    }
}

val appModule = module {
    // single keeps one instance per container, and factory builds a new one on each get. These two
    // singles return the companion-held instances, so direct getInstance callers share them.
    single { AppSettings.getInstance() }
    single { WelvitecEventTracker.getInstance() }
    single { SharedPreferenceManager(androidContext()) }
    single { BuildConfigWrapper() }
    factory { TermsConditionUseCase(androidContext()) }
    factory { StartLoginTrackingEvent(get()) }
    factory { OrderMapper() }
    single {
        // Every call names the white label that the app is built for.
        val whiteLabelId = get<BuildConfigWrapper>().WLID.toString()
        val client = OkHttpClient.Builder()
            .addInterceptor { it.proceed(it.request().newBuilder().header("WLID", whiteLabelId).build()) }
            .build()
        Retrofit.Builder()
            .baseUrl(androidContext().getString(R.string.order_server_url))
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(OrderApi::class.java)
    }
    viewModel { UserPhoneNumberViewModel(get(), get(), get(), get()) }
    // The destructured SubmitOrderData must be supplied at lookup, for example with parametersOf.
    // get() resolves the OrderApi single and a new OrderMapper.
    viewModel { (data: SubmitOrderData) -> SubmitOrderViewModel(data, get(), get(), androidContext()) }
}
