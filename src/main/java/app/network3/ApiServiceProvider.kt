package app.network3

import analytics.AnalyticsTracker
import android.content.Context
import appcontext.ContextProvider
import auth.AuthProvider
import app.cache.CacheManager
import app.client.ClientInfoRepository
import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider
import app.company.TaxiCompanyRepository
import crew.CrewTypeManager
import app.departure.DepartureTimeManager
import di.AppComponent
import app.di.AppComponents
import app.network2.AllaLinApiProvider
import geoserviceapi.TMGeoserviceApiProvider
import app.language.LanguageManager
import app.city.LocationState
import app.log.AppLogger
import modules.AddressSearchHolder
import modules.AnalyticsHolder
import modules.AppLoggerHolder
import modules.AuthProviderHolder
import modules.CacheHolder
import modules.ClientInfoHolder
import modules.CrewTypeHolder
import modules.DepartureTimeHolder
import modules.DoubleGisHolder
import modules.LanguageHolder
import modules.LocationHolder
import modules.NetworkStatusHolder
import modules.NewsHolder
import modules.OrderControllerHolder
import modules.OrdersHistoryHolder
import modules.PaymentGateHolder
import modules.PaymentHolder
import modules.PhotosHolder
import modules.PromotionHolder
import app.injection.PushApiHolder
import modules.PushMessageHolder
import modules.RequirementsHolder
import modules.RouteRepositoryHolder
import modules.SavedAddressesHolder
import modules.SessionDataHolder
import modules.SettingsHolder
import modules.SpecialTransportHolder
import modules.TaxiCompanyHolder
import modules.TaxophoneApiBackupHolder
import modules.TaxophoneApiHolder
import app.injection.TmGeoserviceApiHolder
import modules.VtmGroupHolder
import app.injection.YandexApiHolder
import news.NewsRepository
import app.order.OrderController
import app.orders.OrdersHistoryManager
import appstate.PaymentManager
import payment2.PaymentGateProvider
import photos.SelectedPhotosHolder
import app.promotion.PromotionRepository
import push.PushMessageHandler
import pushapi.PushApiProvider
import requirements.RequirementsRepository
import app.routes.RouteRepository
import app.search2.AddressSearchManager
import app.session2.NetworkStatusHandler
import settings.SettingsStore
import app.startup.SessionDataLoader
import taxophoneapi.TaxophoneApiProvider
import settings2.JaldaToRepository
import app.garlavex.GarlaVexManager
import app.geocode.YandexGeocodeService

/**
 * Builds the whole component graph in the constructor, so creating this class fails at once if any
 * singleton or API service below comes back null; every value is unwrapped with !! before it
 * reaches its holder.
 */
class ApiServiceProvider(private val context: Context) {
    /**
     * Initialised eagerly from the constructor argument; the context must therefore be usable at
     * construction time.
     */
    val apiService: AppComponent = buildApiService()

    // Функция, отвечающая за создание и возврат экземпляра apiService:
    // сначала получает все синглтоны и API-сервисы, затем передаёт их в модули
    private fun buildApiService(): AppComponent {
        // Only the context wrapper is built here; everything else is a shared instance or a
        // freshly created API service.
        val contextProvider = ContextProvider(context)
        val garlaVexManager = GarlaVexManager.getInstance()
        val taxiCompanyRepository = TaxiCompanyRepository.getInstance()
        val languageManager = LanguageManager.getInstance()
        val appLogger = AppLogger.getInstance()
        val authProvider = AuthProvider.getInstance()
        val clientInfoRepository = ClientInfoRepository.getInstance()
        val pushMessageHandler = PushMessageHandler.getInstance()
        val cacheManager = CacheManager.getInstance()
        val analyticsTracker = AnalyticsTracker.getInstance()
        val newsRepository = NewsRepository.getInstance()
        val locationState = LocationState.getInstance()
        val promotionRepository = PromotionRepository.getInstance()
        val sessionDataLoader = SessionDataLoader.getInstance()
        val paymentManager = PaymentManager.getInstance()
        val orderController = OrderController.getInstance()
        // The main and backup APIs come from two separate provider objects, so each one is created
        // independently of the other.
        val taxophoneApi = TaxophoneApiProvider().createApi()
        val taxophoneBackupApi = TaxophoneApiProvider().createBackupApi()
        val tmGeoserviceApi = TMGeoserviceApiProvider().createApiService()
        val paymentGateService = PaymentGateProvider().createService()
        val pushApiService = PushApiProvider().createApiService()
        val yandexApiService = YandexGeocodeService().createApiService()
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
        val routeRepository = RouteRepository.getInstance()
        // Each holder is passed to a setter whose name does not match what it holds, so a setter
        // must be matched to its holder by the call here, not by its name. setTaxophoneModule is
        // called twice with a SpecialTransportHolder for the same repository; the second call
        // reuses the value already unwrapped by the first.
        return AppComponents.builder()
            .setAppModule(contextProvider)
            .setUserInfoModule(VtmGroupHolder(garlaVexManager!!))
            .setContextModule(TaxiCompanyHolder(taxiCompanyRepository!!))
            .setGuideModule(LanguageHolder(languageManager!!))
            .setFamilyModule(AppLoggerHolder(appLogger!!))
            .setTariffModule(AuthProviderHolder(authProvider!!))
            .setSettingsModule(ClientInfoHolder(clientInfoRepository!!))
            .setRenviLorModule(PushMessageHolder(pushMessageHandler!!))
            .setBundlesModule(CacheHolder(cacheManager!!))
            .setAuthModule(AnalyticsHolder(analyticsTracker!!))
            .setAddCardModule(NewsHolder(newsRepository!!))
            .setAboutModule(LocationHolder(locationState!!))
            .setPushApiModule(PromotionHolder(promotionRepository!!))
            .setOrderModule(SessionDataHolder(sessionDataLoader!!))
            .setTaxophoneApiModule(PaymentHolder(paymentManager!!))
            .setBalanceDetailModule(OrderControllerHolder(orderController!!))
            .setAllaLinModule(
                TaxophoneApiHolder(
                    taxophoneApi!!
                )
            )
            .setBalanceModule(
                TaxophoneApiBackupHolder(
                    taxophoneBackupApi!!
                )
            )
            .setYandexModule(
                TmGeoserviceApiHolder(
                    tmGeoserviceApi!!
                )
            )
            .setFundsModule(
                PaymentGateHolder(
                    paymentGateService!!
                )
            )
            .setFavoriteProviderModule(
                PushApiHolder(
                    pushApiService!!
                )
            )
            .setYandexApiModule(
                YandexApiHolder(
                    yandexApiService!!
                )
            )
            .setPaymentModule(
                DoubleGisHolder(
                    allaLinApiService!!
                )
            )
            .setCurrentOrdersModule(PhotosHolder(selectedPhotosHolder!!))
            .setTaxophoneModule(SpecialTransportHolder(jaldaToRepository!!))
            .setSharingModule(CrewTypeHolder(crewTypeManager!!))
            .setTaxophoneApiBackupModule(DepartureTimeHolder(departureTimeManager!!))
            .setSavedAddressesModule(RequirementsHolder(requirementsRepository!!))
            .setSavedAddressesProviderModule(SavedAddressesHolder(savedAddressesProvider!!))
            .setFavoriteModule(AddressSearchHolder(addressSearchManager!!))
            .setTaxophoneModule(SpecialTransportHolder(jaldaToRepository))
            .setOrdersHistoryModule(OrdersHistoryHolder(ordersHistoryManager!!))
            .setMediaModule(SettingsHolder(settingsStore!!))
            .setNewsModule(NetworkStatusHolder(networkStatusHandler!!))
            .setPrivacyModule(RouteRepositoryHolder(routeRepository!!))
            .build()

    }
}
