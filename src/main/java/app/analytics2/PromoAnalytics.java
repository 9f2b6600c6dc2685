/*
 * Keeps five usage counters in PreferencesStore, each saved next to its last-change timestamp:
 * promo applies, orders, referral shares, Google Pay uses and a running order total. It mirrors
 * their values to Firebase Analytics user properties. The update methods load a snapshot,
 * increment it or add to it, stamp the current time, save it and push the property. The push
 * methods resend stored values without changing them, and the apply methods overwrite stored
 * values from a snapshot only when it carries a timestamp. getInstance stays null until init runs,
 * and the static initializer reads app resources, so the application instance must exist when the
 * class loads.
 */
package app.analytics2;

import android.content.Context;
import android.os.Bundle;

import app.tracking.AmountCounter;
import app.tracking.TimedCounter;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;

import app.prefs.PreferencesStore;

import auth.AuthProvider;

import java.util.List;

import app.client.ClientInfoRepository;

import app.util3.StringUtils;

import app.log.AppLogger;

public class PromoAnalytics {
        /**
         * Created once in the private constructor, and used for every user property and event this
         * class sends.
         */
        private final FirebaseAnalytics firebaseAnalytics;
    /**
     * Set only by init. The update, push, mark and logEvent methods do nothing while it is null.
     */
    private static PromoAnalytics instance;
    public static final String promoLink;
    public static final String appLink;

    public static PromoAnalytics getInstance() {
        return instance;
    }

    /**
     * Uses the configured iOS bundle id when it is non-empty after trimming. Otherwise it takes
     * the fourth segment of a four-segment package name, so "a.b.c.x" gives
     * "ru.zenrenix.TaxoPhone.x". Any other shape falls back to the fixed id.
     */
    private static String getBundleId(){
        Context context = TaxophoneApplication.instance();

        String ios_bundle_id = context.getString(R.string.ios_bundle_id).trim();
        if(!ios_bundle_id.isEmpty()){
            return ios_bundle_id;
        }

        String packageName = context.getPackageName();
        if(packageName != null && !packageName.isEmpty()){
            String[] arr = packageName.split("\\.");
            if(arr.length == 4){
                String part =  arr[3];
                if(part != null ){

                    return String.format("ru.zenrenix.TaxoPhone.%s",arr[3]);
                }
            }

        }

        return "ru.zenrenix.TaxoPhone.id0000";
    }
    private static String getAppPackageName(){
        return TaxophoneApplication.instance().getPackageName();
    }
    // Removes the scheme and "www." prefix, encodes the rest and restores "www." if it was present
    private static String stripDeepLinkScheme(String url){
        if(url != null){
            boolean is_www = false;
            if(url.contains("https://"))
                url = url.replaceAll("https://","");
            if(url.contains("http://"))
                url = url.replaceAll("http://","");
            if(url.contains("www.")) {
                is_www = true;
                url = url.replaceAll("www.", "");
            }
            url = StringUtils.urlEncode(url);
            if(is_www == true){
                url = "www."+url;
            }
        }
        return url;
    }
    static {
        Context context = TaxophoneApplication.instance();
        promo_counter_name = "PromoApplyCounter";
        promo_last_change_counter_name = "PromoApplyCounterChangeTs";
        orders_counter_name = "OrdersCounter";
        orders_last_change_counter_name = "OrdersCounterChangeTs";
        orders_total_amount_counter_name = "OrdersTotalAmount";
        orders_total_amount_last_change_counter_name = "OrdersTotalAmountChangeTs";
        referral_counter_name = "ReferralShareCounter";
        referral_last_change_counter_name = "ReferralShareCounterChangeTs";
        // The Google Pay counter is stored under its own keys
        g_pay_counter_name = "GPayCounter";
        g_pay_last_change_counter_name = "GPayCounterChangeTs";
        logs_name = "google_event";

        // Builds a link on the associated domain whose link parameter points at the deep-link
        // domain. Its inner query is written pre-encoded (%3D for =, %26 for &) so it stays inside
        // that one parameter value. The outer apn, isi and ibi parameters carry the Android
        // package name, the iTunes Connect application id and the bundle id from getBundleId.
        promoLink = "https://"+context.getString(R.string.associated_domain)+"/?link=https://"+ stripDeepLinkScheme(context.getString(R.string.deep_link_domain))+"/?item%3Dpromo%26data%3D###*###%26content%3Dfblink&apn="+getAppPackageName()+"&isi="+context.getString(R.string.itunes_connect_application_id)+"&ibi="+getBundleId();
        // Same shape as promoLink, but the inner query names the app item and has no data
        // parameter.
        appLink = "https://"+context.getString(R.string.associated_domain)+"/?link=https://"+ stripDeepLinkScheme(context.getString(R.string.deep_link_domain))+"/?item%3Dapp%26content%3Dfblink&apn="+getAppPackageName()+"&isi="+context.getString(R.string.itunes_connect_application_id)+"&ibi="+getBundleId();
    }

    /**
     * Private, so init is the only way an instance is created.
     */
    private PromoAnalytics() {
        firebaseAnalytics = FirebaseAnalytics.getInstance(TaxophoneApplication.instance());
    }

    /**
     * Every loader falls back to 0, so a counter that was never saved starts at zero with
     * timestamp 0.
     */
    private double loadOrdersTotalAmount(){
        return PreferencesStore.getDouble(orders_total_amount_counter_name, 0);
    }

    private int loadPromoCount() {
        return PreferencesStore.getIntWithDefault(promo_counter_name, 0);
    }

    private long loadPromoTimestamp() {
        return PreferencesStore.getLongWithDefault(promo_last_change_counter_name, 0L);
    }

    private int loadOrdersCount() {
        return PreferencesStore.getIntWithDefault(orders_counter_name, 0);
    }

    private long loadOrdersTimestamp() {
        return PreferencesStore.getLongWithDefault(orders_last_change_counter_name, 0L);
    }

    private long loadOrdersTotalTimestamp(){
        return PreferencesStore.getLongWithDefault(orders_total_amount_last_change_counter_name, 0L);
    }

    private int loadReferralCount() {
        return PreferencesStore.getIntWithDefault(referral_counter_name, 0);
    }

    private long loadReferralTimestamp() {
        return PreferencesStore.getLongWithDefault(referral_last_change_counter_name, 0L);
    }

    private int loadGPayCount() {
        return PreferencesStore.getIntWithDefault(g_pay_counter_name, 0);
    }

    private long loadGPayTimestamp() {
        return PreferencesStore.getLongWithDefault(g_pay_last_change_counter_name, 0L);
    }

    private void savePromoCount(int count) {
        PreferencesStore.putInt(promo_counter_name, count);
    }

    private void savePromoTimestamp(long ts) {
        PreferencesStore.putLong(promo_last_change_counter_name, ts);
    }

    private void saveOrdersCount(int count) {
        PreferencesStore.putInt(orders_counter_name, count);
    }

    private void saveOrdersTimestamp(long ts) {
        PreferencesStore.putLong(orders_last_change_counter_name, ts);
    }

    private void saveOrdersTotalAmount(double total){
        // Narrowed to float before saving, so the stored total keeps only about seven significant
        // digits.
        PreferencesStore.putFloat(orders_total_amount_counter_name, (float)total);
    }

    private void saveOrdersTotalTimestamp(long ts){
        PreferencesStore.putLong(orders_total_amount_last_change_counter_name, ts);
    }

    private void saveReferralCount(int count) {
        PreferencesStore.putInt(referral_counter_name, count);
    }

    private void saveReferralTimestamp(long ts) {
        PreferencesStore.putLong(referral_last_change_counter_name, ts);
    }

    private void saveGPayCount(int count) {
        PreferencesStore.putInt(g_pay_counter_name, count);
    }

    private void saveGPayTimestamp(long ts) {
        PreferencesStore.putLong(g_pay_last_change_counter_name, ts);
    }

    /**
     * A snapshot without a timestamp is ignored, so incoming data can only overwrite stored values
     * when it is stamped. Count and timestamp are written as two separate puts.
     */
    public void applyPromoSnapshot(TimedCounter snapshot) {
        if (snapshot != null && snapshot.hasTimestamp()) {
            savePromoCount(snapshot.getCount());
            savePromoTimestamp(snapshot.getTimestamp());
        }
    }

    public void applyOrdersSnapshot(TimedCounter snapshot) {
        if (snapshot != null && snapshot.hasTimestamp()) {
            saveOrdersCount(snapshot.getCount());
            saveOrdersTimestamp(snapshot.getTimestamp());
        }
    }

    public void applyOrdersTotalSnapshot(AmountCounter snapshot) {
        if (snapshot != null && snapshot.hasTimestamp()) {
            saveOrdersTotalAmount(snapshot.getTotal());
            saveOrdersTotalTimestamp(snapshot.getTimestamp());
        }
    }

    public void applyReferralSnapshot(TimedCounter snapshot) {
        if (snapshot != null && snapshot.hasTimestamp()) {
            saveReferralCount(snapshot.getCount());
            saveReferralTimestamp(snapshot.getTimestamp());
        }
    }

    public void applyGPaySnapshot(TimedCounter snapshot) {
        if (snapshot != null && snapshot.hasTimestamp()) {
            saveGPayCount(snapshot.getCount());
            saveGPayTimestamp(snapshot.getTimestamp());
        }
    }
    /**
     * Each getter builds a fresh snapshot from the stored values, so changing the returned object
     * does not touch storage until an apply method is called.
     */
    public AmountCounter getOrdersTotalSnapshot(){
        return new AmountCounter(loadOrdersTotalAmount(), loadOrdersTotalTimestamp());
    }

    public TimedCounter getPromoSnapshot() {
        return new TimedCounter(loadPromoCount(), loadPromoTimestamp());
    }

    public TimedCounter getOrdersSnapshot() {
        return new TimedCounter(loadOrdersCount(), loadOrdersTimestamp());
    }

    public TimedCounter getReferralSnapshot() {
        return new TimedCounter(loadReferralCount(), loadReferralTimestamp());
    }

    public TimedCounter getGPaySnapshot() {
        return new TimedCounter(loadGPayCount(), loadGPayTimestamp());
    }

    /**
     * Worked case: a stored count of 3 becomes 4 and is stamped with the current time. It is saved
     * first and then reported as "4", so the stored and reported values agree.
     */
    public void updatePromoCounter() {
        if (instance != null) {
            TimedCounter counter = getPromoSnapshot();
            if(counter != null) {
                counter.increment();
                counter.setTimestamp(System.currentTimeMillis());
                applyPromoSnapshot(counter);
               this.putIntProperty("promo_apply_counter",counter.getCount());
            }
        }
    }

    public void updateOrdersCounter() {
        if (instance != null) {
            TimedCounter counter = getOrdersSnapshot();
            if(counter != null) {
                counter.increment();
                counter.setTimestamp(System.currentTimeMillis());
                applyOrdersSnapshot(counter);
                this.putIntProperty("orders_counter",counter.getCount());
            }
        }
    }

    public void updateReferralCounter() {
        if(instance != null){
            TimedCounter counter = getReferralSnapshot();
            if(counter != null){
                counter.increment();
                counter.setTimestamp(System.currentTimeMillis());
                applyReferralSnapshot(counter);
                this.putIntProperty("referral_share_counter",counter.getCount());
            }
        }
    }

    public void updateGPayCounter() {
        if(instance != null){
            TimedCounter counter = getGPaySnapshot();
            if(counter != null){
                counter.increment();
                counter.setTimestamp(System.currentTimeMillis());
                applyGPaySnapshot(counter);
                this.putIntProperty("g_pay_counter",counter.getCount());
            }
        }
    }

    /**
     * newAmount is added as given, so a negative amount lowers the stored total. The reported
     * value is clamped at zero by putDoubleProperty.
     */
    public void updateOrdersTotalAmount(double newAmount) {
        if(instance != null){
            AmountCounter counter = getOrdersTotalSnapshot();
            if(counter != null){
                counter.add(newAmount);
                counter.setTimestamp(System.currentTimeMillis());
                applyOrdersTotalSnapshot(counter);
                this.putDoubleProperty("orders_total_amount",counter.getTotal());
            }
        }
    }

    /**
     * Runs only while the user is signed in, and reports the bonus of the first personal account
     * in the client list. Without such an account the property is left unchanged.
     */
    public void updateBonusSum() {
        if (instance != null && AuthProvider.getInstance().hasToken()) {
            List<ClientInfo> clientInfos = ClientInfoRepository.getInstance().getClientList();
            ClientInfo personalClientInfo = null;

            if (clientInfos != null && !clientInfos.isEmpty()) {
                for (ClientInfo info : clientInfos) {
                    if (info != null && info.isPersonalAccount()) {
                        personalClientInfo = info;
                        break;
                    }
                }
            }

            if (personalClientInfo != null) {
                this.putDoubleProperty("bonus_sum", personalClientInfo.getBonusValue());
            }
        }
    }

    /**
     * Each push method resends the stored value as it is, without incrementing it or changing its
     * timestamp.
     */
    public void pushOrdersTotal(){
        if (instance != null) {
            AmountCounter counter = getOrdersTotalSnapshot();
            if(counter != null){
                this.putDoubleProperty("orders_total_amount",counter.getTotal());
            }
        }
    }
    public void pushGPayCount(){
        if (instance != null) {
            TimedCounter counter = getGPaySnapshot();
            if(counter != null){
                this.putIntProperty("g_pay_counter",counter.getCount());
            }
        }
    }

    public void pushReferralCount() {
        if(instance != null){
            TimedCounter counter= getReferralSnapshot();
            if(counter != null){
                this.putIntProperty("referral_share_counter",counter.getCount());
            }
        }
    }

    public void pushOrdersCount(){
        if (instance != null) {
            TimedCounter counter= getOrdersSnapshot();
            if(counter != null){
                this.putIntProperty("orders_counter",counter.getCount());
            }
        }
    }

    public void pushPromoCount(){
        if (instance != null) {
            TimedCounter counter= getPromoSnapshot();
            if(counter != null){
                this.putIntProperty("promo_apply_counter",counter.getCount());
            }
        }
    }

    public void markAuthorized(){
        if(instance != null){
            // The authorization state is sent as the strings "true" or "false", not as a boolean.
            firebaseAnalytics.setUserProperty("tm_authorized","true");
        }
    }

    public void markUnauthorized(){
        if(instance != null){
            firebaseAnalytics.setUserProperty("tm_authorized","false");
        }
    }

    /**
     * eventName must not be null, because isEmpty is called on it. pars must not be null either,
     * because its keySet is read after the event is sent.
     */
    public void logEvent(String eventName, Bundle pars){
        if(instance != null && !eventName.isEmpty()){
            firebaseAnalytics.logEvent(eventName,pars);
            AppLogger.getInstance().log(logs_name,eventName);
            if(pars.keySet()!= null) {
                if(!pars.keySet().isEmpty()) {
                    StringBuilder stringBuilder = new StringBuilder();
                    // Pairs are joined with no separator, so keys a=1 and b=2 log as "a = 1b = 2",
                    // in the Bundle's own key order.
                    for (String key : pars.keySet()) {
                        stringBuilder.append(key);
                        stringBuilder.append(" = ");
                        stringBuilder.append(pars.get(key));
                    }
                    String pairs = stringBuilder.toString();
                    if(!pairs.isEmpty()) {
                        AppLogger.getInstance().log(logs_name, "---");
                        AppLogger.getInstance().log(logs_name, pairs);
                        AppLogger.getInstance().log(logs_name, "---");
                    }
                }
            }
        }
    }

    public FirebaseAnalytics getFirebaseAnalytics() {
        return firebaseAnalytics;
    }

    /**
     * Null or empty values are skipped, so this method cannot clear a property.
     */
    public void putStringProperty(String propName, String value) {
        if(value != null && !value.isEmpty()) {
            firebaseAnalytics.setUserProperty(propName, value);
        }
    }

    /**
     * Negative values are clamped to zero, so -5.5 is sent as "0.0". String.valueOf also keeps the
     * decimal point, so 12 is sent as "12.0".
     */
    public void putDoubleProperty(String propName, double value) {
        double nonNegative = Math.max(value, 0);
        String newValue = String.valueOf(nonNegative);

        firebaseAnalytics.setUserProperty(propName, newValue);
    }

    public void putIntProperty(String propName, int value) {
        // Same clamping for integers: -2 is sent as "0" and 7 as "7".
        int nonNegative = Math.max(value, 0);
        String newValue = String.valueOf(nonNegative);

        firebaseAnalytics.setUserProperty(propName, newValue);
    }

    /**
     * These keys are assigned once in the static block above. Each counter key has a matching
     * timestamp key, and the two are saved together.
     */
    private static final String promo_counter_name;
    private static final String promo_last_change_counter_name;
    private static final String orders_counter_name;
    private static final String orders_last_change_counter_name;

    private static final String orders_total_amount_counter_name;
    private static final String orders_total_amount_last_change_counter_name;

    private static final String g_pay_counter_name;
    private static final String g_pay_last_change_counter_name;

    private static final String referral_counter_name;
    private static final String referral_last_change_counter_name;

    /**
     * Creates the singleton at most once. Further calls leave the existing instance and its
     * Firebase handle in place.
     */
    public static void init() {
        if (instance == null) {
            synchronized (PromoAnalytics.class) {
                if (instance == null) {
                    instance = new PromoAnalytics();
                }
            }
        }
    }
    /**
     * Log tag under which logEvent writes event names and their parameter pairs.
     */
    private static final String logs_name;
}
