package app.di;

import android.content.Context;

import com.zenrenix.taxophone.api.double_gis.AllaLinApiService;
import com.zenrenix.taxophone.api.payment.PaymentGateService;
import com.zenrenix.taxophone.api.push.PushApiService;
import com.zenrenix.taxophone.api.zenrenix.TaxophoneApiService;
import com.zenrenix.taxophone.api.tmgeoservice.TMGeoserviceApiService;
import com.zenrenix.taxophone.api.yandex.YandexApiService;
import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.taxophone.ui.balance_detail.adapters.BalanceDetailAdapter;
import com.zenrenix.taxophone.ui.orders_history.adapters.FinishOrderChoiceAdapter;

import modules.SecondaryTaxophoneApiModule;
import modules.SecondaryTaxophoneApiFactory;
import modules.TaxophoneApiModule;
import modules.TaxophoneApiFactory;
import modules.BundlesModule;
import modules.BundlesFactory;
import modules.CityManagerModule;
import modules.CityManagerFactory;
import modules.YandexApiModule;
import modules.YandexApiFactory;
import modules.RouteFactory;
import modules.TmGeoserviceApiModule;
import modules.TmGeoserviceApiFactory;
import modules.CompanyInfoModule;
import modules.CompanyInfoFactory;

/**
 * Root object graph: the builder collects one module per dependency, and the nested implementation
 * turns each module into a provider and pushes the provided values into screens, presenters,
 * adapters and API clients through their inject overloads.
 */
public abstract class AppComponents {

    /**
     * Each call returns a fresh builder, so separate callers never share half-filled module
     * fields.
     */
    public static AppComponentBuilder builder() {
        return new AppComponentBuilder();
    }

    /**
     * Mutable, single-use collector of modules. Every setter overwrites its field and returns this
     * for chaining, so setting the same module twice keeps only the last value. Call order between
     * setters does not matter; only build() reads the fields.
     */
    public static final class AppComponentBuilder {
        private modules.PaymentGateApiModule paymentGateApiModule;
        private modules.PushApiModule pushApiModule;
        private YandexApiModule yandexApiModule;
        private modules.AllaLinApiModule allaLinApiModule;
        private modules.OrdersHistoryModule ordersHistoryModule;
        private modules.SettingsStoreModule settingsStoreModule;
        private modules.AppInfoModule appInfoModule;
        private modules.DepartureTimeModule departureTimeModule;
        private appcontext.ContextModule contextModule;
        private CityManagerModule cityManagerModule;
        private CompanyInfoModule companyInfoModule;
        private modules.LanguageModule languageModule;
        private modules.LoggerModule loggerModule;
        private modules.AuthModule authModule;
        private modules.ClientInfoModule clientInfoModule;
        private modules.SessionModule sessionModule;
        private modules.ImageLoaderModule imageLoaderModule;
        private modules.AnalyticsModule analyticsModule;
        private modules.NewsModule newsModule;
        private modules.PromotionModule promotionModule;
        private modules.ProfileModule profileModule;
        private modules.AccountModule accountModule;
        private modules.PaymentModule paymentModule;
        private modules.OrderControllerModule orderControllerModule;
        private TaxophoneApiModule taxophoneApiModule;
        private SecondaryTaxophoneApiModule secondaryTaxophoneApiModule;
        private modules.PhotosModule photosModule;
        private modules.RouteModule routeModule;
        private modules.CrewTypeModule crewTypeModule;
        private BundlesModule bundlesModule;
        private modules.RequirementsModule requirementsModule;
        private modules.SavedAddressesModule savedAddressesModule;
        private modules.FavoritesModule favoritesModule;
        private TmGeoserviceApiModule tmGeoserviceApiModule;

        /**
         * Private so instances come only from AppComponents.builder().
         */
        private AppComponentBuilder() {}

        /**
         * This and every setter below pass the module through bg.b_2.b and cast the result back to
         * the module type before storing it. Keep that pattern when adding a module, so every
         * field is stored the same way.
         */
        public AppComponentBuilder savedAddressesModule(modules.SavedAddressesModule module) {
            savedAddressesModule = (modules.SavedAddressesModule) bg.b_2.b(module);
            return this;
        }

        public AppComponentBuilder routeModule(modules.RouteModule module) {
            routeModule = (modules.RouteModule) bg.b_2.b(module);
            return this;
        }

        public AppComponentBuilder tmGeoserviceApiModule(TmGeoserviceApiModule module) {
            tmGeoserviceApiModule = (TmGeoserviceApiModule) bg.b_2.b(module);
            return this;
        }

        public AppComponentBuilder companyInfoModule(CompanyInfoModule module) {
            companyInfoModule = (CompanyInfoModule) bg.b_2.b(module);
            return this;
        }

        /**
         * The secondary module is kept apart from the primary taxophone module. Both end in
         * providers cast to the same service type in injectApiClient, so they must stay separate
         * fields and separate providers.
         */
        public AppComponentBuilder secondaryTaxophoneApiModule(SecondaryTaxophoneApiModule module) {
            secondaryTaxophoneApiModule = (SecondaryTaxophoneApiModule) bg.b_2.b(module);
            return this;
        }

        /**
         * Feeds taxophoneApiProvider, which injectApiClient reads as the primary
         * TaxophoneApiService.
         */
        public AppComponentBuilder taxophoneApiModule(TaxophoneApiModule module) {
            taxophoneApiModule = (TaxophoneApiModule) bg.b_2.b(module);
            return this;
        }

        public AppComponentBuilder bundlesModule(BundlesModule module) {
            bundlesModule = (BundlesModule) bg.b_2.b(module);
            return this;
        }

        public AppComponentBuilder cityManagerModule(CityManagerModule module) {
            cityManagerModule = (CityManagerModule) bg.b_2.b(module);
            return this;
        }

        public AppComponentBuilder yandexApiModule(YandexApiModule module) {
            yandexApiModule = (YandexApiModule) bg.b_2.b(module);
            return this;
        }

        public AppComponentBuilder analyticsModule(modules.AnalyticsModule module) {
            analyticsModule = (modules.AnalyticsModule) bg.b_2.b(module);
            return this;
        }

        /**
         * The context module is the only source of the android Context handed to the two adapters
         * (BalanceDetailAdapter, FinishOrderChoiceAdapter).
         */
        public AppComponentBuilder contextModule(appcontext.ContextModule module) {
            contextModule = (appcontext.ContextModule) bg.b_2.b(module);
            return this;
        }

        public AppComponentBuilder accountModule(modules.AccountModule module) {
            accountModule = (modules.AccountModule) bg.b_2.b(module);
            return this;
        }

        public AppComponentBuilder authModule(modules.AuthModule module) {
            authModule = (modules.AuthModule) bg.b_2.b(module);
            return this;
        }

        // Every module is required; a missing one fails the build.
        public AppComponent build() {
            // Each module is checked against its class before anything is built, so the component
            // is never constructed with some providers created and others absent. The class
            // argument must match the field's own type, or the check names the wrong module.
            bg.b_2.a(contextModule, appcontext.ContextModule.class);
            bg.b_2.a(cityManagerModule, CityManagerModule.class);
            bg.b_2.a(companyInfoModule, CompanyInfoModule.class);
            bg.b_2.a(languageModule, modules.LanguageModule.class);
            bg.b_2.a(loggerModule, modules.LoggerModule.class);
            bg.b_2.a(authModule, modules.AuthModule.class);
            bg.b_2.a(clientInfoModule, modules.ClientInfoModule.class);
            bg.b_2.a(sessionModule, modules.SessionModule.class);
            bg.b_2.a(imageLoaderModule, modules.ImageLoaderModule.class);
            bg.b_2.a(analyticsModule, modules.AnalyticsModule.class);
            bg.b_2.a(newsModule, modules.NewsModule.class);
            bg.b_2.a(promotionModule, modules.PromotionModule.class);
            bg.b_2.a(profileModule, modules.ProfileModule.class);
            bg.b_2.a(accountModule, modules.AccountModule.class);
            bg.b_2.a(paymentModule, modules.PaymentModule.class);
            bg.b_2.a(orderControllerModule, modules.OrderControllerModule.class);
            bg.b_2.a(taxophoneApiModule, TaxophoneApiModule.class);
            bg.b_2.a(secondaryTaxophoneApiModule, SecondaryTaxophoneApiModule.class);
            bg.b_2.a(photosModule, modules.PhotosModule.class);
            bg.b_2.a(routeModule, modules.RouteModule.class);
            bg.b_2.a(crewTypeModule, modules.CrewTypeModule.class);
            bg.b_2.a(bundlesModule, BundlesModule.class);
            bg.b_2.a(requirementsModule, modules.RequirementsModule.class);
            bg.b_2.a(savedAddressesModule, modules.SavedAddressesModule.class);
            bg.b_2.a(favoritesModule, modules.FavoritesModule.class);
            bg.b_2.a(tmGeoserviceApiModule, TmGeoserviceApiModule.class);
            bg.b_2.a(paymentGateApiModule, modules.PaymentGateApiModule.class);
            bg.b_2.a(pushApiModule, modules.PushApiModule.class);
            bg.b_2.a(yandexApiModule, YandexApiModule.class);
            bg.b_2.a(allaLinApiModule, modules.AllaLinApiModule.class);
            bg.b_2.a(ordersHistoryModule, modules.OrdersHistoryModule.class);
            bg.b_2.a(settingsStoreModule, modules.SettingsStoreModule.class);
            bg.b_2.a(appInfoModule, modules.AppInfoModule.class);
            bg.b_2.a(departureTimeModule, modules.DepartureTimeModule.class);
            // The argument order must match the AppComponentImpl constructor exactly. Every
            // parameter has a distinct module type, so a swapped pair fails to compile instead of
            // silently wiring the wrong module. Each call builds a new implementation with its own
            // providers, so two components built from separate builders share no provider objects.
            return new AppComponentImpl(contextModule, cityManagerModule, companyInfoModule, languageModule,
                    loggerModule, authModule, clientInfoModule, sessionModule, imageLoaderModule, analyticsModule,
                    newsModule, promotionModule, profileModule, accountModule, paymentModule, orderControllerModule,
                    taxophoneApiModule, secondaryTaxophoneApiModule, photosModule, routeModule, crewTypeModule,
                    bundlesModule, requirementsModule, savedAddressesModule, favoritesModule, tmGeoserviceApiModule,
                    paymentGateApiModule, pushApiModule, yandexApiModule, allaLinApiModule, ordersHistoryModule,
                    settingsStoreModule, appInfoModule, departureTimeModule);
        }

        /**
         * Feeds clientInfoProvider, which many presenters receive as
         * app.client.ClientInfoRepository.
         */
        public AppComponentBuilder clientInfoModule(modules.ClientInfoModule module) {
            clientInfoModule = (modules.ClientInfoModule) bg.b_2.b(module);
            return this;
        }

        public AppComponentBuilder appInfoModule(modules.AppInfoModule module) {
            appInfoModule = (modules.AppInfoModule) bg.b_2.b(module);
            return this;
        }

        public AppComponentBuilder crewTypeModule(modules.CrewTypeModule module) {
            crewTypeModule = (modules.CrewTypeModule) bg.b_2.b(module);
            return this;
        }

        /**
         * Only OrdersHistoryPresenter reads the settings store provider built from this module.
         */
        public AppComponentBuilder settingsStoreModule(modules.SettingsStoreModule module) {
            settingsStoreModule = (modules.SettingsStoreModule) bg.b_2.b(module);
            return this;
        }

        /**
         * Only AllaLinGeocoder receives the service built from this module.
         */
        public AppComponentBuilder allaLinApiModule(modules.AllaLinApiModule module) {
            allaLinApiModule = (modules.AllaLinApiModule) bg.b_2.b(module);
            return this;
        }

        public AppComponentBuilder favoritesModule(modules.FavoritesModule module) {
            favoritesModule = (modules.FavoritesModule) bg.b_2.b(module);
            return this;
        }

        public AppComponentBuilder imageLoaderModule(modules.ImageLoaderModule module) {
            imageLoaderModule = (modules.ImageLoaderModule) bg.b_2.b(module);
            return this;
        }

        public AppComponentBuilder languageModule(modules.LanguageModule module) {
            languageModule = (modules.LanguageModule) bg.b_2.b(module);
            return this;
        }

        public AppComponentBuilder promotionModule(modules.PromotionModule module) {
            promotionModule = (modules.PromotionModule) bg.b_2.b(module);
            return this;
        }

        public AppComponentBuilder loggerModule(modules.LoggerModule module) {
            loggerModule = (modules.LoggerModule) bg.b_2.b(module);
            return this;
        }

        public AppComponentBuilder photosModule(modules.PhotosModule module) {
            photosModule = (modules.PhotosModule) bg.b_2.b(module);
            return this;
        }

        public AppComponentBuilder newsModule(modules.NewsModule module) {
            newsModule = (modules.NewsModule) bg.b_2.b(module);
            return this;
        }

        /**
         * The order controller built from this module reaches most presenters, including
         * ScreenPresenter, CurrentOrdersPresenter and OrdersHistoryPresenter.
         */
        public AppComponentBuilder orderControllerModule(modules.OrderControllerModule module) {
            orderControllerModule = (modules.OrderControllerModule) bg.b_2.b(module);
            return this;
        }

        public AppComponentBuilder ordersHistoryModule(modules.OrdersHistoryModule module) {
            ordersHistoryModule = (modules.OrdersHistoryModule) bg.b_2.b(module);
            return this;
        }

        public AppComponentBuilder paymentModule(modules.PaymentModule module) {
            paymentModule = (modules.PaymentModule) bg.b_2.b(module);
            return this;
        }

        /**
         * Only PaymentView receives the PaymentGateService built from this module.
         */
        public AppComponentBuilder paymentGateApiModule(modules.PaymentGateApiModule module) {
            paymentGateApiModule = (modules.PaymentGateApiModule) bg.b_2.b(module);
            return this;
        }

        public AppComponentBuilder profileModule(modules.ProfileModule module) {
            profileModule = (modules.ProfileModule) bg.b_2.b(module);
            return this;
        }

        /**
         * Only PushRegistrationManager receives the PushApiService built from this module.
         */
        public AppComponentBuilder pushApiModule(modules.PushApiModule module) {
            pushApiModule = (modules.PushApiModule) bg.b_2.b(module);
            return this;
        }

        public AppComponentBuilder sessionModule(modules.SessionModule module) {
            sessionModule = (modules.SessionModule) bg.b_2.b(module);
            return this;
        }

        public AppComponentBuilder requirementsModule(modules.RequirementsModule module) {
            requirementsModule = (modules.RequirementsModule) bg.b_2.b(module);
            return this;
        }

        /**
         * Only CurrentOrdersPresenter reads the departure time manager built from this module.
         */
        public AppComponentBuilder departureTimeModule(modules.DepartureTimeModule module) {
            departureTimeModule = (modules.DepartureTimeModule) bg.b_2.b(module);
            return this;
        }
    }

    /**
     * Holds one provider field per module. The fields are typed as bg.c_2 without a type argument,
     * so every get() result is cast at the injection site. A provider wired to the wrong factory
     * is therefore not caught by the compiler; it throws ClassCastException the first time an
     * inject method reads it.
     */
    private static final class AppComponentImpl implements AppComponent {
        private bg.c_2 departureTimeProvider;
        private bg.c_2 favoritesProvider;
        private bg.c_2 tmGeoserviceApiProvider;
        private bg.c_2 paymentGateApiProvider;
        private bg.c_2 pushApiProvider;
        private bg.c_2 yandexApiProvider;
        private bg.c_2 allaLinApiProvider;
        private bg.c_2 ordersHistoryProvider;
        private bg.c_2 settingsStoreProvider;
        private bg.c_2 contextProvider;
        private bg.c_2 cityManagerProvider;
        private bg.c_2 companyInfoProvider;
        private bg.c_2 analyticsProvider;
        private bg.c_2 loggerProvider;
        private bg.c_2 clientInfoProvider;
        private bg.c_2 authProvider;
        private bg.c_2 languageProvider;
        private bg.c_2 sessionProvider;
        private bg.c_2 orderControllerProvider;
        private bg.c_2 accountProvider;
        private bg.c_2 imageLoaderProvider;
        private bg.c_2 appInfoProvider;
        private bg.c_2 paymentProvider;
        private bg.c_2 profileProvider;
        private bg.c_2 newsProvider;
        private bg.c_2 promotionProvider;
        private bg.c_2 savedAddressesProvider;
        private bg.c_2 taxophoneApiProvider;
        private bg.c_2 secondaryTaxophoneApiProvider;
        private bg.c_2 photosProvider;
        private bg.c_2 routeProvider;
        private bg.c_2 crewTypeProvider;
        private bg.c_2 bundlesProvider;
        private bg.c_2 requirementsProvider;
        /**
         * Self-reference kept as a final field; it is set at construction and never reassigned.
         */
        private final AppComponentImpl component = this;

        /**
         * Private: reached only from AppComponentBuilder.build(), after every module has passed
         * the builder's check.
         */
        private AppComponentImpl(appcontext.ContextModule contextModule, CityManagerModule cityManagerModule,
                CompanyInfoModule companyInfoModule, modules.LanguageModule languageModule,
                modules.LoggerModule loggerModule, modules.AuthModule authModule,
                modules.ClientInfoModule clientInfoModule, modules.SessionModule sessionModule,
                modules.ImageLoaderModule imageLoaderModule, modules.AnalyticsModule analyticsModule,
                modules.NewsModule newsModule, modules.PromotionModule promotionModule,
                modules.ProfileModule profileModule, modules.AccountModule accountModule,
                modules.PaymentModule paymentModule, modules.OrderControllerModule orderControllerModule,
                TaxophoneApiModule taxophoneApiModule, SecondaryTaxophoneApiModule secondaryTaxophoneApiModule,
                modules.PhotosModule photosModule, modules.RouteModule routeModule,
                modules.CrewTypeModule crewTypeModule, BundlesModule bundlesModule,
                modules.RequirementsModule requirementsModule, modules.SavedAddressesModule savedAddressesModule,
                modules.FavoritesModule favoritesModule, TmGeoserviceApiModule tmGeoserviceApiModule,
                modules.PaymentGateApiModule paymentGateApiModule, modules.PushApiModule pushApiModule,
                YandexApiModule yandexApiModule, modules.AllaLinApiModule allaLinApiModule,
                modules.OrdersHistoryModule ordersHistoryModule, modules.SettingsStoreModule settingsStoreModule,
                modules.AppInfoModule appInfoModule, modules.DepartureTimeModule departureTimeModule) {
            // All provider fields are assigned here, before any inject method can run. An inject
            // method that reads a provider not assigned in initialize would hit a null field.
            initialize(contextModule, cityManagerModule, companyInfoModule, languageModule, loggerModule, authModule,
                    clientInfoModule, sessionModule, imageLoaderModule, analyticsModule, newsModule, promotionModule,
                    profileModule, accountModule, paymentModule, orderControllerModule, taxophoneApiModule,
                    secondaryTaxophoneApiModule, photosModule, routeModule, crewTypeModule, bundlesModule,
                    requirementsModule, savedAddressesModule, favoritesModule, tmGeoserviceApiModule,
                    paymentGateApiModule, pushApiModule, yandexApiModule, allaLinApiModule, ordersHistoryModule,
                    settingsStoreModule, appInfoModule, departureTimeModule);
        }

        /**
         * Builds one provider per module. Each factory takes only its own module, so no provider
         * here depends on another, and the assignment order can change freely. Every provider
         * field read by an inject method must be assigned in this method.
         */
        private void initialize(appcontext.ContextModule contextModule, CityManagerModule cityManagerModule,
                CompanyInfoModule companyInfoModule, modules.LanguageModule languageModule,
                modules.LoggerModule loggerModule, modules.AuthModule authModule,
                modules.ClientInfoModule clientInfoModule, modules.SessionModule sessionModule,
                modules.ImageLoaderModule imageLoaderModule, modules.AnalyticsModule analyticsModule,
                modules.NewsModule newsModule, modules.PromotionModule promotionModule,
                modules.ProfileModule profileModule, modules.AccountModule accountModule,
                modules.PaymentModule paymentModule, modules.OrderControllerModule orderControllerModule,
                TaxophoneApiModule taxophoneApiModule, SecondaryTaxophoneApiModule secondaryTaxophoneApiModule,
                modules.PhotosModule photosModule, modules.RouteModule routeModule,
                modules.CrewTypeModule crewTypeModule, BundlesModule bundlesModule,
                modules.RequirementsModule requirementsModule, modules.SavedAddressesModule savedAddressesModule,
                modules.FavoritesModule favoritesModule, TmGeoserviceApiModule tmGeoserviceApiModule,
                modules.PaymentGateApiModule paymentGateApiModule, modules.PushApiModule pushApiModule,
                YandexApiModule yandexApiModule, modules.AllaLinApiModule allaLinApiModule,
                modules.OrdersHistoryModule ordersHistoryModule, modules.SettingsStoreModule settingsStoreModule,
                modules.AppInfoModule appInfoModule, modules.DepartureTimeModule departureTimeModule) {
            // Each module is first wrapped by its generated Factory.create, then by bg.a_2.a, and
            // that result is what every inject method later reads through get().
            contextProvider = bg.a_2.a(appcontext.ContextFactory.create(contextModule));
            cityManagerProvider = bg.a_2.a(CityManagerFactory.create(cityManagerModule));
            companyInfoProvider = bg.a_2.a(CompanyInfoFactory.create(companyInfoModule));
            analyticsProvider = bg.a_2.a(modules.AnalyticsFactory.create(analyticsModule));
            loggerProvider = bg.a_2.a(modules.LoggerFactory.create(loggerModule));
            clientInfoProvider = bg.a_2.a(modules.ClientInfoFactory.create(clientInfoModule));
            authProvider = bg.a_2.a(modules.AuthFactory.create(authModule));
            languageProvider = bg.a_2.a(modules.LanguageFactory.create(languageModule));
            sessionProvider = bg.a_2.a(modules.SessionFactory.create(sessionModule));
            orderControllerProvider = bg.a_2.a(modules.OrderControllerFactory.create(orderControllerModule));
            accountProvider = bg.a_2.a(modules.AccountFactory.create(accountModule));
            imageLoaderProvider = bg.a_2.a(modules.ImageLoaderFactory.create(imageLoaderModule));
            appInfoProvider = bg.a_2.a(modules.AppInfoFactory.create(appInfoModule));
            paymentProvider = bg.a_2.a(modules.PaymentFactory.create(paymentModule));
            profileProvider = bg.a_2.a(modules.ProfileFactory.create(profileModule));
            newsProvider = bg.a_2.a(modules.NewsFactory.create(newsModule));
            promotionProvider = bg.a_2.a(modules.PromotionFactory.create(promotionModule));
            savedAddressesProvider = bg.a_2.a(modules.SavedAddressesFactory.create(savedAddressesModule));
            // Primary and secondary taxophone providers come from different modules and factories.
            // Both are cast to TaxophoneApiService in injectApiClient, so exchanging these two
            // lines would swap which service each field of ApiClient receives, with no compile or
            // cast error.
            taxophoneApiProvider = bg.a_2.a(TaxophoneApiFactory.create(taxophoneApiModule));
            secondaryTaxophoneApiProvider = bg.a_2.a(SecondaryTaxophoneApiFactory.create(secondaryTaxophoneApiModule));
            photosProvider = bg.a_2.a(modules.PhotosFactory.create(photosModule));
            routeProvider = bg.a_2.a(RouteFactory.create(routeModule));
            crewTypeProvider = bg.a_2.a(modules.CrewTypeFactory.create(crewTypeModule));
            bundlesProvider = bg.a_2.a(BundlesFactory.create(bundlesModule));
            requirementsProvider = bg.a_2.a(modules.RequirementsFactory.create(requirementsModule));
            // The departure time, favorites and API providers from here on are each read by only
            // one or two inject methods. Removing their assignment fails only at those call sites.
            departureTimeProvider = bg.a_2.a(modules.DepartureTimeFactory.create(departureTimeModule));
            favoritesProvider = bg.a_2.a(modules.FavoritesFactory.create(favoritesModule));
            tmGeoserviceApiProvider = bg.a_2.a(TmGeoserviceApiFactory.create(tmGeoserviceApiModule));
            paymentGateApiProvider = bg.a_2.a(modules.PaymentGateApiFactory.create(paymentGateApiModule));
            pushApiProvider = bg.a_2.a(modules.PushApiFactory.create(pushApiModule));
            yandexApiProvider = bg.a_2.a(YandexApiFactory.create(yandexApiModule));
            allaLinApiProvider = bg.a_2.a(modules.AllaLinApiFactory.create(allaLinApiModule));
            ordersHistoryProvider = bg.a_2.a(modules.OrdersHistoryFactory.create(ordersHistoryModule));
            settingsStoreProvider = bg.a_2.a(modules.SettingsStoreFactory.create(settingsStoreModule));
        }

        /**
         * Fills the about screen presenter. Each injector call reads its provider again through
         * get(). The cast on each line must match the provider: for example cityManagerProvider
         * must yield a city.CityManager, or this line throws ClassCastException.
         */
        private com.zenrenix.taxophone.ui.about.AboutPresenterImpl injectAboutPresenterImpl(
                com.zenrenix.taxophone.ui.about.AboutPresenterImpl instance) {
            about.AboutPresenterInjector.injectCityManager(instance, (city.CityManager) cityManagerProvider.get());
            about.AboutPresenterInjector.injectCompanyInfoProvider(instance,
                    (companyinfo.CompanyInfoProvider) companyInfoProvider.get());
            about.AboutPresenterInjector.injectImageLoader(instance, (images.ImageLoader) imageLoaderProvider.get());
            about.AboutPresenterInjector.injectLogger(instance, (app.log.AppLogger) loggerProvider.get());
            about.AboutPresenterInjector.injectAnalytics(instance,
                    (analytics.AnalyticsTracker) analyticsProvider.get());
            about.AboutPresenterInjector.injectAppInfoProvider(instance,
                    (appinfo.AppInfoProvider) appInfoProvider.get());
            return instance;
        }

        /**
         * The account delete interactor receives nine dependencies, the widest set among the
         * interactors: auth, client info, account, payment, profile, saved addresses and session
         * state, plus logger and analytics. All nine are set before the method returns the same
         * instance it was given.
         */
        private com.zenrenix.taxophone.ui.account_delete.AccountDeleteInteractor injectAccountDeleteInteractor(
                com.zenrenix.taxophone.ui.account_delete.AccountDeleteInteractor instance) {
            accountdelete.AccountDeleteInjector.injectAnalytics(instance,
                    (analytics.AnalyticsTracker) analyticsProvider.get());
            accountdelete.AccountDeleteInjector.injectAuthProvider(instance,
                    (authprovider.AuthProvider) authProvider.get());
            accountdelete.AccountDeleteInjector.injectLogger(instance, (app.log.AppLogger) loggerProvider.get());
            accountdelete.AccountDeleteInjector.injectClientInfoRepository(instance,
                    (app.client.ClientInfoRepository) clientInfoProvider.get());
            accountdelete.AccountDeleteInjector.injectAccountManager(instance,
                    (accounts.AccountManager) accountProvider.get());
            accountdelete.AccountDeleteInjector.injectPaymentManager(instance,
                    (appstate.PaymentManager) paymentProvider.get());
            accountdelete.AccountDeleteInjector.injectProfileManager(instance,
                    (profile.ProfileManager) profileProvider.get());
            accountdelete.AccountDeleteInjector.injectSavedAddressesProvider(instance,
                    (SavedAddressesProvider) savedAddressesProvider.get());
            accountdelete.AccountDeleteInjector.injectSessionManager(instance,
                    (session.SessionManager) sessionProvider.get());
            return instance;
        }

        /**
         * The add card presenter gets only analytics, payment manager and logger.
         */
        private com.zenrenix.taxophone.ui.add_card.AddCardPresenterImpl injectAddCardPresenterImpl(
                com.zenrenix.taxophone.ui.add_card.AddCardPresenterImpl instance) {
            addcard.AddCardPresenterInjector.injectAnalytics(instance,
                    (analytics.AnalyticsTracker) analyticsProvider.get());
            addcard.AddCardPresenterInjector.injectPaymentManager(instance,
                    (appstate.PaymentManager) paymentProvider.get());
            addcard.AddCardPresenterInjector.injectLogger(instance, (app.log.AppLogger) loggerProvider.get());
            return instance;
        }

        /**
         * The base screen presenter needs analytics, logger and the order controller. Subclasses
         * injected elsewhere get their own fields from their own injectors, not from this method.
         */
        private screen.ScreenPresenter injectScreenPresenter(screen.ScreenPresenter instance) {
            screen.ScreenPresenterInjector.injectAnalytics(instance,
                    (analytics.AnalyticsTracker) analyticsProvider.get());
            screen.ScreenPresenterInjector.injectLogger(instance, (app.log.AppLogger) loggerProvider.get());
            screen.ScreenPresenterInjector.injectOrderController(instance,
                    (app.order.OrderController) orderControllerProvider.get());
            return instance;
        }

        /**
         * The auth presenter receives eleven dependencies, covering language, city and company
         * info as well as account, payment and profile managers. Adding a dependency to its
         * injector means adding one more line here with the matching provider and cast.
         */
        private com.zenrenix.taxophone.ui.auth.AuthPresenterImpl injectAuthPresenterImpl(
                com.zenrenix.taxophone.ui.auth.AuthPresenterImpl instance) {
            injectors.AuthPresenterInjector.injectAuthProvider(instance, (authprovider.AuthProvider) authProvider.get());
            injectors.AuthPresenterInjector.injectClientInfoRepository(instance,
                    (app.client.ClientInfoRepository) clientInfoProvider.get());
            injectors.AuthPresenterInjector.injectLogger(instance, (app.log.AppLogger) loggerProvider.get());
            injectors.AuthPresenterInjector.injectLanguageManager(instance,
                    (app.language.LanguageManager) languageProvider.get());
            injectors.AuthPresenterInjector.injectCompanyInfoProvider(instance,
                    (companyinfo.CompanyInfoProvider) companyInfoProvider.get());
            injectors.AuthPresenterInjector.injectAnalytics(instance,
                    (analytics.AnalyticsTracker) analyticsProvider.get());
            injectors.AuthPresenterInjector.injectCityManager(instance, (city.CityManager) cityManagerProvider.get());
            injectors.AuthPresenterInjector.injectSessionManager(instance, (session.SessionManager) sessionProvider.get());
            injectors.AuthPresenterInjector.injectAccountManager(instance, (accounts.AccountManager) accountProvider.get());
            injectors.AuthPresenterInjector.injectPaymentManager(instance, (appstate.PaymentManager) paymentProvider.get());
            injectors.AuthPresenterInjector.injectProfileManager(instance, (profile.ProfileManager) profileProvider.get());
            return instance;
        }

        /**
         * Adapters are injected like presenters. This one also needs the android Context, read
         * from contextProvider and cast to Context.
         */
        private BalanceDetailAdapter injectBalanceDetailAdapter(BalanceDetailAdapter adapter) {
            app.balance.BalanceDetailAdapterInjector.injectLanguageManager(adapter,
                    (app.language.LanguageManager) languageProvider.get());
            app.balance.BalanceDetailAdapterInjector.injectLogger(adapter, (app.log.AppLogger) loggerProvider.get());
            app.balance.BalanceDetailAdapterInjector.injectPaymentManager(adapter,
                    (appstate.PaymentManager) paymentProvider.get());
            app.balance.BalanceDetailAdapterInjector.injectContext(adapter, (Context) contextProvider.get());
            return adapter;
        }

        /**
         * Balance detail gets auth and session state but no payment manager, unlike its adapter
         * above.
         */
        private com.zenrenix.taxophone.ui.balance_detail.BalanceDetailPresenter injectBalanceDetailPresenter(
                com.zenrenix.taxophone.ui.balance_detail.BalanceDetailPresenter instance) {
            balancedetail.BalanceDetailPresenterInjector.injectAnalytics(instance,
                    (analytics.AnalyticsTracker) analyticsProvider.get());
            balancedetail.BalanceDetailPresenterInjector.injectAuthProvider(instance,
                    (authprovider.AuthProvider) authProvider.get());
            balancedetail.BalanceDetailPresenterInjector.injectClientInfoRepository(instance,
                    (app.client.ClientInfoRepository) clientInfoProvider.get());
            balancedetail.BalanceDetailPresenterInjector.injectLogger(instance, (app.log.AppLogger) loggerProvider.get());
            balancedetail.BalanceDetailPresenterInjector.injectSessionManager(instance,
                    (session.SessionManager) sessionProvider.get());
            return instance;
        }

        /**
         * Bundle history reads route, bundle and order state together with logging and analytics.
         */
        private com.zenrenix.taxophone.ui.bundles_history.RenviLorPresenter injectRenviLorPresenter(
                com.zenrenix.taxophone.ui.bundles_history.RenviLorPresenter instance) {
            renvilor.RenviLorPresenterInjector.injectRouteRepository(instance,
                    (app.routes.RouteRepository) routeProvider.get());
            renvilor.RenviLorPresenterInjector.injectAnalytics(instance,
                    (analytics.AnalyticsTracker) analyticsProvider.get());
            renvilor.RenviLorPresenterInjector.injectLogger(instance,
                    (app.log.AppLogger) loggerProvider.get());
            renvilor.RenviLorPresenterInjector.injectOrderController(instance,
                    (app.order.OrderController) orderControllerProvider.get());
            renvilor.RenviLorPresenterInjector.injectBundlesManager(instance,
                    (bundles.BundlesManager) bundlesProvider.get());
            return instance;
        }

        /**
         * The current orders presenter has the widest set here: eleven dependencies, including
         * requirements, crew type and departure time providers that most other screens never read.
         */
        private com.zenrenix.taxophone.ui.current_orders.CurrentOrdersPresenter injectCurrentOrdersPresenter(
                com.zenrenix.taxophone.ui.current_orders.CurrentOrdersPresenter instance) {
            currentorders.CurrentOrdersPresenterInjector.injectRouteRepository(instance,
                    (app.routes.RouteRepository) routeProvider.get());
            currentorders.CurrentOrdersPresenterInjector.injectCrewTypeManager(instance,
                    (crew.CrewTypeManager) crewTypeProvider.get());
            currentorders.CurrentOrdersPresenterInjector.injectClientInfoRepository(instance,
                    (app.client.ClientInfoRepository) clientInfoProvider.get());
            currentorders.CurrentOrdersPresenterInjector.injectOrderController(instance,
                    (app.order.OrderController) orderControllerProvider.get());
            currentorders.CurrentOrdersPresenterInjector.injectLogger(instance, (app.log.AppLogger) loggerProvider.get());
            currentorders.CurrentOrdersPresenterInjector.injectBundlesManager(instance,
                    (bundles.BundlesManager) bundlesProvider.get());
            currentorders.CurrentOrdersPresenterInjector.injectAnalytics(instance,
                    (analytics.AnalyticsTracker) analyticsProvider.get());
            currentorders.CurrentOrdersPresenterInjector.injectPaymentManager(instance,
                    (appstate.PaymentManager) paymentProvider.get());
            currentorders.CurrentOrdersPresenterInjector.injectRequirementsRepository(instance,
                    (requirements.RequirementsRepository) requirementsProvider.get());
            currentorders.CurrentOrdersPresenterInjector.injectAccountManager(instance,
                    (accounts.AccountManager) accountProvider.get());
            currentorders.CurrentOrdersPresenterInjector.injectDepartureTimeManager(instance,
                    (app.departure.DepartureTimeManager) departureTimeProvider.get());
            return instance;
        }

        /**
         * The AllaLin geocoder only needs its API service. The allaLinApiProvider result must
         * be a AllaLinApiService, or the cast throws.
         */
        private app.geocoder.api.AllaLinGeocoder injectAllaLinGeocoder(app.geocoder.api.AllaLinGeocoder instance) {
            app.geocoder.api.AllaLinGeocoderBinder.injectApiService(instance,
                    (AllaLinApiService) allaLinApiProvider.get());
            return instance;
        }

        /**
         * The family presenter injector sits in a different package from the other presenter
         * injectors; it gets the same auth, account, payment and order state.
         */
        private com.zenrenix.taxophone.ui.family.FamilyPresenterImpl injectFamilyPresenterImpl(
                com.zenrenix.taxophone.ui.family.FamilyPresenterImpl instance) {
            ui.family.binding.FamilyPresenterInjector.injectAnalytics(instance,
                    (analytics.AnalyticsTracker) analyticsProvider.get());
            ui.family.binding.FamilyPresenterInjector.injectClientInfoRepository(instance,
                    (app.client.ClientInfoRepository) clientInfoProvider.get());
            ui.family.binding.FamilyPresenterInjector.injectAuthProvider(instance, (authprovider.AuthProvider) authProvider.get());
            ui.family.binding.FamilyPresenterInjector.injectLogger(instance, (app.log.AppLogger) loggerProvider.get());
            ui.family.binding.FamilyPresenterInjector.injectAccountManager(instance,
                    (accounts.AccountManager) accountProvider.get());
            ui.family.binding.FamilyPresenterInjector.injectPaymentManager(instance,
                    (appstate.PaymentManager) paymentProvider.get());
            ui.family.binding.FamilyPresenterInjector.injectOrderController(instance,
                    (app.order.OrderController) orderControllerProvider.get());
            return instance;
        }

        /**
         * The favorite addresses screen reads both savedAddressesProvider and favoritesProvider.
         * These are separate providers from separate modules, and the two must not be
         * interchanged.
         */
        private com.zenrenix.taxophone.ui.favorite.FavoriteAddressesPresenter injectFavoriteAddressesPresenter(
                com.zenrenix.taxophone.ui.favorite.FavoriteAddressesPresenter instance) {
            favorite.FavoriteAddressesPresenterInjector.injectLogger(instance, (app.log.AppLogger) loggerProvider.get());
            favorite.FavoriteAddressesPresenterInjector.injectAnalytics(instance,
                    (analytics.AnalyticsTracker) analyticsProvider.get());
            favorite.FavoriteAddressesPresenterInjector.injectSavedAddressesProvider(instance,
                    (SavedAddressesProvider) savedAddressesProvider.get());
            favorite.FavoriteAddressesPresenterInjector.injectOrderController(instance,
                    (app.order.OrderController) orderControllerProvider.get());
            favorite.FavoriteAddressesPresenterInjector.injectFavoritesRepository(instance,
                    (favoriteaddresses.FavoritesRepository) favoritesProvider.get());
            favorite.FavoriteAddressesPresenterInjector.injectRouteRepository(instance,
                    (app.routes.RouteRepository) routeProvider.get());
            favorite.FavoriteAddressesPresenterInjector.injectCityManager(instance,
                    (city.CityManager) cityManagerProvider.get());
            return instance;
        }

        /**
         * The feedback screen reads city, company info, client info and auth state.
         */
        private feedback.FeedbackScreen injectFeedbackScreen(feedback.FeedbackScreen instance) {
            feedback.FeedbackScreenInjector.injectCityManager(instance, (city.CityManager) cityManagerProvider.get());
            feedback.FeedbackScreenInjector.injectCompanyInfoProvider(instance,
                    (companyinfo.CompanyInfoProvider) companyInfoProvider.get());
            feedback.FeedbackScreenInjector.injectAnalytics(instance,
                    (analytics.AnalyticsTracker) analyticsProvider.get());
            feedback.FeedbackScreenInjector.injectClientInfoRepository(instance,
                    (app.client.ClientInfoRepository) clientInfoProvider.get());
            feedback.FeedbackScreenInjector.injectLogger(instance, (app.log.AppLogger) loggerProvider.get());
            feedback.FeedbackScreenInjector.injectAuthProvider(instance, (authprovider.AuthProvider) authProvider.get());
            return instance;
        }

        /**
         * This adapter takes only the android Context.
         */
        private FinishOrderChoiceAdapter injectFinishOrderChoiceAdapter(FinishOrderChoiceAdapter adapter) {
            app.orderhistory.FinishOrderChoiceAdapterInjector.injectContext(adapter, (Context) contextProvider.get());
            return adapter;
        }

        /**
         * Funds filling gets payment manager and order controller along with client info.
         */
        private com.zenrenix.taxophone.ui.funds_filling.FundsFillingPresenter injectFundsFillingPresenter(
                com.zenrenix.taxophone.ui.funds_filling.FundsFillingPresenter instance) {
            fundsfilling.FundsFillingPresenterInjector.injectAnalytics(instance,
                    (analytics.AnalyticsTracker) analyticsProvider.get());
            fundsfilling.FundsFillingPresenterInjector.injectClientInfoRepository(instance,
                    (app.client.ClientInfoRepository) clientInfoProvider.get());
            fundsfilling.FundsFillingPresenterInjector.injectLogger(instance, (app.log.AppLogger) loggerProvider.get());
            fundsfilling.FundsFillingPresenterInjector.injectPaymentManager(instance,
                    (appstate.PaymentManager) paymentProvider.get());
            fundsfilling.FundsFillingPresenterInjector.injectOrderController(instance,
                    (app.order.OrderController) orderControllerProvider.get());
            return instance;
        }

        /**
         * Guides gets an image loader, analytics and logger.
         */
        private com.zenrenix.taxophone.ui.guides.GuidesPresenter injectGuidesPresenter(
                com.zenrenix.taxophone.ui.guides.GuidesPresenter instance) {
            guides.GuidesPresenterInjector.injectImageLoader(instance, (images.ImageLoader) imageLoaderProvider.get());
            guides.GuidesPresenterInjector.injectAnalytics(instance,
                    (analytics.AnalyticsTracker) analyticsProvider.get());
            guides.GuidesPresenterInjector.injectLogger(instance, (app.log.AppLogger) loggerProvider.get());
            return instance;
        }

        /**
         * The media viewer reads photosProvider as photos.SelectedPhotosHolder.
         * OrdersHistoryPresenter reads the same provider with the same cast, so both receive
         * whatever that provider's get() returns.
         */
        private com.zenrenix.taxophone.ui.media_viewer.MediaViewerPresenter injectMediaViewerPresenter(
                com.zenrenix.taxophone.ui.media_viewer.MediaViewerPresenter instance) {
            mediaviewer.MediaViewerPresenterInjector.injectAnalytics(instance,
                    (analytics.AnalyticsTracker) analyticsProvider.get());
            mediaviewer.MediaViewerPresenterInjector.injectLogger(instance, (app.log.AppLogger) loggerProvider.get());
            mediaviewer.MediaViewerPresenterInjector.injectSelectedPhotosHolder(instance,
                    (photos.SelectedPhotosHolder) photosProvider.get());
            return instance;
        }

        /**
         * This custom view is injected like a presenter, with requirements and route repositories.
         */
        private app.ui.bundles.AttributesListView injectAttributesListView(app.ui.bundles.AttributesListView instance) {
            bundleviews.AttributesListViewInjector.injectRequirementsRepository(instance,
                    (requirements.RequirementsRepository) requirementsProvider.get());
            bundleviews.AttributesListViewInjector.injectRouteRepository(instance,
                    (app.routes.RouteRepository) routeProvider.get());
            return instance;
        }

        /**
         * The news adapter needs language and logger only.
         */
        private com.zenrenix.taxophone.ui.news.NewsAdapter injectNewsAdapter(
                com.zenrenix.taxophone.ui.news.NewsAdapter instance) {
            news.NewsAdapterInjector.injectLanguageManager(instance,
                    (app.language.LanguageManager) languageProvider.get());
            news.NewsAdapterInjector.injectLogger(instance, (app.log.AppLogger) loggerProvider.get());
            return instance;
        }

        /**
         * The news tab reads both newsProvider and promotionProvider, cast to their own repository
         * types.
         */
        private com.zenrenix.taxophone.ui.news.NewsTabPresenter injectNewsTabPresenter(
                com.zenrenix.taxophone.ui.news.NewsTabPresenter instance) {
            news.NewsTabPresenterInjector.injectLogger(instance, (app.log.AppLogger) loggerProvider.get());
            news.NewsTabPresenterInjector.injectNewsRepository(instance,
                    (news.NewsRepository) newsProvider.get());
            news.NewsTabPresenterInjector.injectCityManager(instance, (city.CityManager) cityManagerProvider.get());
            news.NewsTabPresenterInjector.injectAnalytics(instance,
                    (analytics.AnalyticsTracker) analyticsProvider.get());
            news.NewsTabPresenterInjector.injectImageLoader(instance, (images.ImageLoader) imageLoaderProvider.get());
            news.NewsTabPresenterInjector.injectSessionManager(instance,
                    (session.SessionManager) sessionProvider.get());
            news.NewsTabPresenterInjector.injectPromotionRepository(instance,
                    (app.promotion.PromotionRepository) promotionProvider.get());
            news.NewsTabPresenterInjector.injectOrderController(instance,
                    (app.order.OrderController) orderControllerProvider.get());
            return instance;
        }

        /**
         * The orders history presenter reads eleven providers, including the ordersHistory and
         * settingsStore ones that no other inject method uses.
         */
        private com.zenrenix.taxophone.ui.orders_history.OrdersHistoryPresenter injectOrdersHistoryPresenter(
                com.zenrenix.taxophone.ui.orders_history.OrdersHistoryPresenter instance) {
            ordershistory.OrdersHistoryPresenterInjector.injectAnalytics(instance,
                    (analytics.AnalyticsTracker) analyticsProvider.get());
            ordershistory.OrdersHistoryPresenterInjector.injectOrdersHistoryManager(instance,
                    (app.orders.OrdersHistoryManager) ordersHistoryProvider.get());
            ordershistory.OrdersHistoryPresenterInjector.injectLogger(instance, (app.log.AppLogger) loggerProvider.get());
            ordershistory.OrdersHistoryPresenterInjector.injectClientInfoRepository(instance,
                    (app.client.ClientInfoRepository) clientInfoProvider.get());
            ordershistory.OrdersHistoryPresenterInjector.injectSettingsStore(instance,
                    (settingsstore.SettingsStore) settingsStoreProvider.get());
            ordershistory.OrdersHistoryPresenterInjector.injectRouteRepository(instance,
                    (app.routes.RouteRepository) routeProvider.get());
            ordershistory.OrdersHistoryPresenterInjector.injectSavedAddressesProvider(instance,
                    (SavedAddressesProvider) savedAddressesProvider.get());
            ordershistory.OrdersHistoryPresenterInjector.injectBundlesManager(instance,
                    (bundles.BundlesManager) bundlesProvider.get());
            ordershistory.OrdersHistoryPresenterInjector.injectSelectedPhotosHolder(instance,
                    (photos.SelectedPhotosHolder) photosProvider.get());
            ordershistory.OrdersHistoryPresenterInjector.injectOrderController(instance,
                    (app.order.OrderController) orderControllerProvider.get());
            ordershistory.OrdersHistoryPresenterInjector.injectCrewTypeManager(instance,
                    (crew.CrewTypeManager) crewTypeProvider.get());
            return instance;
        }

        /**
         * PaymentView gets only the payment gate service.
         */
        private paymentgate.PaymentView injectPaymentView(paymentgate.PaymentView instance) {
            paymentgate.PaymentViewInjector.injectApiService(instance,
                    (PaymentGateService) paymentGateApiProvider.get());
            return instance;
        }

        /**
         * The pin presenter reads auth, session, account, payment and client info, plus logger and
         * analytics.
         */
        private app.pin.PinPresenter injectPinPresenter(app.pin.PinPresenter instance) {
            pin.PinPresenterInjector.injectAccountManager(instance, (accounts.AccountManager) accountProvider.get());
            pin.PinPresenterInjector.injectAuthProvider(instance, (authprovider.AuthProvider) authProvider.get());
            pin.PinPresenterInjector.injectSessionManager(instance, (session.SessionManager) sessionProvider.get());
            pin.PinPresenterInjector.injectLogger(instance, (app.log.AppLogger) loggerProvider.get());
            pin.PinPresenterInjector.injectPaymentManager(instance, (appstate.PaymentManager) paymentProvider.get());
            pin.PinPresenterInjector.injectClientInfoRepository(instance,
                    (app.client.ClientInfoRepository) clientInfoProvider.get());
            pin.PinPresenterInjector.injectAnalytics(instance, (analytics.AnalyticsTracker) analyticsProvider.get());
            return instance;
        }

        /**
         * The privacy policy presenter reads analytics, company info and auth.
         */
        private com.zenrenix.taxophone.ui.privacy_policy.PrivacyPolicyPresenterImpl injectPrivacyPolicyPresenterImpl(
                com.zenrenix.taxophone.ui.privacy_policy.PrivacyPolicyPresenterImpl instance) {
            privacypolicy.PrivacyPolicyPresenterInjector.injectAnalytics(instance,
                    (analytics.AnalyticsTracker) analyticsProvider.get());
            privacypolicy.PrivacyPolicyPresenterInjector.injectCompanyInfoProvider(instance,
                    (companyinfo.CompanyInfoProvider) companyInfoProvider.get());
            privacypolicy.PrivacyPolicyPresenterInjector.injectAuthProvider(instance,
                    (authprovider.AuthProvider) authProvider.get());
            return instance;
        }

        /**
         * Push registration gets only the push API service.
         */
        private app.push.PushRegistrationManager injectPushRegistrationManager(
                app.push.PushRegistrationManager instance) {
            app.push.PushRegistrationManagerInjector.injectApiService(instance,
                    (PushApiService) pushApiProvider.get());
            return instance;
        }

        /**
         * Language selection reads the language manager along with analytics and logger.
         */
        private com.zenrenix.taxophone.ui.select_lang.SelectLangPresenter injectSelectLangPresenter(
                com.zenrenix.taxophone.ui.select_lang.SelectLangPresenter instance) {
            selectlang.SelectLangPresenterInjector.injectAnalytics(instance,
                    (analytics.AnalyticsTracker) analyticsProvider.get());
            selectlang.SelectLangPresenterInjector.injectLanguageManager(instance,
                    (app.language.LanguageManager) languageProvider.get());
            selectlang.SelectLangPresenterInjector.injectLogger(instance, (app.log.AppLogger) loggerProvider.get());
            return instance;
        }

        /**
         * The settings presenter reads ten providers, among them city, language, company info,
         * session and account.
         */
        private com.zenrenix.taxophone.ui.settings.SettingsPresenter injectSettingsPresenter(
                com.zenrenix.taxophone.ui.settings.SettingsPresenter instance) {
            settings.SettingsPresenterInjector.injectCityManager(instance,
                    (city.CityManager) cityManagerProvider.get());
            settings.SettingsPresenterInjector.injectLanguageManager(instance,
                    (app.language.LanguageManager) languageProvider.get());
            settings.SettingsPresenterInjector.injectLogger(instance, (app.log.AppLogger) loggerProvider.get());
            settings.SettingsPresenterInjector.injectCompanyInfoProvider(instance,
                    (companyinfo.CompanyInfoProvider) companyInfoProvider.get());
            settings.SettingsPresenterInjector.injectAuthProvider(instance,
                    (authprovider.AuthProvider) authProvider.get());
            settings.SettingsPresenterInjector.injectClientInfoRepository(instance,
                    (app.client.ClientInfoRepository) clientInfoProvider.get());
            settings.SettingsPresenterInjector.injectSessionManager(instance,
                    (session.SessionManager) sessionProvider.get());
            settings.SettingsPresenterInjector.injectAnalytics(instance,
                    (analytics.AnalyticsTracker) analyticsProvider.get());
            settings.SettingsPresenterInjector.injectOrderController(instance,
                    (app.order.OrderController) orderControllerProvider.get());
            settings.SettingsPresenterInjector.injectAccountManager(instance,
                    (accounts.AccountManager) accountProvider.get());
            return instance;
        }

        /**
         * Sharing reads the profile and payment managers.
         */
        private com.zenrenix.taxophone.ui.sharing.SharingPresenter injectSharingPresenter(
                com.zenrenix.taxophone.ui.sharing.SharingPresenter instance) {
            sharing.SharingPresenterInjector.injectAnalytics(instance,
                    (analytics.AnalyticsTracker) analyticsProvider.get());
            sharing.SharingPresenterInjector.injectProfileManager(instance,
                    (profile.ProfileManager) profileProvider.get());
            sharing.SharingPresenterInjector.injectPaymentManager(instance,
                    (appstate.PaymentManager) paymentProvider.get());
            sharing.SharingPresenterInjector.injectLogger(instance, (app.log.AppLogger) loggerProvider.get());
            return instance;
        }

        /**
         * This bundle view reads the bundles manager and language manager.
         */
        private com.zenrenix.taxophone.ui.bundles_history.views.BundleInfoView injectBundleInfoView(
                com.zenrenix.taxophone.ui.bundles_history.views.BundleInfoView instance) {
            bundleviews.BundleInfoViewInjector.injectBundlesManager(instance,
                    (bundles.BundlesManager) bundlesProvider.get());
            bundleviews.BundleInfoViewInjector.injectLanguageManager(instance,
                    (app.language.LanguageManager) languageProvider.get());
            return instance;
        }

        /**
         * The geocoder API receives the TMGeoservice service from tmGeoserviceApiProvider.
         */
        private geoservice.GeocoderApi injectGeocoderApi(geoservice.GeocoderApi instance) {
            geoservice.GeocoderApiInjector.injectApiService(instance,
                    (TMGeoserviceApiService) tmGeoserviceApiProvider.get());
            return instance;
        }

        /**
         * The tariffs presenter reads city, company info, analytics and logger.
         */
        private com.zenrenix.taxophone.ui.tariffs.TariffsPresenter injectTariffsPresenter(
                com.zenrenix.taxophone.ui.tariffs.TariffsPresenter instance) {
            tariffs.TariffsPresenterInjector.injectCityManager(instance, (city.CityManager) cityManagerProvider.get());
            tariffs.TariffsPresenterInjector.injectCompanyInfoProvider(instance,
                    (companyinfo.CompanyInfoProvider) companyInfoProvider.get());
            tariffs.TariffsPresenterInjector.injectAnalytics(instance,
                    (analytics.AnalyticsTracker) analyticsProvider.get());
            tariffs.TariffsPresenterInjector.injectLogger(instance, (app.log.AppLogger) loggerProvider.get());
            return instance;
        }

        /**
         * Both fields of ApiClient have the same TaxophoneApiService type. The compiler cannot
         * tell them apart, so which provider goes to which injector call is kept only by this
         * pairing: primary to injectApiService, secondary to injectSecondaryApiService.
         */
        private api.ApiClient injectApiClient(api.ApiClient instance) {
            api.ApiServiceBinder.injectApiService(instance,
                    (TaxophoneApiService) taxophoneApiProvider.get());
            api.ApiServiceBinder.injectSecondaryApiService(instance,
                    (TaxophoneApiService) secondaryTaxophoneApiProvider.get());
            return instance;
        }

        /**
         * The user info presenter reads ten providers, including saved addresses, city and
         * profile.
         */
        private com.zenrenix.taxophone.ui.user_info.UserInfoPresenter injectUserInfoPresenter(
                com.zenrenix.taxophone.ui.user_info.UserInfoPresenter instance) {
            userinfo.UserInfoPresenterInjector.injectAuthProvider(instance,
                    (authprovider.AuthProvider) authProvider.get());
            userinfo.UserInfoPresenterInjector.injectClientInfoRepository(instance,
                    (app.client.ClientInfoRepository) clientInfoProvider.get());
            userinfo.UserInfoPresenterInjector.injectAnalytics(instance,
                    (analytics.AnalyticsTracker) analyticsProvider.get());
            userinfo.UserInfoPresenterInjector.injectLogger(instance, (app.log.AppLogger) loggerProvider.get());
            userinfo.UserInfoPresenterInjector.injectPaymentManager(instance,
                    (appstate.PaymentManager) paymentProvider.get());
            userinfo.UserInfoPresenterInjector.injectProfileManager(instance,
                    (profile.ProfileManager) profileProvider.get());
            userinfo.UserInfoPresenterInjector.injectSessionManager(instance,
                    (session.SessionManager) sessionProvider.get());
            userinfo.UserInfoPresenterInjector.injectCityManager(instance,
                    (city.CityManager) cityManagerProvider.get());
            userinfo.UserInfoPresenterInjector.injectAccountManager(instance,
                    (accounts.AccountManager) accountProvider.get());
            userinfo.UserInfoPresenterInjector.injectSavedAddressesProvider(instance,
                    (SavedAddressesProvider) savedAddressesProvider.get());
            return instance;
        }

        /**
         * The Yandex client gets only its API service.
         */
        private yandex.YandexApiClient injectYandexApiClient(yandex.YandexApiClient instance) {
            yandex.YandexApiServiceInjector.injectApiService(instance, (YandexApiService) yandexApiProvider.get());
            return instance;
        }

        /**
         * Public entry points declared by AppComponent. Each one forwards to the matching private
         * injectX method and drops the returned instance, since the argument is filled in place.
         * Java picks the overload by the argument's static type, so a caller holding the object as
         * a supertype reaches a different overload or fails to compile.
         */
        @Override
        public void inject(com.zenrenix.taxophone.ui.bundles_history.views.BundleInfoView instance) {
            injectBundleInfoView(instance);
        }

        @Override
        public void inject(com.zenrenix.taxophone.ui.add_card.AddCardPresenterImpl instance) {
            injectAddCardPresenterImpl(instance);
        }

        @Override
        public void inject(com.zenrenix.taxophone.ui.select_lang.SelectLangPresenter instance) {
            injectSelectLangPresenter(instance);
        }

        @Override
        public void inject(app.geocoder.api.AllaLinGeocoder instance) {
            injectAllaLinGeocoder(instance);
        }

        @Override
        public void inject(com.zenrenix.taxophone.ui.auth.AuthPresenterImpl instance) {
            injectAuthPresenterImpl(instance);
        }

        @Override
        public void inject(com.zenrenix.taxophone.ui.settings.SettingsPresenter instance) {
            injectSettingsPresenter(instance);
        }

        @Override
        public void inject(app.pin.PinPresenter instance) {
            injectPinPresenter(instance);
        }

        @Override
        public void inject(com.zenrenix.taxophone.ui.user_info.UserInfoPresenter instance) {
            injectUserInfoPresenter(instance);
        }

        @Override
        public void inject(com.zenrenix.taxophone.ui.about.AboutPresenterImpl instance) {
            injectAboutPresenterImpl(instance);
        }

        @Override
        public void inject(com.zenrenix.taxophone.ui.privacy_policy.PrivacyPolicyPresenterImpl instance) {
            injectPrivacyPolicyPresenterImpl(instance);
        }

        @Override
        public void inject(yandex.YandexApiClient instance) {
            injectYandexApiClient(instance);
        }

        @Override
        public void inject(app.ui.bundles.AttributesListView instance) {
            injectAttributesListView(instance);
        }

        @Override
        public void inject(com.zenrenix.taxophone.ui.news.NewsAdapter instance) {
            injectNewsAdapter(instance);
        }

        @Override
        public void inject(geoservice.GeocoderApi instance) {
            injectGeocoderApi(instance);
        }

        @Override
        public void inject(com.zenrenix.taxophone.ui.sharing.SharingPresenter instance) {
            injectSharingPresenter(instance);
        }

        @Override
        public void inject(com.zenrenix.taxophone.ui.guides.GuidesPresenter instance) {
            injectGuidesPresenter(instance);
        }

        /**
         * Wires both the primary and the secondary taxophone services into the client.
         */
        @Override
        public void inject(api.ApiClient instance) {
            injectApiClient(instance);
        }

        @Override
        public void inject(com.zenrenix.taxophone.ui.media_viewer.MediaViewerPresenter instance) {
            injectMediaViewerPresenter(instance);
        }

        @Override
        public void inject(com.zenrenix.taxophone.ui.family.FamilyPresenterImpl instance) {
            injectFamilyPresenterImpl(instance);
        }

        @Override
        public void inject(feedback.FeedbackScreen instance) {
            injectFeedbackScreen(instance);
        }

        @Override
        public void inject(com.zenrenix.taxophone.ui.balance_detail.BalanceDetailPresenter instance) {
            injectBalanceDetailPresenter(instance);
        }

        @Override
        public void inject(screen.ScreenPresenter instance) {
            injectScreenPresenter(instance);
        }

        @Override
        public void inject(com.zenrenix.taxophone.ui.tariffs.TariffsPresenter instance) {
            injectTariffsPresenter(instance);
        }

        @Override
        public void inject(com.zenrenix.taxophone.ui.news.NewsTabPresenter instance) {
            injectNewsTabPresenter(instance);
        }

        @Override
        public void inject(com.zenrenix.taxophone.ui.current_orders.CurrentOrdersPresenter instance) {
            injectCurrentOrdersPresenter(instance);
        }

        /**
         * Adapter overloads take the adapter type directly and fill only context-backed and
         * manager fields.
         */
        @Override
        public void inject(BalanceDetailAdapter adapter) {
            injectBalanceDetailAdapter(adapter);
        }

        @Override
        public void inject(com.zenrenix.taxophone.ui.orders_history.OrdersHistoryPresenter instance) {
            injectOrdersHistoryPresenter(instance);
        }

        @Override
        public void inject(FinishOrderChoiceAdapter adapter) {
            injectFinishOrderChoiceAdapter(adapter);
        }

        @Override
        public void inject(com.zenrenix.taxophone.ui.favorite.FavoriteAddressesPresenter instance) {
            injectFavoriteAddressesPresenter(instance);
        }

        @Override
        public void inject(com.zenrenix.taxophone.ui.bundles_history.RenviLorPresenter instance) {
            injectRenviLorPresenter(instance);
        }

        @Override
        public void inject(com.zenrenix.taxophone.ui.account_delete.AccountDeleteInteractor instance) {
            injectAccountDeleteInteractor(instance);
        }

        @Override
        public void inject(app.push.PushRegistrationManager instance) {
            injectPushRegistrationManager(instance);
        }

        @Override
        public void inject(com.zenrenix.taxophone.ui.funds_filling.FundsFillingPresenter instance) {
            injectFundsFillingPresenter(instance);
        }

        @Override
        public void inject(paymentgate.PaymentView instance) {
            injectPaymentView(instance);
        }
    }
}
