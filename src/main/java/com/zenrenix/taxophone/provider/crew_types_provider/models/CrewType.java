/*
 * Holds one crew type as Gson reads it from the JSON keys in its SerializedName tags, together
 * with static caches of marker bitmaps keyed by icon id. Several getters combine raw flags rather
 * than returning them. When combined orders are on, the auction, client agreement and super-group
 * values are switched off, and the group properties field drives the category predicates. Marker
 * bitmaps for icon ids 1 to 12 are decoded once in a static initializer. getMarkerImage,
 * get3DImage and getCrewIcon look them up by id minus one and fall back to the economy image. An
 * instance with no icon id borrows the icon of the crew type currently selected in
 * CrewTypeManager.
 */
package com.zenrenix.taxophone.provider.crew_types_provider.models;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.annotation.Keep;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.core.models.Translatable;
import com.zenrenix.taxophone.utils.BitmapUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.log.AppLogger;

import crewtypes.CrewTypeManager;

@Keep
public class CrewType extends Translatable {

    /**
     * Sentinel ids for entries that are not server crew types; isJaldaTo reports true for a
     * crewTypeId equal to SPECIAL_TRANSPORT_ITEM_ID even when the special_transport flag is false.
     */
    public static final int SPECIAL_TRANSPORT_ITEM_ID = -100;
    public static final int SUPER_GROUP_ITEM_ID = -101;
    /**
     * Icon ids run from ECONOMY (1) to BUS (12), and each cache slot is the id minus one, so
     * ECONOMY sits in slot 0 and BUS in slot 11.
     */
    public static final int ECONOMY = 1;
    private static final int COMFORT = 2;
    private static final int BUSINESS = 3;
    private static final int CARGO = 4;
    private static final int MINIVAN = 5;
    private static final int EVACUATOR = 6;
    private static final int SPECIAL_1 = 7;
    public static final int SPECIAL_2 = 8;
    private static final int SPECIAL_3 = 9;
    public static final int BUS = 12;
    /**
     * Equal to BUS, so every 2D icon id from 1 to 12 has its own slot.
     */
    private static final int IMAGE_CACHE_SIZE = 12;

    /**
     * The 3D ids reuse the values 7 to 11 of SPECIAL_1 to SPECIAL_5, and BUS_3D equals BUS, so a
     * single icon id selects matching 2D and 3D images.
     */
    public static final int SPECIAL_3D_1 = 7;
    private static final int SPECIAL_3D_2 = 8;
    private static final int SPECIAL_3D_3 = 9;
    private static final int SPECIAL_3D_4 = 10;
    private static final int SPECIAL_3D_5 = 11;
    public static final int BUS_3D = 12;
    /**
     * One slot more than the highest id that build3dImageCache fills, so slot 12 stays null and
     * get3DImage(13) returns the economy image through its null check.
     */
    private static final int IMAGE_3D_CACHE_SIZE = 13;

    private static final int SPECIAL_4 = 10;
    private static final int SPECIAL_5 = 11;

    // Марка и модель автомобиля
    @SerializedName("cars")
    private String cars = "";

    /**
     * Gson maps the crew_group_properties string to a constant through these tags and leaves the
     * field null for a string it does not recognise.
     */
    @Keep
    public enum CrewGroupProperties {
        @SerializedName("normal")
        NORMAL,
        @SerializedName("super_group")
        SUPER_GROUP,
        @SerializedName("delivery")
        DELIVERY,
        @SerializedName("partner")
        PARTNER,
        @SerializedName("frame_partner")
        FRAME_PARTNER,
        @SerializedName("buses")
        BUSES,
        /**
         * With no SerializedName, Gson matches only the literal constant name; isVisible hides
         * this group just as it hides HIDE.
         */
        SPECIAL_TRANSPORT,
        @SerializedName("hide")
        HIDE
    }

    // Класс подачи(бизнес, люкс, эконом...)
    @SerializedName("crew_group_type")
    private String carClass = "";

    @SerializedName("min_cost_for_km_text_format")
    private String minCostForKmFormat = "";

    // Информация о партнере
    @SerializedName("partner_info")
    private String partnerInfo;

    @SerializedName("tariff_info")
    private String htmlTariffInfo = "";

    @SerializedName("link_to_partner_frame")
    private String linkToPartnerFrame;


    @SerializedName("link_to_partner_site")
    private String linkToPartnerSite;

    // Путь к картинке
    @SerializedName("img_path")
    private String imgPath = "";

    // ID класса подачи
    @SerializedName("id")
    protected Integer crewTypeId;

    // ID картинки
    @SerializedName("crew_map_icon")
    private int crewMapIconId;

    // индекс
    @SerializedName("index")
    private int index;

    /**
     * Read from the special_transport key; isJaldaTo also reports true for the
     * SPECIAL_TRANSPORT_ITEM_ID sentinel.
     */
    @SerializedName("special_transport")
    private boolean jaldaTo;

    // Минимальная стоимость заказа
    @SerializedName("min_cost")
    private double minCost;

    @SerializedName("estimate_is_final")
    private boolean estimateIsFinal;

    @SerializedName("hide_estimate")
    private boolean hideEstimate;

    // Является ли данный тип подачи заглушкой
    private boolean fake;

    // Можно заказывать только на определенный период
    @SerializedName("only_hourly_order")
    private boolean onlyHourlyOrder;

    // Настройки аукциона
    @SerializedName("use_auction_orders")
    private boolean useAuctionOrders;
    @SerializedName("auction_orders_sum_increment")
    private double auctionCostStep;
    @SerializedName("auction_orders_min_sum")
    private double minAuctionCost;
    @SerializedName("auction_orders_max_sum")
    private double maxAuctionCost;

    // Параметры комбинированных подач
    @SerializedName("use_combined_orders")
    private boolean useCombinedOrders;
    @SerializedName("in_super_group")
    private boolean inSuperGroup;
    @SerializedName("super_group_name")
    private String superGroupName;
    /**
     * Stays null when the key is absent, in which case every category predicate below returns
     * false.
     */
    @SerializedName("crew_group_properties")
    private CrewGroupProperties crewGroupProperties;

    /**
     * Kept as a raw JsonElement because it is read either as one number or as an array; both
     * getters parse it again on every call.
     */
    @SerializedName("geo_object_id")
    private JsonElement geoObjectIds;

    // Используется ли клиентское соглашение
    @SerializedName("use_client_agreement")
    private boolean useClientAgreement;
    @SerializedName("client_agreement_offer_url")
    private String agreementOfferUrl;

    /**
     * Stays -1 until setFirstUsualCrewGroupIdx is called.
     */
    private int firstUsualCrewGroupIdx = -1;

    /**
     * Combined orders turn auction off even when use_auction_orders is true, and the client
     * agreement and super-group getters follow the same gate.
     */
    public boolean canUseAuctionOrders() {
        return useAuctionOrders && !useCombinedOrders;
    }

    /**
     * Equal only when both the id and the name match. This instance's crewTypeId and name must be
     * non-null, while null values on the other side simply compare unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        CrewType crewType = (CrewType) o;
        return crewTypeId.equals(crewType.crewTypeId) && name.equals(crewType.name);
    }

    /**
     * Returns null under combined orders or when no URL was given; otherwise returns the URL with
     * surrounding whitespace trimmed.
     */
    public String getAgreementOfferUrl() {
        return !useCombinedOrders && agreementOfferUrl != null ? agreementOfferUrl.trim() : null;
    }

    public double getAuctionCostStep() {
        return auctionCostStep;
    }

    public String getCarClass() {
        return carClass;
    }

    public String getCars() {
        return cars;
    }

    /**
     * A missing group reads as NORMAL here, but the predicates use the raw field. So for a null
     * field getCrewGroupProperties() is NORMAL while isNormalType() is false.
     */
    public CrewGroupProperties getCrewGroupProperties() {
        return crewGroupProperties != null ? crewGroupProperties : CrewGroupProperties.NORMAL;
    }

    /**
     * 0 means no icon was set, which is what Gson leaves for an absent int key, so the selected
     * crew type's icon is used instead; any other stored value is returned unchanged.
     */
    public int getCrewMapIconId() {
        return crewMapIconId == 0 ? getDefaultIcon() : crewMapIconId;
    }

    public Integer getCrewTypeId() {
        return crewTypeId;
    }

    public int getFirstUsualCrewGroupIdx() {
        return firstUsualCrewGroupIdx;
    }

    /**
     * Reads geo_object_id as one integer. A null value gives 0, and a value Gson cannot turn into
     * an Integer, such as an array, is logged and also gives 0.
     */
    public int getGeoObjectId() {
        if (geoObjectIds == null) {
            return 0;
        }

        try {
            return new Gson().fromJson(geoObjectIds, Integer.class);
        } catch (Throwable error) {
            AppLogger.getInstance().logException(error);
            return 0;
        }
    }

    /**
     * Reads geo_object_id as an array, so [3,7] becomes a list of 3 and 7. A null value gives an
     * empty list, and a single number fails the array parse, is logged and gives an empty list. On
     * success the list is fixed-size and backed by the parsed array.
     */
    public List<Integer> getGeoObjectIdsList() {
        if (geoObjectIds == null) {
            return new ArrayList<>();
        }

        try {
            Integer[] idsArray = new Gson().fromJson(geoObjectIds, Integer[].class);
            return Arrays.asList(idsArray);
        } catch (Throwable error) {
            AppLogger.getInstance().logException(error);
            return new ArrayList<>();
        }
    }

    public String getHtmlTariffInfo() {
        return htmlTariffInfo;
    }

    public String getImgPath() {
        return imgPath;
    }

    public int getIndex() {
        return index;
    }

    public String getLinkToPartnerFrame() {
        return linkToPartnerFrame;
    }

    public String getLinkToPartnerSite() {
        return linkToPartnerSite;
    }

    public double getMaxAuctionCost() {
        return maxAuctionCost;
    }

    public double getMinAuctionCost() {
        return minAuctionCost;
    }

    public double getMinCost() {
        return minCost;
    }

    public String getMinCostForKmFormat() {
        return minCostForKmFormat;
    }

    public String getPartnerInfo() {
        return partnerInfo;
    }

    /**
     * Has three outcomes: null when the type is not in a super group or uses combined orders, an
     * empty string when it is in a super group without a name, and otherwise the name.
     */
    public String getSuperGroupName() {
        return inSuperGroup && !useCombinedOrders ? superGroupName == null ? "" : superGroupName : null;
    }

    /**
     * Hashes by id alone, which stays consistent with equals because equal objects share an id;
     * the unboxing needs crewTypeId to be non-null.
     */
    @Override
    public int hashCode() {
        return crewTypeId;
    }

    public boolean isBusType() {
        return crewGroupProperties != null && (crewGroupProperties == CrewGroupProperties.BUSES);
    }

    public boolean isDeliveryType() {
        return crewGroupProperties != null && (crewGroupProperties == CrewGroupProperties.DELIVERY);
    }

    public boolean isEstimateIsFinal() {
        return estimateIsFinal;
    }

    public boolean isOnlyHourlyOrder() {
        return onlyHourlyOrder;
    }

    public boolean isFake() {
        return fake;
    }

    public boolean isHidden() {
        return crewGroupProperties != null && (crewGroupProperties == CrewGroupProperties.HIDE);
    }

    public boolean isInSuperGroup() {
        return !useCombinedOrders && inSuperGroup;
    }

    public boolean isNoDestinationType() {
        return crewGroupProperties != null &&
                (crewGroupProperties == CrewGroupProperties.FRAME_PARTNER ||
                        crewGroupProperties == CrewGroupProperties.PARTNER ||
                        crewGroupProperties == CrewGroupProperties.DELIVERY);
    }

    public boolean isNormalOrBusType() {
        return crewGroupProperties != null && (crewGroupProperties == CrewGroupProperties.NORMAL ||
                crewGroupProperties == CrewGroupProperties.BUSES);
    }

    public boolean isNormalType() {
        return crewGroupProperties != null && (crewGroupProperties == CrewGroupProperties.NORMAL);
    }

    public boolean isPartnerType() {
        return crewGroupProperties != null && (crewGroupProperties == CrewGroupProperties.FRAME_PARTNER ||
                crewGroupProperties == CrewGroupProperties.PARTNER);
    }

    /**
     * True from the JSON flag or from the sentinel id; the null check keeps the Integer unboxing
     * from failing when no id is set.
     */
    public boolean isJaldaTo() {
        return jaldaTo || (crewTypeId != null && crewTypeId == SPECIAL_TRANSPORT_ITEM_ID);
    }

    public boolean isSuperGroup() {
        return crewGroupProperties != null && (crewGroupProperties == CrewGroupProperties.SUPER_GROUP);
    }

    public boolean isUseClientAgreement() {
        return useClientAgreement && !useCombinedOrders;
    }

    public boolean isUseCombinedOrders() {
        return useCombinedOrders;
    }

    /**
     * Visible only for a known group that is neither HIDE nor SPECIAL_TRANSPORT, so a null group
     * is not visible.
     */
    public boolean isVisible() {
        return crewGroupProperties != null && crewGroupProperties != CrewGroupProperties.HIDE &&
                crewGroupProperties != CrewGroupProperties.SPECIAL_TRANSPORT;
    }

    /**
     * The inverse of hide_estimate; FakeCrewType overrides it to always return true.
     */
    public boolean needToShowEstimate() {
        return !hideEstimate;
    }

    public void setCrewGroupProperties(CrewGroupProperties crewGroupProperties) {
        this.crewGroupProperties = crewGroupProperties;
    }

    public void setCrewMapIconId(int newCrewMapIconId) {
        // Only ids 1 to 12 are accepted; anything else, including 0 and negatives, becomes ECONOMY.
        if (newCrewMapIconId >= ECONOMY && newCrewMapIconId <= BUS) {
            crewMapIconId = newCrewMapIconId;
        } else {
            // Because this setter never stores 0, an icon set through it never falls back to the
            // selected crew type's icon in getCrewMapIconId.
            crewMapIconId = ECONOMY;
        }
    }

    public void setCrewTypeId(Integer newCrewTypeId) {
        crewTypeId = newCrewTypeId;
    }

    public void setEstimateIsFinal(boolean estimateIsFinal) {
        this.estimateIsFinal = estimateIsFinal;
    }

    public void setFake(boolean fake) {
        this.fake = fake;
    }

    public void setFirstUsualCrewGroupIdx(int firstUsualCrewGroupIdx) {
        this.firstUsualCrewGroupIdx = firstUsualCrewGroupIdx;
    }

    public void setImgPath(String imgPath) {
        this.imgPath = imgPath;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setJaldaTo(boolean jaldaTo) {
        this.jaldaTo = jaldaTo;
    }

    /**
     * Uses the raw fields, so an unset icon prints 0 and an unset group prints null.
     */
    @Override
    public String toString() {
        return getName() + " " + crewTypeId + " " + crewMapIconId + " " + crewGroupProperties;
    }

    /**
     * Filled once by the static initializer and only read afterwards; slot i holds the image for
     * icon id i + 1.
     */
    private static final Bitmap[] IMAGE_CACHE = new Bitmap[IMAGE_CACHE_SIZE];
    private static final Bitmap[] IMAGE_3D_CACHE = new Bitmap[IMAGE_3D_CACHE_SIZE];

    static {
        // Runs when the class is first loaded and reads resources through
        // TaxophoneApplication.instance(). The application instance must therefore exist before
        // any CrewType is created or any static method here is called. The two caches are built
        // independently of each other.
        buildImageCache();

        build3dImageCache();
    }

    /**
     * Each 3D drawable is decoded and then trimmed of transparent borders.
     * BitmapFactory.decodeResource returns null when decoding fails, and such a slot is left null
     * so that get3DImage falls back to the economy image.
     */
    private static void build3dImageCache() {
        Resources resources = TaxophoneApplication.instance().getResources();

        // ECONOMY_IC
        Bitmap ic = BitmapFactory.decodeResource(resources, R.drawable.ic_economy_crew_3d);
        if (ic != null) {
            IMAGE_3D_CACHE[ECONOMY - 1] = BitmapUtils.trimTransparentBorders(ic);
        }
        // COMFORT_IC
        ic = BitmapFactory.decodeResource(resources, R.drawable.ic_comfort_crew_3d);
        if (ic != null) {
            IMAGE_3D_CACHE[COMFORT - 1] = BitmapUtils.trimTransparentBorders(ic);
        }
        // BUSINESS_IC
        ic = BitmapFactory.decodeResource(resources, R.drawable.ic_business_crew_3d);
        if (ic != null) {
            IMAGE_3D_CACHE[BUSINESS - 1] = BitmapUtils.trimTransparentBorders(ic);
        }
        // CARGO_IC
        ic = BitmapFactory.decodeResource(resources, R.drawable.ic_cargo_crew_3d);
        if (ic != null) {
            IMAGE_3D_CACHE[CARGO - 1] = BitmapUtils.trimTransparentBorders(ic);
        }
        // MINIVAN_IC
        ic = BitmapFactory.decodeResource(resources, R.drawable.ic_minivan_crew_3d);
        if (ic != null) {
            IMAGE_3D_CACHE[MINIVAN - 1] = BitmapUtils.trimTransparentBorders(ic);
        }
        // EVACUATOR_IC
        ic = BitmapFactory.decodeResource(resources, R.drawable.ic_evacuator_crew_3d);
        if (ic != null) {
            IMAGE_3D_CACHE[EVACUATOR - 1] = BitmapUtils.trimTransparentBorders(ic);
        }
        // SPECIAL_IC_1
        ic = BitmapFactory.decodeResource(resources, R.drawable.ic_special_crew_1_3d);
        if (ic != null) {
            IMAGE_3D_CACHE[SPECIAL_3D_1 - 1] = BitmapUtils.trimTransparentBorders(ic);
        }
        // SPECIAL_IC_2
        ic = BitmapFactory.decodeResource(resources, R.drawable.ic_special_crew_2_3d);
        if (ic != null) {
            IMAGE_3D_CACHE[SPECIAL_3D_2 - 1] = BitmapUtils.trimTransparentBorders(ic);
        }
        // SPECIAL_IC_3
        ic = BitmapFactory.decodeResource(resources, R.drawable.ic_special_crew_3_3d);
        if (ic != null) {
            IMAGE_3D_CACHE[SPECIAL_3D_3 - 1] = BitmapUtils.trimTransparentBorders(ic);
        }
        // SPECIAL_IC_4
        ic = BitmapFactory.decodeResource(resources, R.drawable.ic_special_crew_4_3d);
        if (ic != null) {
            IMAGE_3D_CACHE[SPECIAL_3D_4 - 1] = BitmapUtils.trimTransparentBorders(ic);
        }
        // SPECIAL_IC_5
        ic = BitmapFactory.decodeResource(resources, R.drawable.ic_special_crew_5_3d);
        if (ic != null) {
            IMAGE_3D_CACHE[SPECIAL_3D_5 - 1] = BitmapUtils.trimTransparentBorders(ic);
        }
        // BUS_IC
        ic = BitmapFactory.decodeResource(resources, R.drawable.ic_bus_3d);
        if (ic != null) {
            IMAGE_3D_CACHE[BUS_3D - 1] = BitmapUtils.trimTransparentBorders(ic);
        }
    }

    /**
     * Stores the decoded bitmaps untrimmed and without a null check, so a failed decode leaves a
     * null slot that getMarkerImage returns as it is. The special slots are indexed with the
     * SPECIAL_3D constants, which share the values 7 to 11 with SPECIAL_1 to SPECIAL_5.
     */
    private static void buildImageCache() {
        Resources resources = TaxophoneApplication.instance().getResources();

        // ECONOMY_IC
        IMAGE_CACHE[ECONOMY - 1] = BitmapFactory.decodeResource(resources, R.drawable.ic_economy_crew);
        // COMFORT_IC
        IMAGE_CACHE[COMFORT - 1] = BitmapFactory.decodeResource(resources, R.drawable.ic_comfort_crew);
        // BUSINESS_IC
        IMAGE_CACHE[BUSINESS - 1] = BitmapFactory.decodeResource(resources, R.drawable.ic_business_crew);
        // CARGO_IC
        IMAGE_CACHE[CARGO - 1] = BitmapFactory.decodeResource(resources, R.drawable.ic_cargo_crew);
        // MINIVAN_IC
        IMAGE_CACHE[MINIVAN - 1] = BitmapFactory.decodeResource(resources, R.drawable.ic_minivan_crew);
        // EVACUATOR_IC
        IMAGE_CACHE[EVACUATOR - 1] = BitmapFactory.decodeResource(resources, R.drawable.ic_evacuator_crew);
        // SPECIAL_IC_1
        IMAGE_CACHE[SPECIAL_3D_1 - 1] = BitmapFactory.decodeResource(resources, R.drawable.ic_special_1);
        // SPECIAL_IC_2
        IMAGE_CACHE[SPECIAL_3D_2 - 1] = BitmapFactory.decodeResource(resources, R.drawable.ic_special_2);
        // SPECIAL_IC_3
        IMAGE_CACHE[SPECIAL_3D_3 - 1] = BitmapFactory.decodeResource(resources, R.drawable.ic_special_3);
        // SPECIAL_IC_4
        IMAGE_CACHE[SPECIAL_3D_4 - 1] = BitmapFactory.decodeResource(resources, R.drawable.ic_special_4);
        // SPECIAL_IC_5
        IMAGE_CACHE[SPECIAL_3D_5 - 1] = BitmapFactory.decodeResource(resources, R.drawable.ic_special_5);
        // BUS_IC
        IMAGE_CACHE[BUS - 1] = BitmapFactory.decodeResource(resources, R.drawable.ic_bus);

    }

    /**
     * get3DImage(12) reads slot 11 and returns the bus image. Zero, negative ids and ids above 13
     * go straight to slot 0, and an empty slot inside the range also yields slot 0.
     */
    public static Bitmap get3DImage(int ic) {
        if (ic - 1 >= 0 && ic - 1 < IMAGE_3D_CACHE_SIZE) {
            Bitmap bitmap = IMAGE_3D_CACHE[ic - 1];
            return bitmap != null ? bitmap : IMAGE_3D_CACHE[ECONOMY - 1];
        } else {
            return IMAGE_3D_CACHE[ECONOMY - 1];
        }
    }

    /**
     * Creates a new drawable on every call from the 2D marker, with its transparent borders
     * trimmed.
     */
    public static Drawable getCrewIcon(int crewIc) {
        // Accepts ids 1 to SPECIAL_5 (11); BUS (12) and any other value become ECONOMY, so a bus
        // id gets the economy icon.
        if (crewIc < CrewType.ECONOMY || crewIc > CrewType.SPECIAL_5) {
            crewIc = CrewType.ECONOMY;
        }

        return new BitmapDrawable(
                TaxophoneApplication.instance().getResources(),
                BitmapUtils.trimTransparentBorders(CrewType.getMarkerImage(crewIc))
        );
    }

    /**
     * Uses the selected crew type's stored icon when that id is positive and the type is not a
     * FakeCrewType, and otherwise ECONOMY. Checking the raw field first ensures the nested
     * getCrewMapIconId call returns the stored value instead of starting another default lookup.
     */
    private int getDefaultIcon() {
        CrewType activeCrewType = CrewTypeManager.getInstance().getSelectedCrewType();

        if (activeCrewType == null || activeCrewType instanceof FakeCrewType || activeCrewType.crewMapIconId <= 0) {
            return CrewType.ECONOMY;
        } else {
            return activeCrewType.getCrewMapIconId();
        }

    }

    /**
     * getMarkerImage(12) returns slot 11 (bus) and getMarkerImage(13) returns the economy slot;
     * unlike get3DImage, a null slot inside the range is returned as null.
     */
    public static Bitmap getMarkerImage(int ic) {
        if (ic - 1 >= 0 && ic - 1 < IMAGE_CACHE_SIZE) {
            return IMAGE_CACHE[ic - 1];
        } else {
            return IMAGE_CACHE[ECONOMY - 1];
        }
    }
}
