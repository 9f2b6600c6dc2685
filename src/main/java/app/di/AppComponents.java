/*
 * Wires shared services into screens, adapters and API clients using Dagger's runtime classes.
 * AppComponentBuilder collects thirty-four holder modules through chained setters. build() stops
 * with an exception if any module was never set, then passes all of them to AppComponentImpl. Its
 * initialize step wraps each module, or the object the module returns, in a DoubleCheck provider,
 * so each dependency is created at most once per component. Each public inject overload then hands
 * its target to a private method, which reads the needed providers, casts each result and passes
 * it to a static injector for that target type. Setters may come in any order, but build() must
 * run before any inject call.
 */
package app.di;

import android.content.Context;

import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import com.zenrenix.taxophone.api.double_gis.AllaLinApiService;
import com.zenrenix.taxophone.api.payment.PaymentGateService;
import com.zenrenix.taxophone.api.push.PushApiService;
import com.zenrenix.taxophone.api.zenrenix.TaxophoneApiService;
import com.zenrenix.taxophone.api.tmgeoservice.TMGeoserviceApiService;
import com.zenrenix.taxophone.api.yandex.YandexApiService;
import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.taxophone.ui.balance_detail.adapters.BalanceDetailAdapter;
import com.zenrenix.taxophone.ui.orders_history.adapters.FinishOrderChoiceAdapter;


/**
 * The class is abstract and declares no constructor or instance members. Callers reach the graph
 * only through the static builder() and the AppComponent that AppComponentBuilder.build() returns.
 */
public abstract class AppComponents {

    /**
     * Returns a new, empty builder on every call, so two callers never share module fields. A
     * half-filled builder fails only when its own build() runs.
     */
    public static AppComponentBuilder builder() {
        return new AppComponentBuilder();
    }

    /**
     * Each setter overwrites its field, so calling one twice keeps the last module. Each returns
     * this, so calls chain in any order before build(). Nothing here is synchronized, so filling
     * one builder from several threads gives no ordering guarantee between setters and build().
     */
    public static final class AppComponentBuilder {
        /**
         * Each of these thirty-four fields stays null until its setter runs. build() relies on
         * that null to detect a module that was never supplied, because the setters themselves
         * reject null arguments.
         */
        private app.injection.PaymentGateHolder paymentGateApiModule;
        private app.injection.PushApiHolder pushApiModule;
        private app.injection.YandexApiHolder yandexApiModule;
        private app.injection.DoubleGisHolder allaLinApiModule;
        private app.injection.OrdersHistoryHolder ordersHistoryModule;
        private app.injection.SettingsHolder settingsStoreModule;
        private app.injection.NetworkStatusHolder appInfoModule;
        private app.injection.DepartureTimeHolder departureTimeModule;
        /**
         * contextModule is the only module typed from app.provider rather than app.injection.
         * build() checks it first, and its ContextProvider factory supplies the android Context
         * that both adapters receive.
         */
        private app.provider.ContextModule contextModule;
        private app.injection.VtmGroupHolder cityManagerModule;
        private app.injection.TaxiCompanyRepositoryHolder companyInfoModule;
        private app.injection.LanguageHolder languageModule;
        private app.injection.AppLoggerHolder loggerModule;
        private app.injection.AuthProviderHolder authModule;
        private app.injection.ClientInfoHolder clientInfoModule;
        private app.injection.SessionDataLoaderHolder sessionModule;
        private app.injection.CacheHolder imageLoaderModule;
        private app.injection.AnalyticsTrackerHolder analyticsModule;
        private app.injection.NewsRepositoryHolder newsModule;
        private app.injection.PromotionRepositoryHolder promotionModule;
        private app.injection.LocationHolder profileModule;
        private app.injection.PushMessageHandlerHolder accountModule;
        private app.injection.PaymentHolder paymentModule;
        private app.injection.OrderControllerHolder orderControllerModule;
        private app.injection.TaxophoneApiHolder taxophoneApiModule;
        private app.injection.TaxophoneApiBackupHolder secondaryTaxophoneApiModule;
        private app.injection.SelectedPhotosProviderHolder photosModule;
        private app.injection.RouteRepositoryHolder routeModule;
        private app.injection.CrewTypeHolder crewTypeModule;
        private app.injection.JaldaToRepositoryHolder bundlesModule;
        private app.injection.RequirementsHolder requirementsModule;
        private app.injection.SavedAddressesHolder savedAddressesModule;
        private app.injection.AddressSearchHolder favoritesModule;
        private app.injection.TmGeoserviceApiHolder tmGeoserviceApiModule;

        /**
         * Private, so builder() is the only way to obtain an instance.
         */
        private AppComponentBuilder() {}

        /**
         * This and every setter below pass the module through Preconditions.checkNotNull and cast the result back to
         * the module type before storing it. Keep that pattern when adding a module, so every
         * field is stored the same way.
         */
        public AppComponentBuilder savedAddressesModule(app.injection.SavedAddressesHolder module) {
            // A null module throws NullPointerException here, at the setter, not later in build().
            // This module's getProvider() is called during build(), and the resulting provider
            // reaches four targets: AccountDeleteInteractor, FavoriteAddressesPresenter,
            // OrdersHistoryPresenter and UserInfoPresenter.
            savedAddressesModule = (app.injection.SavedAddressesHolder) Preconditions.checkNotNull(module);
            return this;
        }

        /**
         * routeModule's getProvider() runs during build(). Its value reaches only
         * CurrentOrdersPresenter, through setRouteCalculator, so a change to this module touches
         * that one screen.
         */
        public AppComponentBuilder routeModule(app.injection.RouteRepositoryHolder module) {
            routeModule = (app.injection.RouteRepositoryHolder) Preconditions.checkNotNull(module);
            return this;
        }

        /**
         * Its getService() result is cast to TMGeoserviceApiService and given only to
         * app.geoapi.GeocoderApi. The similarly named app.geocode2.GeocoderApi receives the
         * yandexApiModule service instead.
         */
        public AppComponentBuilder tmGeoserviceApiModule(app.injection.TmGeoserviceApiHolder module) {
            tmGeoserviceApiModule = (app.injection.TmGeoserviceApiHolder) Preconditions.checkNotNull(module);
            return this;
        }

        /**
         * initialize passes this module itself to TaxiCompanyRepositoryFactory, and the
         * DoubleCheck around that factory makes its first get() result the one every later reader
         * receives. Six targets read it: About, Auth, ChatLinks, PrivacyPolicy, Settings and
         * Tariffs.
         */
        public AppComponentBuilder companyInfoModule(app.injection.TaxiCompanyRepositoryHolder module) {
            companyInfoModule = (app.injection.TaxiCompanyRepositoryHolder) Preconditions.checkNotNull(module);
            return this;
        }

        /**
         * Supplies the second TaxophoneApiService. Its getService() runs during build(), and
         * ApiClient receives it through setTaxophoneService, separately from the
         * taxophoneApiModule service.
         */
        public AppComponentBuilder secondaryTaxophoneApiModule(app.injection.TaxophoneApiBackupHolder module) {
            secondaryTaxophoneApiModule = (app.injection.TaxophoneApiBackupHolder) Preconditions.checkNotNull(module);
            return this;
        }

        /**
         * Supplies the service passed to ApiClient through ApiServiceBinder.setTaxophoneApi. The
         * two holder types differ, so swapping the holders fails to compile, but the services they
         * return share one type.
         */
        public AppComponentBuilder taxophoneApiModule(app.injection.TaxophoneApiHolder module) {
            taxophoneApiModule = (app.injection.TaxophoneApiHolder) Preconditions.checkNotNull(module);
            return this;
        }

        /**
         * bundlesModule yields the JaldaToRepository, read by five targets: RenviLorPresenter,
         * CurrentOrdersPresenter, FavoriteAddressesPresenter, AttributesListView and
         * OrdersHistoryPresenter. All five share the one cached object.
         */
        public AppComponentBuilder bundlesModule(app.injection.JaldaToRepositoryHolder module) {
            bundlesModule = (app.injection.JaldaToRepositoryHolder) Preconditions.checkNotNull(module);
            return this;
        }

        /**
         * cityManagerModule provides the GarlaVexManager read by eight targets: About, Auth,
         * FavoriteAddresses, ChatLinks, NewsTab, Settings, Tariffs and UserInfo. Its getProvider()
         * is called once, during build().
         */
        public AppComponentBuilder cityManagerModule(app.injection.VtmGroupHolder module) {
            cityManagerModule = (app.injection.VtmGroupHolder) Preconditions.checkNotNull(module);
            return this;
        }

        /**
         * The service from getService() is read only by app.geocode2.GeocoderApi, through
         * YandexServiceInjector.setApiService.
         */
        public AppComponentBuilder yandexApiModule(app.injection.YandexApiHolder module) {
            yandexApiModule = (app.injection.YandexApiHolder) Preconditions.checkNotNull(module);
            return this;
        }

        /**
         * analyticsModule supplies the AnalyticsTracker, read by twenty-three of the thirty-four
         * targets. If its getProvider() throws, the exception surfaces from build(), before any
         * target is injected.
         */
        public AppComponentBuilder analyticsModule(app.injection.AnalyticsTrackerHolder module) {
            analyticsModule = (app.injection.AnalyticsTrackerHolder) Preconditions.checkNotNull(module);
            return this;
        }

        /**
         * contextModule goes to ContextProvider.create rather than InstanceFactory. Whatever that
         * factory's get() does therefore waits until the first contextProvider.get(), from
         * BalanceDetailAdapter or FinishOrderChoiceAdapter.
         */
        public AppComponentBuilder contextModule(app.provider.ContextModule module) {
            contextModule = (app.provider.ContextModule) Preconditions.checkNotNull(module);
            return this;
        }

        /**
         * accountModule holds the PushMessageHandler source. Its provider, accountProvider, is
         * cast to push.PushMessageHandler at every read, in seven targets.
         */
        public AppComponentBuilder accountModule(app.injection.PushMessageHandlerHolder module) {
            accountModule = (app.injection.PushMessageHandlerHolder) Preconditions.checkNotNull(module);
            return this;
        }

        /**
         * authModule goes through AuthProviderFactory, whose get() first runs on the first read
         * and is then cached. Nine targets read the resulting AuthProvider.
         */
        public AppComponentBuilder authModule(app.injection.AuthProviderHolder module) {
            authModule = (app.injection.AuthProviderHolder) Preconditions.checkNotNull(module);
            return this;
        }

        // Every module is required; a missing one fails the build.
        public AppComponent build() {
            // checkBuilderRequirement throws IllegalStateException naming the module class. The
            // checks run top to bottom, so only the first unset module is reported. For example,
            // with contextModule and departureTimeModule both unset, the message names
            // ContextModule, and the second gap appears only after the first is set.
            Preconditions.checkBuilderRequirement(contextModule, app.provider.ContextModule.class);
            Preconditions.checkBuilderRequirement(cityManagerModule, app.injection.VtmGroupHolder.class);
            Preconditions.checkBuilderRequirement(companyInfoModule, app.injection.TaxiCompanyRepositoryHolder.class);
            Preconditions.checkBuilderRequirement(languageModule, app.injection.LanguageHolder.class);
            Preconditions.checkBuilderRequirement(loggerModule, app.injection.AppLoggerHolder.class);
            Preconditions.checkBuilderRequirement(authModule, app.injection.AuthProviderHolder.class);
            Preconditions.checkBuilderRequirement(clientInfoModule, app.injection.ClientInfoHolder.class);
            Preconditions.checkBuilderRequirement(sessionModule, app.injection.SessionDataLoaderHolder.class);
            Preconditions.checkBuilderRequirement(imageLoaderModule, app.injection.CacheHolder.class);
            Preconditions.checkBuilderRequirement(analyticsModule, app.injection.AnalyticsTrackerHolder.class);
            Preconditions.checkBuilderRequirement(newsModule, app.injection.NewsRepositoryHolder.class);
            Preconditions.checkBuilderRequirement(promotionModule, app.injection.PromotionRepositoryHolder.class);
            Preconditions.checkBuilderRequirement(profileModule, app.injection.LocationHolder.class);
            Preconditions.checkBuilderRequirement(accountModule, app.injection.PushMessageHandlerHolder.class);
            Preconditions.checkBuilderRequirement(paymentModule, app.injection.PaymentHolder.class);
            Preconditions.checkBuilderRequirement(orderControllerModule, app.injection.OrderControllerHolder.class);
            Preconditions.checkBuilderRequirement(taxophoneApiModule, app.injection.TaxophoneApiHolder.class);
            Preconditions.checkBuilderRequirement(secondaryTaxophoneApiModule, app.injection.TaxophoneApiBackupHolder.class);
            Preconditions.checkBuilderRequirement(photosModule, app.injection.SelectedPhotosProviderHolder.class);
            Preconditions.checkBuilderRequirement(routeModule, app.injection.RouteRepositoryHolder.class);
            Preconditions.checkBuilderRequirement(crewTypeModule, app.injection.CrewTypeHolder.class);
            Preconditions.checkBuilderRequirement(bundlesModule, app.injection.JaldaToRepositoryHolder.class);
            Preconditions.checkBuilderRequirement(requirementsModule, app.injection.RequirementsHolder.class);
            Preconditions.checkBuilderRequirement(savedAddressesModule, app.injection.SavedAddressesHolder.class);
            Preconditions.checkBuilderRequirement(favoritesModule, app.injection.AddressSearchHolder.class);
            Preconditions.checkBuilderRequirement(tmGeoserviceApiModule, app.injection.TmGeoserviceApiHolder.class);
            Preconditions.checkBuilderRequirement(paymentGateApiModule, app.injection.PaymentGateHolder.class);
            Preconditions.checkBuilderRequirement(pushApiModule, app.injection.PushApiHolder.class);
            Preconditions.checkBuilderRequirement(yandexApiModule, app.injection.YandexApiHolder.class);
            Preconditions.checkBuilderRequirement(allaLinApiModule, app.injection.DoubleGisHolder.class);
            Preconditions.checkBuilderRequirement(ordersHistoryModule, app.injection.OrdersHistoryHolder.class);
            Preconditions.checkBuilderRequirement(settingsStoreModule, app.injection.SettingsHolder.class);
            Preconditions.checkBuilderRequirement(appInfoModule, app.injection.NetworkStatusHolder.class);
            Preconditions.checkBuilderRequirement(departureTimeModule, app.injection.DepartureTimeHolder.class);
            // All thirty-four parameter types differ, so a module placed in the wrong position
            // fails to compile. The order here simply follows the AppComponentImpl constructor.
            return new AppComponentImpl(contextModule, cityManagerModule, companyInfoModule, languageModule,
                    loggerModule, authModule, clientInfoModule, sessionModule, imageLoaderModule, analyticsModule,
                    newsModule, promotionModule, profileModule, accountModule, paymentModule, orderControllerModule,
                    taxophoneApiModule, secondaryTaxophoneApiModule, photosModule, routeModule, crewTypeModule,
                    bundlesModule, requirementsModule, savedAddressesModule, favoritesModule, tmGeoserviceApiModule,
                    paymentGateApiModule, pushApiModule, yandexApiModule, allaLinApiModule, ordersHistoryModule,
                    settingsStoreModule, appInfoModule, departureTimeModule);
        }

        /**
         * clientInfoModule's ClientInfoRepository is read by eleven targets, among them
         * FundsFillingPresenter through setPaymentProvider and CurrentOrdersPresenter through
         * setNavigator. The cast, not the setter name, tells which dependency arrives.
         */
        public AppComponentBuilder clientInfoModule(app.injection.ClientInfoHolder module) {
            clientInfoModule = (app.injection.ClientInfoHolder) Preconditions.checkNotNull(module);
            return this;
        }

        /**
         * appInfoModule yields the NetworkStatusHandler, read only by AboutPresenterImpl through
         * injectConnectivityProvider.
         */
        public AppComponentBuilder appInfoModule(app.injection.NetworkStatusHolder module) {
            appInfoModule = (app.injection.NetworkStatusHolder) Preconditions.checkNotNull(module);
            return this;
        }

        /**
         * crewTypeModule's CrewTypeManager reaches two presenters: CurrentOrdersPresenter through
         * setOrderLoader and OrdersHistoryPresenter through injectCrewTypesProvider. Both
         * therefore share one instance.
         */
        public AppComponentBuilder crewTypeModule(app.injection.CrewTypeHolder module) {
            crewTypeModule = (app.injection.CrewTypeHolder) Preconditions.checkNotNull(module);
            return this;
        }

        /**
         * settingsStoreModule's value is cast to app.crews.SettingsStore and read only by
         * OrdersHistoryPresenter, through injectCrewsProvider.
         */
        public AppComponentBuilder settingsStoreModule(app.injection.SettingsHolder module) {
            settingsStoreModule = (app.injection.SettingsHolder) Preconditions.checkNotNull(module);
            return this;
        }

        /**
         * Only AllaLinGeocoder receives the service built from this module.
         */
        public AppComponentBuilder allaLinApiModule(app.injection.DoubleGisHolder module) {
            // getService() runs inside build(), so the service exists, or its failure is thrown,
            // before the first inject call.
            allaLinApiModule = (app.injection.DoubleGisHolder) Preconditions.checkNotNull(module);
            return this;
        }

        /**
         * favoritesModule provides the AddressSearchManager that FavoriteAddressesPresenter
         * receives through setGeocodingProvider. Nothing else reads favoritesProvider.
         */
        public AppComponentBuilder favoritesModule(app.injection.AddressSearchHolder module) {
            favoritesModule = (app.injection.AddressSearchHolder) Preconditions.checkNotNull(module);
            return this;
        }

        /**
         * imageLoaderModule supplies the CacheManager read by AboutPresenterImpl, GuidesPresenter
         * and NewsTabPresenter. About and Guides both receive it through a method named
         * injectGuidesProvider.
         */
        public AppComponentBuilder imageLoaderModule(app.injection.CacheHolder module) {
            imageLoaderModule = (app.injection.CacheHolder) Preconditions.checkNotNull(module);
            return this;
        }

        /**
         * languageModule's LanguageManager is read by six targets, including BundleInfoView,
         * NewsAdapter, and BalanceDetailAdapter through setDataSource.
         */
        public AppComponentBuilder languageModule(app.injection.LanguageHolder module) {
            languageModule = (app.injection.LanguageHolder) Preconditions.checkNotNull(module);
            return this;
        }

        /**
         * promotionModule's PromotionRepository reaches four targets: AccountDeleteInteractor,
         * AuthPresenterImpl, SharingPresenter and UserInfoPresenter.
         */
        public AppComponentBuilder promotionModule(app.injection.PromotionRepositoryHolder module) {
            promotionModule = (app.injection.PromotionRepositoryHolder) Preconditions.checkNotNull(module);
            return this;
        }

        /**
         * loggerModule supplies the AppLogger, read by twenty-four of the thirty-four targets,
         * more than any other module. Several receive it under other setter names, such as
         * setPricing in CurrentOrdersPresenter and setTripState in SettingsPresenter.
         */
        public AppComponentBuilder loggerModule(app.injection.AppLoggerHolder module) {
            loggerModule = (app.injection.AppLoggerHolder) Preconditions.checkNotNull(module);
            return this;
        }

        /**
         * getProvider() is called once, at build(). InstanceFactory.create rejects a null result
         * with NullPointerException, so a holder without a value fails the build rather than a
         * later inject call.
         */
        public AppComponentBuilder photosModule(app.injection.SelectedPhotosProviderHolder module) {
            photosModule = (app.injection.SelectedPhotosProviderHolder) Preconditions.checkNotNull(module);
            return this;
        }

        /**
         * newsModule is handed whole to NewsRepositoryFactory. Its NewsRepository is read only by
         * NewsTabPresenter, through bindFifthProvider.
         */
        public AppComponentBuilder newsModule(app.injection.NewsRepositoryHolder module) {
            newsModule = (app.injection.NewsRepositoryHolder) Preconditions.checkNotNull(module);
            return this;
        }

        /**
         * orderControllerModule's OrderController reaches nine targets. RenviLorPresenter gets it
         * through injectSettings and FundsFillingPresenter through setCardRepository, so trace its
         * users by provider name, not setter name.
         */
        public AppComponentBuilder orderControllerModule(app.injection.OrderControllerHolder module) {
            orderControllerModule = (app.injection.OrderControllerHolder) Preconditions.checkNotNull(module);
            return this;
        }

        /**
         * ordersHistoryModule's OrdersHistoryManager is read only by OrdersHistoryPresenter.
         */
        public AppComponentBuilder ordersHistoryModule(app.injection.OrdersHistoryHolder module) {
            ordersHistoryModule = (app.injection.OrdersHistoryHolder) Preconditions.checkNotNull(module);
            return this;
        }

        /**
         * paymentModule's PaymentManager reaches ten targets. They include BalanceDetailAdapter
         * through setListener, CurrentOrdersPresenter through setDriverStatus and
         * FundsFillingPresenter through setTariff.
         */
        public AppComponentBuilder paymentModule(app.injection.PaymentHolder module) {
            paymentModule = (app.injection.PaymentHolder) Preconditions.checkNotNull(module);
            return this;
        }

        /**
         * Only PaymentApiClient receives this module's PaymentGateService, through the method
         * named injectPaymentView.
         */
        public AppComponentBuilder paymentGateApiModule(app.injection.PaymentGateHolder module) {
            paymentGateApiModule = (app.injection.PaymentGateHolder) Preconditions.checkNotNull(module);
            return this;
        }

        /**
         * profileModule's value is cast to app.city.LocationState and read only by
         * NewsTabPresenter, as its third bound provider.
         */
        public AppComponentBuilder profileModule(app.injection.LocationHolder module) {
            profileModule = (app.injection.LocationHolder) Preconditions.checkNotNull(module);
            return this;
        }

        /**
         * pushApiModule is the one API holder passed to a factory, PushApiServiceFactory, instead
         * of having getService() called at build(). PushRegistrationManager is its only reader.
         */
        public AppComponentBuilder pushApiModule(app.injection.PushApiHolder module) {
            pushApiModule = (app.injection.PushApiHolder) Preconditions.checkNotNull(module);
            return this;
        }

        /**
         * sessionModule's SessionDataLoader is read by seven targets: AccountDelete, Auth,
         * CurrentOrders, Family, Pin, Settings and UserInfo.
         */
        public AppComponentBuilder sessionModule(app.injection.SessionDataLoaderHolder module) {
            sessionModule = (app.injection.SessionDataLoaderHolder) Preconditions.checkNotNull(module);
            return this;
        }

        /**
         * requirementsModule's RequirementsRepository goes to CurrentOrdersPresenter through
         * setTripRecorder and to AttributesListView through bindFirstSource.
         */
        public AppComponentBuilder requirementsModule(app.injection.RequirementsHolder module) {
            requirementsModule = (app.injection.RequirementsHolder) Preconditions.checkNotNull(module);
            return this;
        }

        /**
         * departureTimeModule's DepartureTimeManager is read by RenviLorPresenter,
         * CurrentOrdersPresenter, OrdersHistoryPresenter and BundleInfoView. It is the last module
         * build() checks, so its absence is reported only when every other module is set.
         */
        public AppComponentBuilder departureTimeModule(app.injection.DepartureTimeHolder module) {
            departureTimeModule = (app.injection.DepartureTimeHolder) Preconditions.checkNotNull(module);
            return this;
        }
    }

    /**
     * Holds one provider field per module. The fields are typed as Provider without a type argument,
     * so every get() result is cast at the injection site. A provider wired to the wrong factory
     * is therefore not caught by the compiler; it throws ClassCastException the first time an
     * inject method reads it.
     */
    private static final class AppComponentImpl implements AppComponent {
        /**
         * Each provider field is assigned once, in initialize(), which the constructor calls
         * before returning. No inject method can therefore see a null field, and none of them
         * writes to these fields.
         */
        private Provider departureTimeProvider;
        private Provider favoritesProvider;
        private Provider tmGeoserviceApiProvider;
        private Provider paymentGateApiProvider;
        private Provider pushApiProvider;
        private Provider yandexApiProvider;
        private Provider allaLinApiProvider;
        private Provider ordersHistoryProvider;
        private Provider settingsStoreProvider;
        private Provider contextProvider;
        private Provider cityManagerProvider;
        private Provider companyInfoProvider;
        private Provider analyticsProvider;
        private Provider loggerProvider;
        private Provider clientInfoProvider;
        private Provider authProvider;
        private Provider languageProvider;
        private Provider sessionProvider;
        private Provider orderControllerProvider;
        private Provider accountProvider;
        private Provider imageLoaderProvider;
        private Provider appInfoProvider;
        private Provider paymentProvider;
        private Provider profileProvider;
        private Provider newsProvider;
        private Provider promotionProvider;
        private Provider savedAddressesProvider;
        private Provider taxophoneApiProvider;
        private Provider secondaryTaxophoneApiProvider;
        private Provider photosProvider;
        private Provider routeProvider;
        private Provider crewTypeProvider;
        private Provider bundlesProvider;
        private Provider requirementsProvider;
        private final AppComponentImpl component = this;

        /**
         * Reached only from AppComponentBuilder.build(), after every module has passed
         * checkBuilderRequirement, so initialize never receives a null module.
         */
        private AppComponentImpl(app.provider.ContextModule contextModule, app.injection.VtmGroupHolder cityManagerModule,
                app.injection.TaxiCompanyRepositoryHolder companyInfoModule, app.injection.LanguageHolder languageModule,
                app.injection.AppLoggerHolder loggerModule, app.injection.AuthProviderHolder authModule,
                app.injection.ClientInfoHolder clientInfoModule, app.injection.SessionDataLoaderHolder sessionModule,
                app.injection.CacheHolder imageLoaderModule, app.injection.AnalyticsTrackerHolder analyticsModule,
                app.injection.NewsRepositoryHolder newsModule, app.injection.PromotionRepositoryHolder promotionModule,
                app.injection.LocationHolder profileModule, app.injection.PushMessageHandlerHolder accountModule,
                app.injection.PaymentHolder paymentModule, app.injection.OrderControllerHolder orderControllerModule,
                app.injection.TaxophoneApiHolder taxophoneApiModule, app.injection.TaxophoneApiBackupHolder secondaryTaxophoneApiModule,
                app.injection.SelectedPhotosProviderHolder photosModule, app.injection.RouteRepositoryHolder routeModule,
                app.injection.CrewTypeHolder crewTypeModule, app.injection.JaldaToRepositoryHolder bundlesModule,
                app.injection.RequirementsHolder requirementsModule, app.injection.SavedAddressesHolder savedAddressesModule,
                app.injection.AddressSearchHolder favoritesModule, app.injection.TmGeoserviceApiHolder tmGeoserviceApiModule,
                app.injection.PaymentGateHolder paymentGateApiModule, app.injection.PushApiHolder pushApiModule,
                app.injection.YandexApiHolder yandexApiModule, app.injection.DoubleGisHolder allaLinApiModule,
                app.injection.OrdersHistoryHolder ordersHistoryModule, app.injection.SettingsHolder settingsStoreModule,
                app.injection.NetworkStatusHolder appInfoModule, app.injection.DepartureTimeHolder departureTimeModule) {
            // The constructor does nothing but initialize(), so every provider field is set before
            // build() hands the component out.
            initialize(contextModule, cityManagerModule, companyInfoModule, languageModule, loggerModule, authModule,
                    clientInfoModule, sessionModule, imageLoaderModule, analyticsModule, newsModule, promotionModule,
                    profileModule, accountModule, paymentModule, orderControllerModule, taxophoneApiModule,
                    secondaryTaxophoneApiModule, photosModule, routeModule, crewTypeModule, bundlesModule,
                    requirementsModule, savedAddressesModule, favoritesModule, tmGeoserviceApiModule,
                    paymentGateApiModule, pushApiModule, yandexApiModule, allaLinApiModule, ordersHistoryModule,
                    settingsStoreModule, appInfoModule, departureTimeModule);
        }

        /**
         * Every create call below takes only its own module, never another provider, so no
         * provider depends on another and reordering the assignments changes nothing. It only
         * changes which module's exception is thrown first if several fail.
         */
        private void initialize(app.provider.ContextModule contextModule, app.injection.VtmGroupHolder cityManagerModule,
                app.injection.TaxiCompanyRepositoryHolder companyInfoModule, app.injection.LanguageHolder languageModule,
                app.injection.AppLoggerHolder loggerModule, app.injection.AuthProviderHolder authModule,
                app.injection.ClientInfoHolder clientInfoModule, app.injection.SessionDataLoaderHolder sessionModule,
                app.injection.CacheHolder imageLoaderModule, app.injection.AnalyticsTrackerHolder analyticsModule,
                app.injection.NewsRepositoryHolder newsModule, app.injection.PromotionRepositoryHolder promotionModule,
                app.injection.LocationHolder profileModule, app.injection.PushMessageHandlerHolder accountModule,
                app.injection.PaymentHolder paymentModule, app.injection.OrderControllerHolder orderControllerModule,
                app.injection.TaxophoneApiHolder taxophoneApiModule, app.injection.TaxophoneApiBackupHolder secondaryTaxophoneApiModule,
                app.injection.SelectedPhotosProviderHolder photosModule, app.injection.RouteRepositoryHolder routeModule,
                app.injection.CrewTypeHolder crewTypeModule, app.injection.JaldaToRepositoryHolder bundlesModule,
                app.injection.RequirementsHolder requirementsModule, app.injection.SavedAddressesHolder savedAddressesModule,
                app.injection.AddressSearchHolder favoritesModule, app.injection.TmGeoserviceApiHolder tmGeoserviceApiModule,
                app.injection.PaymentGateHolder paymentGateApiModule, app.injection.PushApiHolder pushApiModule,
                app.injection.YandexApiHolder yandexApiModule, app.injection.DoubleGisHolder allaLinApiModule,
                app.injection.OrdersHistoryHolder ordersHistoryModule, app.injection.SettingsHolder settingsStoreModule,
                app.injection.NetworkStatusHolder appInfoModule, app.injection.DepartureTimeHolder departureTimeModule) {
            // Each module is first wrapped by its Factory (or an InstanceFactory of the value it
            // holds), then by DoubleCheck.provider, and that result is what every inject method later
            // reads through get().
            contextProvider = DoubleCheck.provider(app.provider.ContextProvider.create(contextModule));
            // InstanceFactory path: cityManagerModule.getProvider() runs now, during build(), and
            // InstanceFactory.create throws NullPointerException if it returns null. DoubleCheck
            // over an InstanceFactory returns that same object on every get().
            cityManagerProvider = DoubleCheck.provider(InstanceFactory.create(cityManagerModule.getProvider()));
            // Factory path: the module goes to TaxiCompanyRepositoryFactory, and DoubleCheck calls
            // the factory's get() only on the first read, then caches the result. Concurrent first
            // reads still yield one object, because DoubleCheck locks around that call. The six
            // factory-built providers are context, companyInfo, auth, account, news and pushApi.
            companyInfoProvider = DoubleCheck.provider(app.injection.TaxiCompanyRepositoryFactory.create(companyInfoModule));
            analyticsProvider = DoubleCheck.provider(InstanceFactory.create(analyticsModule.getProvider()));
            loggerProvider = DoubleCheck.provider(InstanceFactory.create(loggerModule.getProvider()));
            clientInfoProvider = DoubleCheck.provider(InstanceFactory.create(clientInfoModule.getProvider()));
            // Whether authModule is consulted during build() depends only on
            // AuthProviderFactory.create. The DoubleCheck guarantees only that the factory's get()
            // result is cached after the first read.
            authProvider = DoubleCheck.provider(app.injection.AuthProviderFactory.create(authModule));
            languageProvider = DoubleCheck.provider(InstanceFactory.create(languageModule.getProvider()));
            sessionProvider = DoubleCheck.provider(InstanceFactory.create(sessionModule.getProvider()));
            orderControllerProvider = DoubleCheck.provider(InstanceFactory.create(orderControllerModule.getProvider()));
            // The object built here is what every reader casts to push.PushMessageHandler. The
            // provider name follows the module field name, not that type.
            accountProvider = DoubleCheck.provider(app.injection.PushMessageHandlerFactory.create(accountModule));
            imageLoaderProvider = DoubleCheck.provider(InstanceFactory.create(imageLoaderModule.getProvider()));
            appInfoProvider = DoubleCheck.provider(InstanceFactory.create(appInfoModule.getProvider()));
            paymentProvider = DoubleCheck.provider(InstanceFactory.create(paymentModule.getProvider()));
            profileProvider = DoubleCheck.provider(InstanceFactory.create(profileModule.getProvider()));
            newsProvider = DoubleCheck.provider(app.injection.NewsRepositoryFactory.create(newsModule));
            promotionProvider = DoubleCheck.provider(InstanceFactory.create(promotionModule.getProvider()));
            savedAddressesProvider = DoubleCheck.provider(InstanceFactory.create(savedAddressesModule.getProvider()));
            // Six API holders expose getService() rather than getProvider(): taxophoneApi,
            // secondaryTaxophoneApi, tmGeoserviceApi, paymentGateApi, yandexApi and allaLin. Each
            // service is fetched here at build time and reused for every inject call.
            taxophoneApiProvider = DoubleCheck.provider(InstanceFactory.create(taxophoneApiModule.getService()));
            // A separate DoubleCheck from taxophoneApiProvider, so the two services are cached
            // independently. ApiClient receives the same object twice only if both holders return
            // it.
            secondaryTaxophoneApiProvider = DoubleCheck.provider(InstanceFactory.create(secondaryTaxophoneApiModule.getService()));
            photosProvider = DoubleCheck.provider(InstanceFactory.create(photosModule.getProvider()));
            routeProvider = DoubleCheck.provider(InstanceFactory.create(routeModule.getProvider()));
            crewTypeProvider = DoubleCheck.provider(InstanceFactory.create(crewTypeModule.getProvider()));
            bundlesProvider = DoubleCheck.provider(InstanceFactory.create(bundlesModule.getProvider()));
            requirementsProvider = DoubleCheck.provider(InstanceFactory.create(requirementsModule.getProvider()));
            // departureTimeProvider is declared first among the fields but assigned late. Field
            // order and assignment order are independent, because no create call reads another
            // provider.
            departureTimeProvider = DoubleCheck.provider(InstanceFactory.create(departureTimeModule.getProvider()));
            favoritesProvider = DoubleCheck.provider(InstanceFactory.create(favoritesModule.getProvider()));
            tmGeoserviceApiProvider = DoubleCheck.provider(InstanceFactory.create(tmGeoserviceApiModule.getService()));
            paymentGateApiProvider = DoubleCheck.provider(InstanceFactory.create(paymentGateApiModule.getService()));
            // pushApiModule is the one API holder handed to a factory, so its service is requested
            // from PushApiServiceFactory on the first pushApiProvider.get(), not inside build().
            pushApiProvider = DoubleCheck.provider(app.injection.PushApiServiceFactory.create(pushApiModule));
            yandexApiProvider = DoubleCheck.provider(InstanceFactory.create(yandexApiModule.getService()));
            allaLinApiProvider = DoubleCheck.provider(InstanceFactory.create(allaLinApiModule.getService()));
            ordersHistoryProvider = DoubleCheck.provider(InstanceFactory.create(ordersHistoryModule.getProvider()));
            settingsStoreProvider = DoubleCheck.provider(InstanceFactory.create(settingsStoreModule.getProvider()));
        }

        /**
         * Fills the about screen presenter. Each injector call reads its provider again through
         * get(). The cast on each line must match the provider: for example cityManagerProvider
         * must yield a GarlaVexManager, or this line throws ClassCastException.
         */
        private com.zenrenix.taxophone.ui.about.AboutPresenterImpl injectAboutPresenterImpl(
                com.zenrenix.taxophone.ui.about.AboutPresenterImpl instance) {
            // This GarlaVexManager is the same object that Auth, Settings and the other
            // cityManagerProvider readers receive, because DoubleCheck returns its first value on
            // every later get().
            about.AboutPresenterInjector.injectGarlaVexProvider(instance,
                    (app.garlavex.GarlaVexManager) cityManagerProvider.get());
            about.AboutPresenterInjector.injectTaxiCompanyProvider(instance,
                    (app.company.TaxiCompanyRepository) companyInfoProvider.get());
            about.AboutPresenterInjector.injectGuidesProvider(instance,
                    (app.cache.CacheManager) imageLoaderProvider.get());
            about.AboutPresenterInjector.injectLoggingProvider(instance,
                    (app.log.AppLogger) loggerProvider.get());
            about.AboutPresenterInjector.injectAnalyticsProvider(instance,
                    (analytics.AnalyticsTracker) analyticsProvider.get());
            // AboutPresenterImpl is the only reader of appInfoProvider; without this call, that
            // provider would still be built at build() time but never read.
            about.AboutPresenterInjector.injectConnectivityProvider(instance,
                    (app.session2.NetworkStatusHandler) appInfoProvider.get());
            return instance;
        }

        /**
         * The account delete interactor receives nine dependencies, the widest set among the
         * interactors: auth, client info, push, payment, promotion, saved addresses and session
         * state, plus logger and analytics. All nine are set before the method returns the same
         * instance it was given.
         */
        private com.zenrenix.taxophone.ui.account_delete.AccountDeleteInteractor injectAccountDeleteInteractor(
                com.zenrenix.taxophone.ui.account_delete.AccountDeleteInteractor instance) {
            accountdelete.AccountDeleteInjector.injectAnalyticsProvider(instance,
                    (analytics.AnalyticsTracker) analyticsProvider.get());
            accountdelete.AccountDeleteInjector.injectAuthProvider(instance,
                    (auth.AuthProvider) authProvider.get());
            accountdelete.AccountDeleteInjector.injectLoggingProvider(instance,
                    (app.log.AppLogger) loggerProvider.get());
            accountdelete.AccountDeleteInjector.injectClientProvider(instance,
                    (app.client.ClientInfoRepository) clientInfoProvider.get());
            accountdelete.AccountDeleteInjector.injectApplicationProvider(instance,
                    (app.startup.SessionDataLoader) sessionProvider.get());
            accountdelete.AccountDeleteInjector.injectPaymentProvider(instance,
                    (appstate.PaymentManager) paymentProvider.get());
            accountdelete.AccountDeleteInjector.injectPromotionProvider(instance,
                    (app.promotion.PromotionRepository) promotionProvider.get());
            accountdelete.AccountDeleteInjector.injectSavedAddressesProvider(instance,
                    (com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider) savedAddressesProvider.get());
            // The PushMessageHandler comes from accountProvider, which the accountModule setter
            // feeds.
            accountdelete.AccountDeleteInjector.injectPushProvider(instance,
                    (push.PushMessageHandler) accountProvider.get());
            return instance;
        }

        /**
         * Three calls, with no session or auth: AddCardPresenterImpl gets only the logger,
         * analytics and PaymentManager, so changes to the session or auth modules do not reach it.
         */
        private com.zenrenix.taxophone.ui.add_card.AddCardPresenterImpl injectAddCardPresenterImpl(
                com.zenrenix.taxophone.ui.add_card.AddCardPresenterImpl instance) {
            addcard.AddCardPresenterInjector.injectLoggingProvider(instance,
                    (app.log.AppLogger) loggerProvider.get());
            addcard.AddCardPresenterInjector.injectAnalyticsProvider(instance,
                    (analytics.AnalyticsTracker) analyticsProvider.get());
            addcard.AddCardPresenterInjector.injectPaymentProvider(instance,
                    (appstate.PaymentManager) paymentProvider.get());
            return instance;
        }

        /**
         * Named injectScreenPresenter but typed for AgreementPresenterImpl.
         * inject(AgreementPresenterImpl) is its only caller, and it passes analytics, the logger
         * and the OrderController through ScreenPresenterInjector.
         */
        private app.agreement.AgreementPresenterImpl injectScreenPresenter(app.agreement.AgreementPresenterImpl instance) {
            screen.ScreenPresenterInjector.injectAnalyticsProvider(instance,
                    (analytics.AnalyticsTracker) analyticsProvider.get());
            screen.ScreenPresenterInjector.injectLoggingProvider(instance,
                    (app.log.AppLogger) loggerProvider.get());
            screen.ScreenPresenterInjector.injectOrderProvider(instance,
                    (app.order.OrderController) orderControllerProvider.get());
            return instance;
        }

        /**
         * Eleven injector calls, tied with CurrentOrdersPresenter and OrdersHistoryPresenter for
         * the most. Every provider read here is cached, so the AuthProvider passed here is the
         * same object later given to PinPresenter, SettingsPresenter and the other auth readers.
         */
        private com.zenrenix.taxophone.ui.auth.AuthPresenterImpl injectAuthPresenterImpl(
                com.zenrenix.taxophone.ui.auth.AuthPresenterImpl instance) {
            injectors.AuthPresenterInjector.injectAnalyticsTracker(instance,
                    (analytics.AnalyticsTracker) analyticsProvider.get());
            injectors.AuthPresenterInjector.injectSessionDataLoader(instance,
                    (app.startup.SessionDataLoader) sessionProvider.get());
            injectors.AuthPresenterInjector.injectAuthProvider(instance, (auth.AuthProvider) authProvider.get());
            injectors.AuthPresenterInjector.injectClientInfoRepository(instance,
                    (app.client.ClientInfoRepository) clientInfoProvider.get());
            injectors.AuthPresenterInjector.injectLanguageManager(instance,
                    (app.language.LanguageManager) languageProvider.get());
            injectors.AuthPresenterInjector.injectAppLogger(instance, (app.log.AppLogger) loggerProvider.get());
            injectors.AuthPresenterInjector.injectPaymentManager(instance,
                    (appstate.PaymentManager) paymentProvider.get());
            injectors.AuthPresenterInjector.injectPromotionRepository(instance,
                    (app.promotion.PromotionRepository) promotionProvider.get());
            injectors.AuthPresenterInjector.injectPushMessageHandler(instance,
                    (push.PushMessageHandler) accountProvider.get());
            injectors.AuthPresenterInjector.injectTaxiCompanyRepository(instance,
                    (app.company.TaxiCompanyRepository) companyInfoProvider.get());
            injectors.AuthPresenterInjector.injectGarlaVexManager(instance,
                    (app.garlavex.GarlaVexManager) cityManagerProvider.get());
            return instance;
        }

        /**
         * Takes an adapter rather than a presenter and returns it unchanged. Going by the casts:
         * setContext receives the android Context, setDataSource the LanguageManager,
         * setErrorHandler the AppLogger and setListener the PaymentManager.
         */
        private BalanceDetailAdapter injectBalanceDetailAdapter(BalanceDetailAdapter adapter) {
            app.balance.BalanceDetailAdapterInjector.setContext(adapter,
                    (android.content.Context) contextProvider.get());
            app.balance.BalanceDetailAdapterInjector.setDataSource(adapter,
                    (app.language.LanguageManager) languageProvider.get());
            app.balance.BalanceDetailAdapterInjector.setErrorHandler(adapter,
                    (app.log.AppLogger) loggerProvider.get());
            app.balance.BalanceDetailAdapterInjector.setListener(adapter,
                    (appstate.PaymentManager) paymentProvider.get());
            return adapter;
        }

        /**
         * Going by the casts rather than the setter names: injectAnalytics gets the AppLogger,
         * injectResources the PushMessageHandler, injectRepository the AnalyticsTracker,
         * injectTariffs the ClientInfoRepository and injectPreferences the AuthProvider.
         */
        private com.zenrenix.taxophone.ui.balance_detail.BalanceDetailPresenter injectBalanceDetailPresenter(
                com.zenrenix.taxophone.ui.balance_detail.BalanceDetailPresenter instance) {
            app.ui.binding.BalanceDetailDependencies.injectAnalytics(instance,
                    (app.log.AppLogger) loggerProvider.get());
            app.ui.binding.BalanceDetailDependencies.injectResources(instance,
                    (push.PushMessageHandler) accountProvider.get());
            app.ui.binding.BalanceDetailDependencies.injectRepository(instance,
                    (analytics.AnalyticsTracker) analyticsProvider.get());
            app.ui.binding.BalanceDetailDependencies.injectTariffs(instance,
                    (app.client.ClientInfoRepository) clientInfoProvider.get());
            app.ui.binding.BalanceDetailDependencies.injectPreferences(instance,
                    (auth.AuthProvider) authProvider.get());
            return instance;
        }

        /**
         * Going by the casts: injectSettings receives the OrderController, injectAnalytics the
         * AppLogger, injectNavigator the AnalyticsTracker, injectDataSource the JaldaToRepository
         * and injectFormatter the DepartureTimeManager.
         */
        private com.zenrenix.taxophone.ui.bundles_history.RenviLorPresenter injectRenviLorPresenter(
                com.zenrenix.taxophone.ui.bundles_history.RenviLorPresenter instance) {
            app.renvilor.ui.RenviLorFragmentInjector.injectSettings(instance,
                    (app.order.OrderController) orderControllerProvider.get());
            app.renvilor.ui.RenviLorFragmentInjector.injectAnalytics(instance,
                    (app.log.AppLogger) loggerProvider.get());
            app.renvilor.ui.RenviLorFragmentInjector.injectNavigator(instance,
                    (analytics.AnalyticsTracker) analyticsProvider.get());
            app.renvilor.ui.RenviLorFragmentInjector.injectDataSource(instance,
                    (settings2.JaldaToRepository) bundlesProvider.get());
            app.renvilor.ui.RenviLorFragmentInjector.injectFormatter(instance,
                    (app.departure.DepartureTimeManager) departureTimeProvider.get());
            return instance;
        }

        /**
         * Eleven providers, tied for the widest set, and the only reader of routeProvider. Setter
         * names differ from the types they receive: for example, setPricing takes the AppLogger
         * and setVehicle the JaldaToRepository. Keep each cast with its provider when moving a
         * line.
         */
        private com.zenrenix.taxophone.ui.current_orders.CurrentOrdersPresenter injectCurrentOrdersPresenter(
                com.zenrenix.taxophone.ui.current_orders.CurrentOrdersPresenter instance) {
            currentorders.CurrentOrdersPresenterInjector.setAnalytics(instance,
                    (analytics.AnalyticsTracker) analyticsProvider.get());
            currentorders.CurrentOrdersPresenterInjector.setSession(instance,
                    (app.startup.SessionDataLoader) sessionProvider.get());
            currentorders.CurrentOrdersPresenterInjector.setNavigator(instance,
                    (app.client.ClientInfoRepository) clientInfoProvider.get());
            currentorders.CurrentOrdersPresenterInjector.setOrderLoader(instance,
                    (crewtypes.CrewTypeManager) crewTypeProvider.get());
            currentorders.CurrentOrdersPresenterInjector.setPricing(instance,
                    (app.log.AppLogger) loggerProvider.get());
            currentorders.CurrentOrdersPresenterInjector.setAccount(instance,
                    (app.order.OrderController) orderControllerProvider.get());
            currentorders.CurrentOrdersPresenterInjector.setDriverStatus(instance,
                    (appstate.PaymentManager) paymentProvider.get());
            currentorders.CurrentOrdersPresenterInjector.setTripRecorder(instance,
                    (requirements.RequirementsRepository) requirementsProvider.get());
            currentorders.CurrentOrdersPresenterInjector.setRouteCalculator(instance,
                    (app.routes.RouteRepository) routeProvider.get());
            currentorders.CurrentOrdersPresenterInjector.setVehicle(instance,
                    (settings2.JaldaToRepository) bundlesProvider.get());
            currentorders.CurrentOrdersPresenterInjector.setNotifier(instance,
                    (app.departure.DepartureTimeManager) departureTimeProvider.get());
            return instance;
        }

        /**
         * The AllaLin geocoder only needs its API service. The allaLinApiProvider result must
         * be a AllaLinApiService, or the cast throws.
         */
        private app.geocoder.api.AllaLinGeocoder injectAllaLinGeocoder(app.geocoder.api.AllaLinGeocoder instance) {
            // Runs on every inject(AllaLinGeocoder), but the service is the one fetched during
            // build(), so every geocoder instance, and every re-injection, gets the same object.
            app.geocoder.api.AllaLinGeocoderBinder.setApiService(instance,
                    (com.zenrenix.taxophone.api.double_gis.AllaLinApiService) allaLinApiProvider.get());
            return instance;
        }

        /**
         * Seven dependencies: analytics, session loader, auth, client info, logger,
         * OrderController and PaymentManager. Unlike AuthPresenterImpl, FamilyPresenterImpl gets
         * no GarlaVexManager or company repository.
         */
        private com.zenrenix.taxophone.ui.family.FamilyPresenterImpl injectFamilyPresenterImpl(
                com.zenrenix.taxophone.ui.family.FamilyPresenterImpl instance) {
            ui.family.binding.FamilyPresenterInjector.injectAnalyticsProvider(instance,
                    (analytics.AnalyticsTracker) analyticsProvider.get());
            ui.family.binding.FamilyPresenterInjector.injectApplicationProvider(instance,
                    (app.startup.SessionDataLoader) sessionProvider.get());
            ui.family.binding.FamilyPresenterInjector.injectAuthProvider(instance,
                    (auth.AuthProvider) authProvider.get());
            ui.family.binding.FamilyPresenterInjector.injectClientInfoProvider(instance,
                    (app.client.ClientInfoRepository) clientInfoProvider.get());
            ui.family.binding.FamilyPresenterInjector.injectLoggingProvider(instance,
                    (app.log.AppLogger) loggerProvider.get());
            ui.family.binding.FamilyPresenterInjector.injectOrderProvider(instance,
                    (app.order.OrderController) orderControllerProvider.get());
            ui.family.binding.FamilyPresenterInjector.injectPaymentProvider(instance,
                    (appstate.PaymentManager) paymentProvider.get());
            return instance;
        }

        /**
         * The only reader of favoritesProvider: its AddressSearchManager is passed as the
         * geocoding provider, alongside the SavedAddressesProvider, JaldaToRepository and
         * GarlaVexManager, in seven calls.
         */
        private com.zenrenix.taxophone.ui.favorite.FavoriteAddressesPresenter injectFavoriteAddressesPresenter(
                com.zenrenix.taxophone.ui.favorite.FavoriteAddressesPresenter instance) {
            app.favorite.FavoriteFieldsInjector.setAnalyticsProvider(instance,
                    (analytics.AnalyticsTracker) analyticsProvider.get());
            app.favorite.FavoriteFieldsInjector.setGeocodingProvider(instance,
                    (app.search2.AddressSearchManager) favoritesProvider.get());
            app.favorite.FavoriteFieldsInjector.setLoggingProvider(instance,
                    (app.log.AppLogger) loggerProvider.get());
            app.favorite.FavoriteFieldsInjector.setOrderProvider(instance,
                    (app.order.OrderController) orderControllerProvider.get());
            app.favorite.FavoriteFieldsInjector.setSavedAddressProvider(instance,
                    (com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider) savedAddressesProvider.get());
            app.favorite.FavoriteFieldsInjector.setJaldaToProvider(instance,
                    (settings2.JaldaToRepository) bundlesProvider.get());
            app.favorite.FavoriteFieldsInjector.setVtmProvider(instance,
                    (app.garlavex.GarlaVexManager) cityManagerProvider.get());
            return instance;
        }

        /**
         * Named injectFeedbackScreen but typed for ChatLinksPresenter, which
         * inject(ChatLinksPresenter) sends here. It passes six dependencies through
         * FeedbackScreenInjector, including both the company repository and auth.
         */
        private ui.feedbacks.screen.ChatLinksPresenter injectFeedbackScreen(ui.feedbacks.screen.ChatLinksPresenter instance) {
            feedback.FeedbackScreenInjector.injectGarlaVexProvider(instance,
                    (app.garlavex.GarlaVexManager) cityManagerProvider.get());
            feedback.FeedbackScreenInjector.injectTaxiCompanyProvider(instance,
                    (app.company.TaxiCompanyRepository) companyInfoProvider.get());
            feedback.FeedbackScreenInjector.injectAnalyticsProvider(instance,
                    (analytics.AnalyticsTracker) analyticsProvider.get());
            feedback.FeedbackScreenInjector.injectClientInfoProvider(instance,
                    (app.client.ClientInfoRepository) clientInfoProvider.get());
            feedback.FeedbackScreenInjector.injectLoggingProvider(instance,
                    (app.log.AppLogger) loggerProvider.get());
            feedback.FeedbackScreenInjector.injectAuthProvider(instance,
                    (auth.AuthProvider) authProvider.get());
            return instance;
        }

        /**
         * The adapter needs only the Context. Because contextProvider caches, this is the same
         * Context object that BalanceDetailAdapter receives.
         */
        private FinishOrderChoiceAdapter injectFinishOrderChoiceAdapter(FinishOrderChoiceAdapter adapter) {
            app.orderhistory.FinishOrderChoiceAdapterInjector.setContext(adapter,
                    (android.content.Context) contextProvider.get());
            return adapter;
        }

        /**
         * Going by the casts: setPaymentSettings receives the AnalyticsTracker, setPaymentProvider
         * the ClientInfoRepository, setErrorLogger the AppLogger, setCardRepository the
         * OrderController and setTariff the PaymentManager.
         */
        private com.zenrenix.taxophone.ui.funds_filling.FundsFillingPresenter injectFundsFillingPresenter(
                com.zenrenix.taxophone.ui.funds_filling.FundsFillingPresenter instance) {
            app.funds.filling.FundsFillingDependencies.setPaymentSettings(instance,
                    (analytics.AnalyticsTracker) analyticsProvider.get());
            app.funds.filling.FundsFillingDependencies.setPaymentProvider(instance,
                    (app.client.ClientInfoRepository) clientInfoProvider.get());
            app.funds.filling.FundsFillingDependencies.setErrorLogger(instance,
                    (app.log.AppLogger) loggerProvider.get());
            app.funds.filling.FundsFillingDependencies.setCardRepository(instance,
                    (app.order.OrderController) orderControllerProvider.get());
            app.funds.filling.FundsFillingDependencies.setTariff(instance,
                    (appstate.PaymentManager) paymentProvider.get());
            return instance;
        }

        /**
         * Three dependencies. injectGuidesProvider receives the CacheManager from
         * imageLoaderProvider, the same object AboutPresenterImpl gets through a method of the
         * same name.
         */
        private com.zenrenix.taxophone.ui.guides.GuidesPresenter injectGuidesPresenter(
                com.zenrenix.taxophone.ui.guides.GuidesPresenter instance) {
            guides.GuidesPresenterInjector.injectGuidesProvider(instance,
                    (app.cache.CacheManager) imageLoaderProvider.get());
            guides.GuidesPresenterInjector.injectAnalyticsProvider(instance,
                    (analytics.AnalyticsTracker) analyticsProvider.get());
            guides.GuidesPresenterInjector.injectLoggingProvider(instance,
                    (app.log.AppLogger) loggerProvider.get());
            return instance;
        }

        /**
         * The media viewer reads photosProvider as app.photos.SelectedPhotosHolder.
         * OrdersHistoryPresenter reads the same provider with the same cast, so both receive
         * whatever that provider's get() returns.
         */
        private com.zenrenix.taxophone.ui.media_viewer.MediaViewerPresenter injectMediaViewerPresenter(
                com.zenrenix.taxophone.ui.media_viewer.MediaViewerPresenter instance) {
            mediaviewer.MediaViewerPresenterInjector.injectAnalyticsProvider(instance,
                    (analytics.AnalyticsTracker) analyticsProvider.get());
            mediaviewer.MediaViewerPresenterInjector.injectContentProvider(instance,
                    (app.photos.SelectedPhotosHolder) photosProvider.get());
            mediaviewer.MediaViewerPresenterInjector.injectLoggingProvider(instance,
                    (app.log.AppLogger) loggerProvider.get());
            return instance;
        }

        /**
         * The view gets two repositories: bindFirstSource receives the RequirementsRepository and
         * bindSecondSource the JaldaToRepository. The casts, not the method names, fix which is
         * which, so keep each cast with its provider if the lines are reordered.
         */
        private app.ui.bundles.AttributesListView injectAttributesListView(app.ui.bundles.AttributesListView instance) {
            app.ui.bundles.FieldBinder.bindFirstSource(instance,
                    (requirements.RequirementsRepository) requirementsProvider.get());
            app.ui.bundles.FieldBinder.bindSecondSource(instance,
                    (settings2.JaldaToRepository) bundlesProvider.get());
            return instance;
        }

        /**
         * bindFirstSource receives the LanguageManager and bindSecondSource the AppLogger. These
         * binders belong to NewsFragmentBindings, not to the same-named FieldBinder methods used
         * for AttributesListView.
         */
        private com.zenrenix.taxophone.ui.news.NewsAdapter injectNewsAdapter(
                com.zenrenix.taxophone.ui.news.NewsAdapter instance) {
            news.wiring.NewsFragmentBindings.bindFirstSource(instance,
                    (app.language.LanguageManager) languageProvider.get());
            news.wiring.NewsFragmentBindings.bindSecondSource(instance,
                    (app.log.AppLogger) loggerProvider.get());
            return instance;
        }

        /**
         * The eight numbered binds map by cast, first to eighth: analytics, CacheManager,
         * LocationState, logger, NewsRepository, OrderController, PushMessageHandler and
         * GarlaVexManager. It is the only reader of profileProvider and newsProvider, so those two
         * modules matter only to this presenter.
         */
        private com.zenrenix.taxophone.ui.news.NewsTabPresenter injectNewsTabPresenter(
                com.zenrenix.taxophone.ui.news.NewsTabPresenter instance) {
            news.wiring.NewsScreenBindings.bindFirstProvider(instance,
                    (analytics.AnalyticsTracker) analyticsProvider.get());
            news.wiring.NewsScreenBindings.bindSecondProvider(instance,
                    (app.cache.CacheManager) imageLoaderProvider.get());
            news.wiring.NewsScreenBindings.bindThirdProvider(instance,
                    (app.city.LocationState) profileProvider.get());
            news.wiring.NewsScreenBindings.bindFourthProvider(instance,
                    (app.log.AppLogger) loggerProvider.get());
            news.wiring.NewsScreenBindings.bindFifthProvider(instance,
                    (news.NewsRepository) newsProvider.get());
            news.wiring.NewsScreenBindings.bindSixthProvider(instance,
                    (app.order.OrderController) orderControllerProvider.get());
            news.wiring.NewsScreenBindings.bindSeventhProvider(instance,
                    (push.PushMessageHandler) accountProvider.get());
            news.wiring.NewsScreenBindings.bindEighthProvider(instance,
                    (app.garlavex.GarlaVexManager) cityManagerProvider.get());
            return instance;
        }

        /**
         * Eleven dependencies, and the sole reader of ordersHistoryProvider and
         * settingsStoreProvider. injectCrewsProvider receives the app.crews.SettingsStore, and
         * injectMediaContentProvider the SelectedPhotosHolder shared with MediaViewerPresenter.
         */
        private com.zenrenix.taxophone.ui.orders_history.OrdersHistoryPresenter injectOrdersHistoryPresenter(
                com.zenrenix.taxophone.ui.orders_history.OrdersHistoryPresenter instance) {
            evmevio.OrdersHistoryPresenterInjector.injectMediaContentProvider(instance,
                    (app.photos.SelectedPhotosHolder) photosProvider.get());
            evmevio.OrdersHistoryPresenterInjector.injectTimeProvider(instance,
                    (app.departure.DepartureTimeManager) departureTimeProvider.get());
            evmevio.OrdersHistoryPresenterInjector.injectOrderProvider(instance,
                    (app.order.OrderController) orderControllerProvider.get());
            evmevio.OrdersHistoryPresenterInjector.injectLoggingProvider(instance,
                    (app.log.AppLogger) loggerProvider.get());
            evmevio.OrdersHistoryPresenterInjector.injectOrdersHistoryProvider(instance,
                    (app.orders.OrdersHistoryManager) ordersHistoryProvider.get());
            evmevio.OrdersHistoryPresenterInjector.injectCrewsProvider(instance,
                    (app.crews.SettingsStore) settingsStoreProvider.get());
            evmevio.OrdersHistoryPresenterInjector.injectCrewTypesProvider(instance,
                    (crewtypes.CrewTypeManager) crewTypeProvider.get());
            evmevio.OrdersHistoryPresenterInjector.injectAnalyticsProvider(instance,
                    (analytics.AnalyticsTracker) analyticsProvider.get());
            evmevio.OrdersHistoryPresenterInjector.injectClientInfoProvider(instance,
                    (app.client.ClientInfoRepository) clientInfoProvider.get());
            evmevio.OrdersHistoryPresenterInjector.injectSavedAddressesProvider(instance,
                    (com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider) savedAddressesProvider.get());
            evmevio.OrdersHistoryPresenterInjector.injectJaldaToProvider(instance,
                    (settings2.JaldaToRepository) bundlesProvider.get());
            return instance;
        }

        /**
         * Named injectPaymentView but typed for app.payment3.PaymentApiClient. Its only dependency
         * is the PaymentGateService fetched from paymentGateApiModule at build().
         */
        private app.payment3.PaymentApiClient injectPaymentView(app.payment3.PaymentApiClient instance) {
            app.payment3.PaymentApiInjector.setPaymentGateService(instance,
                    (com.zenrenix.taxophone.api.payment.PaymentGateService) paymentGateApiProvider.get());
            return instance;
        }

        /**
         * Seven dependencies: the same set as AccountDeleteInteractor minus the
         * PromotionRepository and SavedAddressesProvider.
         */
        private app.pin.PinPresenter injectPinPresenter(app.pin.PinPresenter instance) {
            pin.PinPresenterInjector.injectLoggingProvider(instance,
                    (app.log.AppLogger) loggerProvider.get());
            pin.PinPresenterInjector.injectApplicationProvider(instance,
                    (app.startup.SessionDataLoader) sessionProvider.get());
            pin.PinPresenterInjector.injectPushProvider(instance,
                    (push.PushMessageHandler) accountProvider.get());
            pin.PinPresenterInjector.injectAuthProvider(instance, (auth.AuthProvider) authProvider.get());
            pin.PinPresenterInjector.injectPaymentProvider(instance,
                    (appstate.PaymentManager) paymentProvider.get());
            pin.PinPresenterInjector.injectClientProvider(instance,
                    (app.client.ClientInfoRepository) clientInfoProvider.get());
            pin.PinPresenterInjector.injectAnalyticsProvider(instance,
                    (analytics.AnalyticsTracker) analyticsProvider.get());
            return instance;
        }

        /**
         * Going by the casts: setRouter receives the AnalyticsTracker, setInteractor the
         * AuthProvider and setDataSource the TaxiCompanyRepository.
         */
        private com.zenrenix.taxophone.ui.privacy_policy.PrivacyPolicyPresenterImpl injectPrivacyPolicyPresenterImpl(
                com.zenrenix.taxophone.ui.privacy_policy.PrivacyPolicyPresenterImpl instance) {
            app.policy.PrivacyPolicyModelBinder.setRouter(instance,
                    (analytics.AnalyticsTracker) analyticsProvider.get());
            app.policy.PrivacyPolicyModelBinder.setInteractor(instance,
                    (auth.AuthProvider) authProvider.get());
            app.policy.PrivacyPolicyModelBinder.setDataSource(instance,
                    (app.company.TaxiCompanyRepository) companyInfoProvider.get());
            return instance;
        }

        /**
         * The first call here may be the first pushApiProvider.get(), which is when
         * PushApiServiceFactory produces the service. Later injections reuse the cached one.
         */
        private app.push.PushRegistrationManager injectPushRegistrationManager(
                app.push.PushRegistrationManager instance) {
            app.push.PushRegistrationManagerInjector.injectPushApiService(instance,
                    (com.zenrenix.taxophone.api.push.PushApiService) pushApiProvider.get());
            return instance;
        }

        /**
         * Going by the casts: setRepository receives the AnalyticsTracker, setNavigator the
         * LanguageManager and setAnalytics the AppLogger.
         */
        private com.zenrenix.taxophone.ui.select_lang.SelectLangPresenter injectSelectLangPresenter(
                com.zenrenix.taxophone.ui.select_lang.SelectLangPresenter instance) {
            selectlang.SelectLangDependencies.setRepository(instance,
                    (analytics.AnalyticsTracker) analyticsProvider.get());
            selectlang.SelectLangDependencies.setNavigator(instance,
                    (app.language.LanguageManager) languageProvider.get());
            selectlang.SelectLangDependencies.setAnalytics(instance,
                    (app.log.AppLogger) loggerProvider.get());
            return instance;
        }

        /**
         * Ten dependencies, and several setter names differ from their types: setLocationProvider
         * takes the AuthProvider, setRouteRepository the LanguageManager, setPaymentRepository the
         * PushMessageHandler and setPreferences the GarlaVexManager. Trace each by its cast.
         */
        private com.zenrenix.taxophone.ui.settings.SettingsPresenter injectSettingsPresenter(
                com.zenrenix.taxophone.ui.settings.SettingsPresenter instance) {
            settings.SettingsPresenterInjector.setAnalytics(instance,
                    (analytics.AnalyticsTracker) analyticsProvider.get());
            settings.SettingsPresenterInjector.setSession(instance,
                    (app.startup.SessionDataLoader) sessionProvider.get());
            settings.SettingsPresenterInjector.setLocationProvider(instance,
                    (auth.AuthProvider) authProvider.get());
            settings.SettingsPresenterInjector.setNavigator(instance,
                    (app.client.ClientInfoRepository) clientInfoProvider.get());
            settings.SettingsPresenterInjector.setRouteRepository(instance,
                    (app.language.LanguageManager) languageProvider.get());
            settings.SettingsPresenterInjector.setTripState(instance,
                    (app.log.AppLogger) loggerProvider.get());
            settings.SettingsPresenterInjector.setAccount(instance,
                    (app.order.OrderController) orderControllerProvider.get());
            settings.SettingsPresenterInjector.setPaymentRepository(instance,
                    (push.PushMessageHandler) accountProvider.get());
            settings.SettingsPresenterInjector.setSettingsRepository(instance,
                    (app.company.TaxiCompanyRepository) companyInfoProvider.get());
            settings.SettingsPresenterInjector.setPreferences(instance,
                    (app.garlavex.GarlaVexManager) cityManagerProvider.get());
            return instance;
        }

        /**
         * Four dependencies: analytics, the logger, the PaymentManager and the
         * PromotionRepository. No auth or session state is passed.
         */
        private com.zenrenix.taxophone.ui.sharing.SharingPresenter injectSharingPresenter(
                com.zenrenix.taxophone.ui.sharing.SharingPresenter instance) {
            sharing.SharingPresenterInjector.injectAnalyticsProvider(instance,
                    (analytics.AnalyticsTracker) analyticsProvider.get());
            sharing.SharingPresenterInjector.injectLoggingProvider(instance,
                    (app.log.AppLogger) loggerProvider.get());
            sharing.SharingPresenterInjector.injectPaymentProvider(instance,
                    (appstate.PaymentManager) paymentProvider.get());
            sharing.SharingPresenterInjector.injectPromotionProvider(instance,
                    (app.promotion.PromotionRepository) promotionProvider.get());
            return instance;
        }

        /**
         * bindFirstListener receives the LanguageManager and bindSecondListener the
         * DepartureTimeManager. Both come from cached providers, so they are shared with every
         * other target that reads them.
         */
        private com.zenrenix.taxophone.ui.bundles_history.views.BundleInfoView injectBundleInfoView(
                com.zenrenix.taxophone.ui.bundles_history.views.BundleInfoView instance) {
            app.ui.bundles.RenviLorBinder.bindFirstListener(instance,
                    (app.language.LanguageManager) languageProvider.get());
            app.ui.bundles.RenviLorBinder.bindSecondListener(instance,
                    (app.departure.DepartureTimeManager) departureTimeProvider.get());
            return instance;
        }

        /**
         * Handles app.geoapi.GeocoderApi, a different class from the app.geocode2.GeocoderApi
         * handled by injectYandexApiClient. The two inject overloads are told apart by package,
         * and this one receives the TMGeoserviceApiService.
         */
        private app.geoapi.GeocoderApi injectGeocoderApi(app.geoapi.GeocoderApi instance) {
            app.geoapi.GeocoderApiInjector.injectApiService(instance,
                    (com.zenrenix.taxophone.api.tmgeoservice.TMGeoserviceApiService) tmGeoserviceApiProvider.get());
            return instance;
        }

        /**
         * Four dependencies: GarlaVexManager, TaxiCompanyRepository, analytics and logger. These
         * are the providers ChatLinksPresenter reads, minus client info and auth.
         */
        private com.zenrenix.taxophone.ui.tariffs.TariffsPresenter injectTariffsPresenter(
                com.zenrenix.taxophone.ui.tariffs.TariffsPresenter instance) {
            tariffs.TariffsPresenterInjector.injectGarlaVexProvider(instance,
                    (app.garlavex.GarlaVexManager) cityManagerProvider.get());
            tariffs.TariffsPresenterInjector.injectTaxiCompanyProvider(instance,
                    (app.company.TaxiCompanyRepository) companyInfoProvider.get());
            tariffs.TariffsPresenterInjector.injectAnalyticsProvider(instance,
                    (analytics.AnalyticsTracker) analyticsProvider.get());
            tariffs.TariffsPresenterInjector.injectLoggingProvider(instance,
                    (app.log.AppLogger) loggerProvider.get());
            return instance;
        }

        /**
         * Both fields of ApiClient have the same TaxophoneApiService type. The compiler cannot
         * tell them apart, so which provider goes to which injector call is kept only by this
         * pairing: primary to setTaxophoneApi, secondary to setTaxophoneService.
         */
        private api.ApiClient injectApiClient(api.ApiClient instance) {
            api.ApiServiceBinder.setTaxophoneApi(instance,
                    (TaxophoneApiService) taxophoneApiProvider.get());
            api.ApiServiceBinder.setTaxophoneService(instance,
                    (TaxophoneApiService) secondaryTaxophoneApiProvider.get());
            return instance;
        }

        /**
         * Ten dependencies: all nine that AccountDeleteInteractor receives, plus the
         * GarlaVexManager.
         */
        private com.zenrenix.taxophone.ui.user_info.UserInfoPresenter injectUserInfoPresenter(
                com.zenrenix.taxophone.ui.user_info.UserInfoPresenter instance) {
            userinfo.UserInfoPresenterInjector.injectAuthProvider(instance,
                    (auth.AuthProvider) authProvider.get());
            userinfo.UserInfoPresenterInjector.injectClientProvider(instance,
                    (app.client.ClientInfoRepository) clientInfoProvider.get());
            userinfo.UserInfoPresenterInjector.injectAnalyticsProvider(instance,
                    (analytics.AnalyticsTracker) analyticsProvider.get());
            userinfo.UserInfoPresenterInjector.injectLoggingProvider(instance,
                    (app.log.AppLogger) loggerProvider.get());
            userinfo.UserInfoPresenterInjector.injectPaymentProvider(instance,
                    (appstate.PaymentManager) paymentProvider.get());
            userinfo.UserInfoPresenterInjector.injectPromotionProvider(instance,
                    (app.promotion.PromotionRepository) promotionProvider.get());
            userinfo.UserInfoPresenterInjector.injectPushProvider(instance,
                    (push.PushMessageHandler) accountProvider.get());
            userinfo.UserInfoPresenterInjector.injectGarlaVexProvider(instance,
                    (app.garlavex.GarlaVexManager) cityManagerProvider.get());
            userinfo.UserInfoPresenterInjector.injectApplicationProvider(instance,
                    (app.startup.SessionDataLoader) sessionProvider.get());
            userinfo.UserInfoPresenterInjector.injectSavedAddressesProvider(instance,
                    (com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider) savedAddressesProvider.get());
            return instance;
        }

        /**
         * The parameter is app.geocode2.GeocoderApi, and it receives the YandexApiService from
         * yandexApiProvider.
         */
        private app.geocode2.GeocoderApi injectYandexApiClient(app.geocode2.GeocoderApi instance) {
            app.geocode2.YandexServiceInjector.setApiService(instance,
                    (com.zenrenix.taxophone.api.yandex.YandexApiService) yandexApiProvider.get());
            return instance;
        }

        /**
         * Each public inject overload forwards to its private method and drops the returned
         * reference, because the caller's object is filled in place. Java picks the overload from
         * the argument's static type at the call site, so an instance is injected as whichever
         * declared type that call names.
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

        /**
         * Calling inject again on the same presenter passes the same cached objects again, because
         * every provider read by injectAuthPresenterImpl is a DoubleCheck.
         */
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

        /**
         * Overload for app.geocode2.GeocoderApi. Which service a geocoder gets depends only on
         * which of the two GeocoderApi classes the caller's variable is declared as.
         */
        @Override
        public void inject(app.geocode2.GeocoderApi instance) {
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

        /**
         * Overload for app.geoapi.GeocoderApi, routed to injectGeocoderApi and the
         * TMGeoserviceApiService.
         */
        @Override
        public void inject(app.geoapi.GeocoderApi instance) {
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
         * Both TaxophoneApiService values are passed within the single injectApiClient call.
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

        /**
         * Routed to injectFeedbackScreen; the ChatLinksPresenter parameter type is what selects
         * this overload.
         */
        @Override
        public void inject(ui.feedbacks.screen.ChatLinksPresenter instance) {
            injectFeedbackScreen(instance);
        }

        @Override
        public void inject(com.zenrenix.taxophone.ui.balance_detail.BalanceDetailPresenter instance) {
            injectBalanceDetailPresenter(instance);
        }

        /**
         * Routed to injectScreenPresenter, whose name differs from the AgreementPresenterImpl type
         * it fills.
         */
        @Override
        public void inject(app.agreement.AgreementPresenterImpl instance) {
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
         * BalanceDetailAdapter and FinishOrderChoiceAdapter are the only targets given the android
         * Context from contextProvider.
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

        /**
         * If no PushRegistrationManager was injected before, this is where pushApiProvider's
         * factory is first asked for the service.
         */
        @Override
        public void inject(app.push.PushRegistrationManager instance) {
            injectPushRegistrationManager(instance);
        }

        @Override
        public void inject(com.zenrenix.taxophone.ui.funds_filling.FundsFillingPresenter instance) {
            injectFundsFillingPresenter(instance);
        }

        /**
         * Sends the PaymentApiClient to injectPaymentView, where it receives only the
         * PaymentGateService.
         */
        @Override
        public void inject(app.payment3.PaymentApiClient instance) {
            injectPaymentView(instance);
        }
    }
}
