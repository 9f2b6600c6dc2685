/*
 * Assembles the app's dependency component once, when the provider is constructed. buildApiService
 * first gathers singleton managers through their getInstance accessors and creates the network API
 * clients from their provider classes. It then wraps each value in a holder and passes it to the
 * matching AppComponents builder setter before calling build. The only state kept is the resulting
 * apiService, and the context is used only to make ContextModule. Every value except the push API
 * is asserted with !!, so a null from any of those getInstance or create calls aborts construction
 * with NullPointerException.
 */
package app.network3

import analytics.AnalyticsTracker
import android.content.Context
import app.provider.ContextModule
import auth.AuthProvider
import app.cache.CacheManager
import app.client.ClientInfoRepository
import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider
import app.company.TaxiCompanyRepository
import crewtypes.CrewTypeManager
import app.departure.DepartureTimeManager
import app.di.AppComponent
import app.di.AppComponents
import app.network2.AllaLinApiProvider
import geoserviceapi.TMGeoserviceApiProvider
import app.language.LanguageManager
import app.city.LocationState
import app.log.AppLogger
import app.injection.AddressSearchHolder
import app.injection.AnalyticsTrackerHolder
import app.injection.AppLoggerHolder
import app.injection.AuthProviderHolder
import app.injection.CacheHolder
import app.injection.ClientInfoHolder
import app.injection.CrewTypeHolder
import app.injection.DepartureTimeHolder
import app.injection.DoubleGisHolder
import app.injection.LanguageHolder
import app.injection.LocationHolder
import app.injection.NetworkStatusHolder
import app.injection.NewsRepositoryHolder
import app.injection.OrderControllerHolder
import app.injection.OrdersHistoryHolder
import app.injection.PaymentGateHolder
import app.injection.PaymentHolder
import app.injection.SelectedPhotosProviderHolder
import app.injection.PromotionRepositoryHolder
import app.injection.PushApiHolder
import app.injection.PushMessageHandlerHolder
import app.injection.RequirementsHolder
import app.injection.RouteRepositoryHolder
import app.injection.SavedAddressesHolder
import app.injection.SessionDataLoaderHolder
import app.injection.SettingsHolder
import app.injection.JaldaToRepositoryHolder
import app.injection.TaxiCompanyRepositoryHolder
import app.injection.TaxophoneApiBackupHolder
import app.injection.TaxophoneApiHolder
import app.injection.TmGeoserviceApiHolder
import app.injection.VtmGroupHolder
import app.injection.YandexApiHolder
import news.NewsRepository
import app.order.OrderController
import app.orders.OrdersHistoryManager
import appstate.PaymentManager
import payment2.PaymentGateProvider
import app.photos.SelectedPhotosHolder
import app.promotion.PromotionRepository
import push.PushMessageHandler
import push2.PushApiFactory
import requirements.RequirementsRepository
import app.routes.RouteRepository
import app.search2.AddressSearchManager
import app.session2.NetworkStatusHandler
import app.crews.SettingsStore
import app.startup.SessionDataLoader
import taxophoneapi.TaxophoneApiProvider
import settings2.JaldaToRepository
import app.garlavex.GarlaVexManager
import app.geocode.YandexGeocodeService

/**
 * Each instance builds its own AppComponent, so creating two providers yields two separate
 * components rather than a shared one.
 */
class ApiServiceProvider(private val context: Context) {
    /**
     * This is initialized in the constructor, so the whole graph, including every non-lazy API
     * client, is built as soon as an ApiServiceProvider is created. Any NullPointerException from
     * buildApiService escapes the constructor.
     */
    val apiService: AppComponent = buildApiService()

    // Функция, отвечающая за создание и возврат экземпляра apiService:
    // сначала получает все синглтоны и API-сервисы, затем передаёт их в модули
    private fun buildApiService(): AppComponent {
        // All values are collected into locals before the builder chain starts. The getInstance
        // and create calls therefore run in this listed order, while the !! checks run later, in
        // builder-chain order.
        val contextProvider = ContextModule(context)
        // Each singleton here is asserted with !! only when its holder is made, so every one of
        // them must already exist when this runs.
        val garlaVexManager = GarlaVexManager.getInstance()
        val taxiCompanyRepository = TaxiCompanyRepository.getInstance()
        val languageManager = LanguageManager.getInstance()
        val appLogger = AppLogger.getInstance()
        val authProvider = AuthProvider.getInstance()
        val clientInfoRepository = ClientInfoRepository.getInstance()
        // Module names do not always match the value they receive: pushMessageHandler goes to
        // accountModule, cacheManager to imageLoaderModule, locationState to profileModule, and
        // garlaVexManager, via VtmGroupHolder, to cityManagerModule.
        val pushMessageHandler = PushMessageHandler.getInstance()
        val cacheManager = CacheManager.getInstance()
        val analyticsTracker = AnalyticsTracker.getInstance()
        val newsRepository = NewsRepository.getInstance()
        val locationState = LocationState.getInstance()
        val promotionRepository = PromotionRepository.getInstance()
        val sessionDataLoader = SessionDataLoader.getInstance()
        val paymentManager = PaymentManager.getInstance()
        val orderController = OrderController.getInstance()
        // The primary and backup clients come from two separate TaxophoneApiProvider objects, via
        // createApi and createBackupApi. They go to taxophoneApiModule and
        // secondaryTaxophoneApiModule respectively.
        val taxophoneApi = TaxophoneApiProvider().createApi()
        val taxophoneBackupApi = TaxophoneApiProvider().createBackupApi()
        // Each API client is made by a new provider object on every build, and this class caches
        // none of them.
        val tmGeoserviceApi = TMGeoserviceApiProvider().createApiService()
        val paymentGateService = PaymentGateProvider().createService()
        // PushApiFactory is not called here, because PushApiHolder receives the Lazy itself. The
        // factory runs on the first access to value, and Kotlin's default lazy runs it only once.
        // A null result then throws at that first use, not during build.
        val pushApiService = lazy { PushApiFactory().createPushApi()!! }
        val yandexApiService = YandexGeocodeService().createApiService()
        // This client is wrapped in DoubleGisHolder and given to allaLinApiModule.
        val allaLinApiService = AllaLinApiProvider().createApiService()
        val selectedPhotosHolder = SelectedPhotosHolder.getInstance()
        val crewTypeManager = CrewTypeManager.getInstance()
        val departureTimeManager = DepartureTimeManager.getInstance()
        val requirementsRepository = RequirementsRepository.getInstance()
        val savedAddressesProvider = SavedAddressesProvider.getInstance()
        val addressSearchManager = AddressSearchManager.getInstance()
        val jaldaToRepository = JaldaToRepository.getInstance()
        val ordersHistoryManager = OrdersHistoryManager.getInstance()
        val settingsStore = SettingsStore.getInstance()
        val networkStatusHandler = NetworkStatusHandler.getInstance()
        // This is the last value gathered. If any !! in the chain fails, build is never reached
        // and apiService is never assigned.
        val routeRepository = RouteRepository.getInstance()
        // Each holder goes to the builder setter of the module it stands for. bundlesModule is
        // called twice with a JaldaToRepositoryHolder for the same repository; the second call
        // reuses the value already unwrapped by the first.
        return AppComponents.builder()
            .contextModule(contextProvider)
            .cityManagerModule(VtmGroupHolder(garlaVexManager!!))
            .companyInfoModule(TaxiCompanyRepositoryHolder(taxiCompanyRepository!!))
            .languageModule(LanguageHolder(languageManager!!))
            .loggerModule(AppLoggerHolder(appLogger!!))
            .authModule(AuthProviderHolder(authProvider!!))
            .clientInfoModule(ClientInfoHolder(clientInfoRepository!!))
            .accountModule(PushMessageHandlerHolder(pushMessageHandler!!))
            .imageLoaderModule(CacheHolder(cacheManager!!))
            .analyticsModule(AnalyticsTrackerHolder(analyticsTracker!!))
            .newsModule(NewsRepositoryHolder(newsRepository!!))
            .profileModule(LocationHolder(locationState!!))
            .promotionModule(PromotionRepositoryHolder(promotionRepository!!))
            .sessionModule(SessionDataLoaderHolder(sessionDataLoader!!))
            .paymentModule(PaymentHolder(paymentManager!!))
            .orderControllerModule(OrderControllerHolder(orderController!!))
            .taxophoneApiModule(
                TaxophoneApiHolder(
                    taxophoneApi!!
                )
            )
            .secondaryTaxophoneApiModule(
                TaxophoneApiBackupHolder(
                    taxophoneBackupApi!!
                )
            )
            .tmGeoserviceApiModule(
                TmGeoserviceApiHolder(
                    tmGeoserviceApi!!
                )
            )
            .paymentGateApiModule(
                PaymentGateHolder(
                    paymentGateService!!
                )
            )
            .pushApiModule(
                PushApiHolder(
                    pushApiService
                )
            )
            .yandexApiModule(
                YandexApiHolder(
                    yandexApiService!!
                )
            )
            .allaLinApiModule(
                DoubleGisHolder(
                    allaLinApiService!!
                )
            )
            .photosModule(SelectedPhotosProviderHolder(selectedPhotosHolder!!))
            .bundlesModule(JaldaToRepositoryHolder(jaldaToRepository!!))
            .crewTypeModule(CrewTypeHolder(crewTypeManager!!))
            .departureTimeModule(DepartureTimeHolder(departureTimeManager!!))
            .requirementsModule(RequirementsHolder(requirementsRepository!!))
            .savedAddressesModule(SavedAddressesHolder(savedAddressesProvider!!))
            .favoritesModule(AddressSearchHolder(addressSearchManager!!))
            .bundlesModule(JaldaToRepositoryHolder(jaldaToRepository))
            .ordersHistoryModule(OrdersHistoryHolder(ordersHistoryManager!!))
            .settingsStoreModule(SettingsHolder(settingsStore!!))
            .appInfoModule(NetworkStatusHolder(networkStatusHandler!!))
            .routeModule(RouteRepositoryHolder(routeRepository!!))
            .build()

    }
}
