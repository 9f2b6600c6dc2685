/*
 * Holds one String constant per screen, named after that screen, for passing to analytics. The
 * class has no methods and, being abstract, cannot be instantiated directly.
 */
package app.analytics2;

/**
 * Screen names reported to analytics when a screen opens.
 */
public abstract class AnalyticsScreens {
    /**
     * Each value is a compile-time constant, so Java copies it into the calling classes when they
     * are compiled; a changed value reaches a caller only after that caller is recompiled. The
     * values are lowercase snake_case and all distinct, so two screens never report the same name.
     */
    public static final String ABOUT = "about";
    public static final String ACCOUNT_DELETE = "account_delete";
    public static final String ADD_CARD = "add_card";
    public static final String AGREEMENT = "agreement";
    public static final String AUTH = "auth";
    public static final String BALANCE_DETAIL = "balance_detail";
    public static final String BUNDLES_HISTORY = "bundles_history";
    public static final String CURRENT_ORDERS = "current_orders";
    public static final String DISCOUNTS_DETAILS = "discounts_details";
    public static final String FAMILY = "family";
    public static final String FAVORITES = "favorites";
    public static final String FEEDBACKS = "feedbacks";
    public static final String FINISH_ORDER = "finish_order";
    public static final String FUNDS_FILLING = "funds_filling";
    public static final String GUIDES = "guides";
    public static final String MEDIA_VIEWER = "media_viewer";
    public static final String NEWS = "news";
    public static final String NEWS_DETAILS = "news_details";
    public static final String ORDERS_HISTORY = "orders_history";
    public static final String PAYMENT_AUTH = "payment_auth";
    public static final String PAYMENT_OPTIONS = "payment_options";
    public static final String PRIVACY_POLICY = "privacy_policy";
    public static final String SELECT_CITY = "select_city";
    public static final String SELECT_LANGUAGE = "select_language";
    public static final String SELECT_VTM = "select_vtm";
    public static final String SETTINGS = "settings";
    public static final String SHARING = "sharing";
    public static final String SPECIAL_TRANSPORT_STATUS = "special_transport_status";
    public static final String TARIFFS = "tariffs";
    public static final String TAXI_COMPANY = "taxi_company";
    public static final String USER_INFO = "user_info";
}
