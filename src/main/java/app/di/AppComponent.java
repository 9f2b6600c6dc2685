/*
 * Declares one injection method per receiving class, across presenters, adapters, custom views,
 * API clients and managers throughout the app. A receiver calls inject with itself, and Java picks
 * the overload from the argument's compile-time type. The reference passed must therefore be typed
 * as one of these classes, and a subclass of a listed class resolves to its parent's overload.
 * Adding a receiver means adding a matching overload here.
 */
package app.di;

/**
 * The app graph: each overload fills the injected fields of one kind of object from the shared
 * singletons and API services the graph was built with.
 */
public interface AppComponent {
    void inject(com.zenrenix.taxophone.ui.bundles_history.views.BundleInfoView instance);

    void inject(com.zenrenix.taxophone.ui.add_card.AddCardPresenterImpl instance);

    void inject(com.zenrenix.taxophone.ui.select_lang.SelectLangPresenter instance);

    void inject(app.geocoder.api.AllaLinGeocoder instance);

    void inject(com.zenrenix.taxophone.ui.auth.AuthPresenterImpl instance);

    void inject(com.zenrenix.taxophone.ui.settings.SettingsPresenter instance);

    void inject(app.pin.PinPresenter instance);

    void inject(com.zenrenix.taxophone.ui.user_info.UserInfoPresenter instance);

    void inject(com.zenrenix.taxophone.ui.about.AboutPresenterImpl instance);

    void inject(com.zenrenix.taxophone.ui.privacy_policy.PrivacyPolicyPresenterImpl instance);

    /**
     * Two classes named GeocoderApi, this one from app.geocode2 and the other from app.geoapi,
     * stay apart only through their full package names; importing either simple name would clash
     * with the other.
     */
    void inject(app.geocode2.GeocoderApi instance);

    void inject(app.ui.bundles.AttributesListView instance);

    void inject(com.zenrenix.taxophone.ui.news.NewsAdapter instance);

    void inject(app.geoapi.GeocoderApi instance);

    void inject(com.zenrenix.taxophone.ui.sharing.SharingPresenter instance);

    void inject(com.zenrenix.taxophone.ui.guides.GuidesPresenter instance);

    void inject(api.ApiClient instance);

    void inject(com.zenrenix.taxophone.ui.media_viewer.MediaViewerPresenter instance);

    void inject(com.zenrenix.taxophone.ui.family.FamilyPresenterImpl instance);

    void inject(ui.feedbacks.screen.ChatLinksPresenter instance);

    void inject(com.zenrenix.taxophone.ui.balance_detail.BalanceDetailPresenter instance);

    void inject(app.agreement.AgreementPresenterImpl instance);

    void inject(com.zenrenix.taxophone.ui.tariffs.TariffsPresenter instance);

    void inject(com.zenrenix.taxophone.ui.news.NewsTabPresenter instance);

    void inject(com.zenrenix.taxophone.ui.current_orders.CurrentOrdersPresenter instance);

    /**
     * Adapters take the same inject path as presenters, so a receiver need not be a screen class.
     */
    void inject(com.zenrenix.taxophone.ui.balance_detail.adapters.BalanceDetailAdapter adapter);

    void inject(com.zenrenix.taxophone.ui.orders_history.OrdersHistoryPresenter instance);

    void inject(com.zenrenix.taxophone.ui.orders_history.adapters.FinishOrderChoiceAdapter adapter);

    void inject(com.zenrenix.taxophone.ui.favorite.FavoriteAddressesPresenter instance);

    void inject(com.zenrenix.taxophone.ui.bundles_history.RenviLorPresenter instance);

    void inject(com.zenrenix.taxophone.ui.account_delete.AccountDeleteInteractor instance);

    void inject(app.push.PushRegistrationManager instance);

    void inject(com.zenrenix.taxophone.ui.funds_filling.FundsFillingPresenter instance);

    void inject(app.payment3.PaymentApiClient instance);
}
