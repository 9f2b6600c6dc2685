/*
 * Holds one client's account profile as Gson fills it from JSON, using the keys in the
 * @SerializedName annotations. Most getters return a stored field, but several combine flags and
 * thresholds into a single decision: bonus and cashless history, invoice payment, card top-up and
 * bonus spending each depend on more than one field. The nested Favourite class stores a saved
 * address as one encoded string, with the city between two slashes and, for points of interest,
 * the street between two asterisks, followed by an entrance. Its parsers cut pieces back out of
 * that string. Sentinel ids mark placeholder profiles and profiles not yet created.
 */
package com.zenrenix.taxophone.provider.client_info_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;

import app.garlavex.GarlaVexManager;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import app.util3.NumberUtils;

@Keep
public class ClientInfo {

    public final static float MIN_RATING = 0.01f;

    /**
     * Negative sentinel ids that FakeClientInfo assigns to its placeholder profiles for adding or
     * editing a family account.
     */
    public final static int ADD_FAMILY_ACC_ID = -100;
    public final static int EDIT_FAMILY_ACC_ID = -200;

    /**
     * isUncreatedUser compares id against this. An int field that deserialization leaves unset
     * stays 0, so a profile with no "id" key also counts as uncreated.
     */
    private final static int UNCREATED_USER_ID = 0;
    /**
     * INDIVIDUAL and ENTITY are compared with the raw clientType string. They are also used as
     * case labels in getClientType, which requires compile-time constants.
     */
    public final static String INDIVIDUAL = "individual";
    static final String ENTITY = "entity";

    @SerializedName("id")
    private int id;

    /**
     * ENTITY is package-private, so code outside this package reads it through this static getter.
     */
    public static String getENTITY() {
        return ENTITY;
    }

    @SerializedName("name")
    private String name;

    @SerializedName("email")
    private String email;

    @SerializedName("disable_sms")
    private boolean disableSMS;

    @SerializedName("disable_callback")
    private boolean disableCallback;

    @SerializedName("no_cash_payment")
    private boolean cashDenied;

    @SerializedName("finished_orders_count")
    private int tripsCount;

    /**
     * The -1 initializer survives when the JSON has no "rating" key, because Gson creates the
     * object through the implicit no-argument constructor before it fills fields.
     */
    @SerializedName("rating")
    private double rating = -1.0f;

    @SerializedName("dispatcher_phone")
    private String dispatcherPhone;

    @SerializedName("use_crew_groups_filter")
    private boolean useCrewGroupsFilter;

    @SerializedName("use_order_bundle_type_filter")
    private boolean useOrderBundleTypeFilter;

    /**
     * Mapped from "can_use_special_transport". getCrewOrderBundleTypeFilter requires this flag as
     * well as useOrderBundleTypeFilter.
     */
    @SerializedName("can_use_special_transport")
    private boolean canUseJaldaTo;

    @SerializedName("crew_groups_filter")
    private List<Integer> crewGroupsFilter;

    @SerializedName("order_bundle_type_filter")
    private List<Integer> crewOrderBundleTypeFilter;

    @SerializedName("default_crew_group")
    private int defaultCrewGroup;

    @SerializedName("payment_gate_owner_id")
    private String paymentGateOwnerId;

    @SerializedName("use_bonus_sum_rounding")
    private boolean useBonusSumRounding;

    /**
     * getBonusSumRounding raises this to at least 0.01 while rounding is enabled and reports 0
     * while it is disabled.
     */
    @SerializedName("bonus_sum_rounding")
    private double bonusSumRounding;

    public boolean useBonusMax() {
        return useBonusMax;
    }

    @SerializedName("use_max_bonus_sum")
    private boolean useBonusMax;

    public double getBonusMax() {
        return bonusMax;
    }

    @SerializedName("max_bonus_sum")
    private double bonusMax;

    public boolean useBonusLeft() {
        return useBonusLeft;
    }

    @SerializedName("use_min_balance_for_use_bonus")
    private boolean useBonusLeft;

    public double getBonusLeft() {
        return bonusLeft;
    }

    @SerializedName("min_balance_for_use_bonus")
    private double bonusLeft;

    public boolean useCashlessLeft() {
        return useCashlessLeft;
    }

    @SerializedName("use_min_balance_for_use_cashless")
    private boolean useCashlessLeft;

    public double getCashlessLeft() {
        return cashlessLeft;
    }

    @SerializedName("min_balance_for_use_cashless")
    private double cashlessLeft;

    public boolean useCashlessMinLimit() {
        return useCashlessMinLimit;
    }

    @SerializedName("use_min_balance")
    private boolean useCashlessMinLimit;

    public double getCashlessMinLimit() {
        return cashlessMinLimit;
    }

    @SerializedName("min_balance")
    private double cashlessMinLimit;

    @SerializedName("use_combined_orders_optionally")
    private boolean useCombinedOrders;

    @SerializedName("family_account_use_bank_card")
    private boolean familyAccountUseBankCard;

    @SerializedName("family_account_use_cashless")
    private boolean familyAccountUseCashless;

    @SerializedName("can_replenish_balance_by_bank_card")
    private boolean canRefillBalanceByBankCard;

    @SerializedName("use_invoice_for_payment")
    private boolean useInvoiceForPayment;

    @SerializedName("employees")
    private List<Employee> employees;

    @SerializedName("employee_id")
    private int employeeId;

    @SerializedName("employee_name")
    private String employeeName;

    @SerializedName("use_route_transport")
    private boolean useRouteTransport;

    @SerializedName("use_bonus_account_history")
    private boolean useBonusAccountHistory;

    @SerializedName("use_cashless_account_history")
    private boolean useCashlessAccountHistory;

    @SerializedName("can_use_bonus")
    private boolean useBonus;

    public boolean canUseAuctionOrders() {
        return useAuctionOrders;
    }

    @SerializedName("use_auction_orders")
    private boolean useAuctionOrders;

    public boolean useCashlessByDefault() {
        return useCashlessByDefault;
    }

    @SerializedName("use_cashless")
    private boolean useCashlessByDefault;

    @SerializedName("can_use_tips")
    private boolean canUseTips;

    public boolean isUseCashlessAccount() {
        return useCashlessAccount;
    }

    @SerializedName("use_cashless_account")
    private boolean useCashlessAccount;

    public double getBonusValue() {
        return bonusValue;
    }

    @SerializedName("bonus_balance")
    private double bonusValue;

    public double getCashlessValue() {
        return cashlessValue;
    }

    @SerializedName("balance")
    private double cashlessValue;

    @SerializedName("client_type")
    private String clientType;

    @SerializedName("notify_family_member_create_order")
    private boolean notifyToCreateOrder;

    @SerializedName("notify_family_member_finish_order")
    private boolean notifyToFinishOrder;

    @SerializedName("can_use_referral_codes")
    private boolean canUseReferralCodes;

    @SerializedName("can_use_promo_codes")
    private boolean canUsePromoCodes;

    @SerializedName("referral_code")
    private String refCodeForSharing;

    @SerializedName("taxophone_can_view_balance")
    private boolean taxophoneCanViewBalance;

    @SerializedName("invite_referral_code")
    private String refCodeFromUsers;

    public boolean isRefCodeFromUsersUsed() {
        return isRefCodeFromUsersUsed;
    }

    @SerializedName("invite_referral_code_used")
    private boolean isRefCodeFromUsersUsed;

    @SerializedName("invited_clients_count")
    private int invitedClientsCount;

    @SerializedName("referrer_bonus_total_sum")
    private double referrerBonusTotalSum;

    @SerializedName("use_email_informing")
    private boolean useEmailInforming;

    @SerializedName("favourite_addresses")
    private List<Favourite> favourites;

    @SerializedName("can_use_family_account")
    private boolean canUseFamilyAccount;

    @SerializedName("birthday")
    private String birthday;

    @SerializedName("family_account_use_bonus")
    private boolean familyAccountUseBonus;

    /**
     * Both flags must be set. For example, a history flag of true with can_use_bonus false still
     * hides bonus history.
     */
    public boolean isUseBonusAccountHistory() {
        return useBonusAccountHistory && useBonus;
    }

    /**
     * Cashless history needs both the history flag and the cashless account flag.
     */
    public boolean isUseCashlessAccountHistory() {
        return useCashlessAccountHistory && useCashlessAccount;
    }

    /**
     * The address string is laid out as "title /city/ *street*entrance" when built by
     * buildPoiTmAddress. Otherwise it is the TM address copied as received, which the TM parsers
     * below read between and around its slashes.
     */
    @Keep
    public static class Favourite {

        @SerializedName("name")
        private String name;
        @SerializedName("address")
        private String address;

        /**
         * Returns the trimmed text between the first and the last slash. For "Mall /Paris/ *Main
         * St 5*2" it returns "Paris". With no slash or only one, first and last index match and
         * the method returns "".
         */
        private String getCityFromPoiAddress() {
            if (address != null && !address.isEmpty()) {
                int firstIndex = address.indexOf("/");
                int lastIndex = address.lastIndexOf("/");
                if (firstIndex > -1 && lastIndex > -1 && firstIndex != lastIndex) {
                    return address.substring(firstIndex+1, lastIndex).trim();
                }
            }
            return "";
        }

        /**
         * Splits on both comma and space, so each token is a single word. It compares each token
         * case-insensitively with the names of the visible cities and returns the city's own
         * spelling. If nothing matches, it falls back to the text before the first ", ", and after
         * that to the whole input. For example, "Paris, Main St 5" with no visible cities yields
         * "Paris".
         */
        private String getCityFromPoiAddress(String address) {
            List<CityInfo> cities = GarlaVexManager.getInstance().getVisibleCities(true);
            if (cities != null && !cities.isEmpty()) {
                // Инициализируем считыватель строки
                final StringTokenizer reader = new StringTokenizer(address, ", ", false);
                while (reader.hasMoreElements()) {
                    final String word = reader.nextToken().trim();
                    for (final CityInfo city : cities) {
                        final String city_name = city.getName();
                        if (city_name.equalsIgnoreCase(word)) {
                            return city.getName();
                        }
                    }
                }
            }
            // Если ничего не нашли, пробуем вытащить город из пришедшей строки
            final String delim = ", ";
            int delimPos = address.indexOf(delim);
            if (delimPos != -1) {
                // Если задают адрес в формате: "Город, улица, дом", то первое слово это город
                final String city = address.substring(0, delimPos).trim();
                if (!city.isEmpty()) {
                    return city;
                }
            }
            // Если так выяснить город не получилось, отдаём как есть
            return address;
        }

        /**
         * String.replace removes every occurrence of city, not just the first. Then one leading
         * and one trailing comma are stripped and the result is trimmed. For "Paris, Main St 5"
         * with city "Paris": ", Main St 5" becomes " Main St 5" and then "Main St 5". When city is
         * the whole address, the result is "".
         */
        private String getAddressFromPoiAddress(String address, String city) {
            if (address.contains(city)) {
                String res = address.replace(city, "");
                if (res.startsWith(",")) res = res.substring(1);
                if (res.endsWith(",")) res = res.substring(0, res.length() - 1);
                return res.trim();
            }
            return address;
        }

        /**
         * Joins the text before the first slash to the text after the last slash, which drops the
         * city. It removes one leading comma from the tail and then cuts everything from the last
         * asterisk on. For example, "A /B/, C*D" gives "A " + "C*D" = "A C*D", which becomes "A
         * C". With fewer than two slashes it returns "".
         */
        private String getAddressFromTM() {
            if (address != null && !address.isEmpty()) {
                int firstIndex = address.indexOf("/");
                int lastIndex = address.lastIndexOf("/");
                if (firstIndex > -1 && lastIndex > -1 && firstIndex != lastIndex) {
                    String firstSlice = address.substring(0, firstIndex);
                    String lastSlice = address.substring(lastIndex + 1);
                    if (lastSlice.startsWith(",")) {
                        lastSlice = lastSlice.substring(1).trim();
                    }
                    String res = firstSlice + lastSlice;
                    int entranceCharIndex = res.lastIndexOf("*");
                    if (entranceCharIndex != -1) {
                        return res.substring(0, entranceCharIndex).trim();
                    }
                    return res.trim();
                }
            }
            return "";
        }

        /**
         * Uses the same slicing as the no-argument getCityFromPoiAddress: trimmed text between the
         * first and last slash, or "" when there are fewer than two slashes.
         */
        private String getCityFromTM() {
            if (address != null && !address.isEmpty()) {
                int firstIndex = address.indexOf("/");
                int lastIndex = address.lastIndexOf("/");
                if (firstIndex > -1 && lastIndex > -1 && firstIndex != lastIndex) {
                    return address.substring(firstIndex+1, lastIndex).trim();
                }
            }
            return "";
        }

        /**
         * A null source leaves name, coordinates and address at their defaults, so isEmptyAddress
         * then returns true. POI sources are re-encoded by buildPoiTmAddress, and other sources
         * keep their TM address as given.
         */
        public Favourite(AddressAfterCreating addressAfterCreating, String favouriteName) {
            if (addressAfterCreating != null) {
                name = favouriteName;
                lat = addressAfterCreating.getLatitude();
                lon = addressAfterCreating.getLongitude();
                address = addressAfterCreating.getIsPoiObject() ? buildPoiTmAddress(addressAfterCreating) : addressAfterCreating.getTmAddress();
            }
        }

        /**
         * The slash positions are taken from getTmAddress() and used to cut that same string.
         */
        private String buildPoiTmAddress(AddressAfterCreating addressAfterCreating) {
            // For example, tmAddress "Mall /Paris, Main St 5/" gives the inner text "Paris, Main
            // St 5", the city "Paris" and the street "Main St 5". With entrance "2" the result is
            // "Mall /Paris/ *Main St 5*2". A null entrance becomes "". Without two distinct
            // slashes the TM address is returned unchanged, and it may be null.
            String tmAddress = addressAfterCreating.getTmAddress();
            int firstIndex = tmAddress != null ? tmAddress.indexOf("/") : -1;
            int lastIndex = tmAddress != null ? tmAddress.lastIndexOf("/") : -1;
            if (firstIndex != -1 && lastIndex != -1 && firstIndex != lastIndex) {
                String poi = addressAfterCreating.getPoi();
                String address = tmAddress.substring(firstIndex+1, lastIndex);
                String city = getCityFromPoiAddress(address);
                String addr = getAddressFromPoiAddress(address, city);
                String entrance = addressAfterCreating.getTmEntrance() != null ?
                                addressAfterCreating.getTmEntrance() : "";
                // getTitleFromPoiAddress, getCityFromPoiAddress(), getPoiAddress and getEntrance
                // each parse one part of this layout back out.
                return poi + " " + "/" + city + "/" + " " + "*" + addr + "*" + entrance;
            }
            return addressAfterCreating.getTmAddress();
        }

        /**
         * Returns the text between the first and last asterisk, untrimmed, so "Mall /Paris/ *Main
         * St 5*2" gives "Main St 5". It returns null, not "", when there are fewer than two
         * asterisks.
         */
        public String getPoiAddress() {
            if (address != null && !address.isEmpty()) {
                int firstIndex = address.indexOf("*");
                int lastIndex = address.lastIndexOf("*");
                if (firstIndex > -1 && lastIndex > -1 && firstIndex != lastIndex) {
                    return address.substring(firstIndex+1, lastIndex);
                }
            }
            return null;
        }

        /**
         * Joins city and street as "Paris, Main St 5". If only the city is present it returns
         * "Paris". If the city is missing it returns the street, which may be null. A null or
         * empty address gives "".
         */
        public String getSubtitleFromPoiAddress() {
            if (address != null && !address.isEmpty()) {
                String city = getCityFromPoiAddress();
                String dest = getPoiAddress();
                if (!city.isEmpty() && dest != null && !dest.isEmpty()) {
                    return city + ", " + dest;
                } else if (!city.isEmpty() && (dest == null || dest.isEmpty())) {
                    return city;
                } else {
                    return dest;
                }
            }
            return "";
        }

        /**
         * Returns the trimmed text before the first slash ("Mall" in the example). One slash is
         * enough here, unlike the city parsers.
         */
        public String getTitleFromPoiAddress() {
            if (address != null && !address.isEmpty()) {
                int firstIndex = address.indexOf("/");
                if (firstIndex != -1) {
                    return address.substring(0, firstIndex).trim();
                }
            }
            return "";
        }

        /**
         * Depends only on the asterisk pair, so a TM address copied verbatim that contains two
         * asterisks with text between them also counts as a POI.
         */
        public boolean isPoi() {
            String poi = getPoiAddress();
            return poi != null && !poi.isEmpty();
        }

        public String getTmAddress() {
            return address;
        }

        @SerializedName("lat")
        private double lat;
        @SerializedName("lon")
        private double lon;

        /**
         * Returns the text after the last asterisk, or null when there is no asterisk or nothing
         * follows it. Emptiness is checked before trimming, so a whitespace-only tail yields "".
         */
        public String getEntrance() {
            if (address != null && !address.isEmpty()) {
                int entranceCharIndex = address.lastIndexOf("*");
                if (entranceCharIndex != -1) {
                    String entrance = address.substring(entranceCharIndex + 1);
                    if (!entrance.isEmpty()) {
                        return entrance.trim();
                    }
                }
            }
            return null;
        }

        /**
         * True only when all four parts are unset; coordinates of exactly 0,0 count as unset.
         */
        public boolean isEmptyAddress() {
            return (name == null || name.isEmpty()) &&
                    (address == null || address.isEmpty()) &&
                    lat == 0 && lon == 0;
        }

        /**
         * The title shown is the city cut from the TM string, not the favourite's name.
         */
        public String getTitle() {
            return getCityFromTM();
        }

        public String getSubtitle() {
            return getAddressFromTM();
        }

        public String getName() {
            return name;
        }

        public double getLatitude() {
            return lat;
        }

        public double getLongitude() {
            return lon;
        }

        @Override
        public String toString() {
            return "Favourite{" +
                    "name='" + name + '\'' +
                    ", address='" + address + '\'' +
                    ", lat=" + lat +
                    ", lon=" + lon +
                    '}';
        }
    }

    @Keep
    public static class Employee {
        @SerializedName("id")
        private int id;
        @SerializedName("name")
        private String name;
        @SerializedName("phone")
        private String phone;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getPhone() {
            return phone;
        }
    }

    @Keep
    public enum ClientType {
        ENTITY, INDIVIDUAL;
    }

    /**
     * Equality needs the same id and names that match ignoring case. Because getClass is compared,
     * a FakeClientInfo never equals a plain ClientInfo with the same values.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ClientInfo that = (ClientInfo) o;
        return id == that.id && this.name.equalsIgnoreCase(that.name);
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {return email;}

    public boolean isDisableSMS() {
        return disableSMS;
    }

    public boolean isDisableCallback() {
        return disableCallback;
    }

    public boolean isCashDenied() {
        return cashDenied;
    }

    public int getTripsCount() {
        return tripsCount;
    }

    public double getRating() {
        return NumberUtils.roundTo(rating, 2);
    }

    /**
     * Never returns null: a null or empty phone gives "", and any other value is trimmed, so a
     * whitespace-only phone also ends up "".
     */
    public String getDispatcherPhone() {
        if (dispatcherPhone != null && !dispatcherPhone.isEmpty()) {
            return dispatcherPhone.trim();
        }
        return "";
    }

    public boolean isUseCrewGroupsFilter() {
        return useCrewGroupsFilter;
    }

    public List<Integer> getCrewGroupsFilter() {
        return crewGroupsFilter;
    }

    /**
     * Returns the stored list only when both the bundle-type filter and special transport are
     * enabled and the list is present. In every other case it returns a new empty list, so callers
     * never get null. The stored list is returned as is, so changes to it affect this profile.
     */
    public List<Integer> getCrewOrderBundleTypeFilter() {
        if (useOrderBundleTypeFilter && canUseJaldaTo) {
            if (crewOrderBundleTypeFilter != null) {
                return crewOrderBundleTypeFilter;
            }
        }
        return new ArrayList<>();
    }

    public boolean isCanUseJaldaTo() {
        return canUseJaldaTo;
    }

    public int getDefaultCrewGroup() {
        return defaultCrewGroup;
    }

    public void setUseCrewGroupsFilter(boolean useCrewGroupsFilter) {
        this.useCrewGroupsFilter = useCrewGroupsFilter;
    }

    public boolean useBonus() {
        return useBonus;
    }

    public void setCrewGroupsFilter(List<Integer> crewGroupsFilter) {
        this.crewGroupsFilter = crewGroupsFilter;
    }

    public void setDefaultCrewGroup(int defaultCrewGroup) {
        this.defaultCrewGroup = defaultCrewGroup;
    }

    public void setCanUseJaldaTo(boolean canUseJaldaTo) {
        this.canUseJaldaTo = canUseJaldaTo;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPaymentGateOwnerId() {
        return paymentGateOwnerId;
    }

    public boolean isUseCombinedOrders() {
        return useCombinedOrders;
    }

    public boolean hasEmployees() {
        return this.employees != null && !this.employees.isEmpty();
    }

    public void setFavourites(List<Favourite> favourites) {
        this.favourites = favourites;
    }

    public List<Employee> getEmployees() {
        return this.employees;
    }

    public int getEmployeeId() {
        return employeeId;
    }

    public String getEmployeeName() {
        return employeeName;
    }

    public List<Favourite> getFavourites() {
        return this.favourites;
    }

    public boolean isCanUseTips() {
        return canUseTips;
    }

    public boolean needToNotifyCreateOrder() {
        return notifyToCreateOrder;
    }

    public boolean needToNotifyFinishOrder() {
        return notifyToFinishOrder;
    }

    public boolean isCanUseReferralCodes() {
        return canUseReferralCodes;
    }

    public boolean isCanUsePromoCodes() {
        return canUsePromoCodes;
    }

    public String getRefCodeForSharing() {
        return refCodeForSharing;
    }

    public boolean isTaxophoneCanViewBalance() {
        return taxophoneCanViewBalance;
    }

    public boolean isUseRouteTransport() {
        return useRouteTransport;
    }

    public String getRefCodeFromUsers() {
        return refCodeFromUsers;
    }

    public int getInvitedClientsCount() {
        return invitedClientsCount;
    }

    public double getReferrerBonusTotalSum() {
        return referrerBonusTotalSum;
    }

    public boolean isUseEmailInforming() {
        return useEmailInforming;
    }

    public void setUseEmailInforming(boolean useEmailInforming) {
        this.useEmailInforming = useEmailInforming;
    }

    public boolean isFamilyAccountUseBonus() {
        return familyAccountUseBonus;
    }

    public boolean isFamilyAccountUseBankCard() {
        return familyAccountUseBankCard;
    }

    public void setFamilyAccountUseBankCard(boolean familyAccountUseBankCard) {
        this.familyAccountUseBankCard = familyAccountUseBankCard;
    }

    public boolean isFamilyAccountUseCashless() {
        return familyAccountUseCashless;
    }

    public void setFamilyAccountUseCashless(boolean familyAccountUseCashless) {
        this.familyAccountUseCashless = familyAccountUseCashless;
    }

    public boolean isCanUseFamilyAccount() {
        return this.canUseFamilyAccount;
    }

    /**
     * @return ситуация, когда в учетке текущего клиента не выбрана ни одна функция семейного аккаунта и текущий клиент НЕ является таковым
     */
    public boolean isFamilyAccountUseless() {
        return !canUseFamilyAccount && !familyAccountUseCashless && !familyAccountUseBankCard;
    }

    /**
     * Matches an individual profile that is linked to an employee record with a positive id and a
     * non-empty name, and that lists no employees of its own.
     */
    public boolean isFamilyAccountForSimpleUser() {
        return this.clientType != null
                && this.clientType.equals(INDIVIDUAL)
                && this.employeeId > 0
                && this.employeeName != null
                && !this.employeeName.isEmpty()
                && !hasEmployees();
    }

    /**
     * Unlike the simple-user check, this ignores the employee fields and relies only on the type
     * and canUseFamilyAccount.
     */
    public boolean isFamilyAccountForSuperUser() {
        return this.clientType != null
                && this.clientType.equals(INDIVIDUAL)
                && isCanUseFamilyAccount();
    }

    /**
     * @return индивидуальный клиент без привязки к сотруднику, у которого задано имя сотрудника
     */
    public boolean isPersonalAccount() {
        // Any non-null employee name qualifies, including "", whereas isFamilyAccountForSimpleUser
        // requires a non-empty name.
        return this.clientType != null
                && this.clientType.equals(INDIVIDUAL)
                && this.employeeId == 0
                && this.employeeName != null;
    }

    public boolean isIndividualClientType() {
        return this.clientType != null && this.clientType.equals(INDIVIDUAL);
    }

    public boolean isEntityClientType() {
        return this.clientType != null && this.clientType.equals(ENTITY);
    }

    public String getBirthday() {
        return birthday;
    }

    /**
     * The null check is needed because a String switch on null throws. Matching is case-sensitive,
     * so null, "Entity" or any unknown value all fall through to INDIVIDUAL.
     */
    public ClientType getClientType() {
        if (clientType != null) {
            switch (clientType) {
                case ENTITY: {
                    return ClientType.ENTITY;
                }
                case INDIVIDUAL: {
                    return ClientType.INDIVIDUAL;
                }
            }
        }
        return ClientType.INDIVIDUAL;
    }

    /**
     * Invoice payment needs the invoice flag, permission to view the balance and the entity client
     * type together.
     */
    public boolean isUseInvoiceForPayment() {
        return useInvoiceForPayment && taxophoneCanViewBalance && isEntityClientType();
    }
    /**
     * When the minimum-balance rule is on, only the bonus balance is compared, strictly, with the
     * threshold, and can_use_bonus is not consulted. For example, with a threshold of 100, a
     * balance of 100 gives false and 100.5 gives true. When the rule is off, the profile needs
     * can_use_bonus and a positive balance.
     */
    public boolean canWorkWithBonuses() {
        if(useBonusLeft){
            return getBonusValue() > getBonusLeft() ? true : false;
        }else{
            return useBonus() && getBonusValue() > 0;
        }
    }

    /**
     * The minimum bonus balance applies only when the rule is on; otherwise it is 0.
     */
    public double getBonusLeftValue() {
        double res = 0.0;
        if (useBonusLeft) {
            res = bonusLeft;
        }
        return res;
    }

    /**
     * When the cap is enabled it replaces the balance outright. With balance 300 and cap 200 it
     * returns 200, and with cap 500 it returns 500. When the cap is disabled the whole balance of
     * 300 is returned.
     */
    public double getBonusMaxValue() {
        double res = bonusValue;
        if (useBonusMax) {
            res = bonusMax;
        }
        return res;
    }

    public boolean isUseBonusSumRounding() {
        return useBonusSumRounding;
    }

    /**
     * A configured step of 0 or a negative step becomes 0.01 while rounding is enabled.
     */
    public double getBonusSumRounding() {
        if (useBonusSumRounding) {
            return Math.max(bonusSumRounding, 0.01);
        }
        return 0.0;
    }

    public boolean isUncreatedUser() {
        return this.id == UNCREATED_USER_ID;
    }


    /**
     * A bank-card top-up also requires permission to view the balance.
     */
    public boolean isCanRefillBalanceByBankCard() {
        return canRefillBalanceByBankCard && taxophoneCanViewBalance;
    }

    @Override
    public String toString() {
        return "ClientInfo{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", type=" + clientType + '\'' +
                '}';
    }

    /**
     * FakeClientInfo uses this setter and setId to build its placeholder profiles.
     */
    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public void setId(int id) {
        this.id = id;
    }
}
