/*
 * Holds one taxi crew's car, driver, position and track, whether Gson reads it from a reply or one
 * of the constructors copies it from a track, order-state, vehicle or plain crew reply. Each
 * constructor that sets a position measures the distance to the active order's departure address
 * through calculateDistance, and getDistance measures again later whenever the stored value is not
 * positive. The track constructor keeps only the reply's recent key points, within the duration
 * given by SettingsStore, as an oldest-first queue. Static helpers choose a placeholder icon for a
 * crew type and cache the rotated bitmaps in a shared array indexed by map icon id.
 */
package com.zenrenix.taxophone.provider.crews_provider.models;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.FakeCrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.CrewInfoForState;
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder;
import com.zenrenix.taxophone.provider.special_transport_provider.models.VehicleItem;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.ICoordinated;
import com.zenrenix.taxophone.utils.ITitled;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import app.order.OrderController;

import app.util3.NumberFormatUtils;
import app.util3.StringUtils;

import crewtypes.CrewTypeManager;

import app.crews.SettingsStore;

import settings2.JaldaToRepository;

@Keep public class CrewInfo implements ICoordinated, ITitled, Serializable {

    /**
     * Lazily filled cache of rotated placeholder icons shared by all instances. Slot i holds the
     * icon for crew map icon id i + 1, so ids must lie in 1..11.
     */
    private static final Drawable[] CREWS_PHOTO_PLACEHOLDERS = new Drawable[11];
    /**
     * Degrees each crew icon is turned before it is cached as a placeholder.
     */
    private static final float ICON_ROTATION_ANGLE = 90.0f;

    /**
     * Chooses the crew type whose icon stands for crews right now. With an active order it uses
     * the order's crew group, or the JaldaTo order's group when destinations are in use. Without
     * an active order it uses the current crew type, or again the JaldaTo group. A null type from
     * any of these lookups ends in the default icon.
     */
    public static Drawable getImagePlaceholder() {
        final CreatedOrder order = OrderController.getInstance().getActiveOrder();

        CrewType crewType;

        if (order != null) {
            if (!JaldaToRepository.getInstance().isUseDestinations()) {
                final int crewGroupId = order.getCrewGroupId();
                crewType = CrewTypeManager.getInstance().getCrewTypeById(crewGroupId);
            } else {
                crewType = getJaldaToIcon();
            }
        } else {
            if (!JaldaToRepository.getInstance().isUseDestinations()) {
                crewType = CrewTypeManager.getInstance().getCurrentCrewType();
            } else {
                crewType = getJaldaToIcon();
            }
        }

        return getImagePlaceholder(crewType);
    }

    @Nullable
    private static CrewType getJaldaToIcon() {
        final JaldaToOrder stOrder = JaldaToRepository.getInstance().getCurrentOrder();

        if (stOrder != null) {
            int crewGroupIdSt = stOrder.getCrewInfo().crewGroupId;
            final List<CrewType> crewTypes = CrewTypeManager.getInstance().getCrewTypeList(false);

            if (crewTypes != null) {
                for (final CrewType type : crewTypes) {
                    if (type != null && type.getCrewTypeId() == crewGroupIdSt) {
                        return type;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Values that getState() is compared with; a missing state reads as STATE_FREE.
     */
    public static final String STATE_FREE = "free";
    public static final String STATE_ON_BREAK = "on_break";
    public static final String STATE_ON_ORDER = "on_order";

    /**
     * Values of favoriteKind. The favorites value is spelled favourite on the wire, as the JSON
     * key is.
     */
    public static final String FAVORITE_KIND_USUAL = "usual";
    public static final String FAVORITE_KIND_FAVORITE = "favourite";
    public static final String FAVORITE_KIND_BLACK = "black";

    @Expose @SerializedName(value = "driver_id") private int driverId;

    @Expose @SerializedName(value = "crew_id") private int crewId;

    @SerializedName(value = "crew_group_id") private int crewGroupId;

    @SerializedName(value = "route_id") private Integer routeId;

    @Expose @SerializedName(value = "lat") private double lat;

    @Expose @SerializedName(value = "lon") private double lon;

    @Expose @SerializedName(value = "rating") private double rating;

    @SerializedName(value = "driver_cost") private Double driverCost;

    @Expose @SerializedName(value = "distance") private double distance;

    @Expose @SerializedName(value = "car_mark") private String carMark;

    @Expose @SerializedName(value = "car_model") private String carModel;

    @Expose @SerializedName(value = "car_number") private String carNumber;

    @Expose @SerializedName(value = "car_color") private String carColor;

    @SerializedName(value = "state") private String state;

    @Expose @SerializedName(value = "driver_phone") private String driverPhone;

    @Expose @SerializedName(value = "platform_crew_id") private String platformCrewId;

    @Expose @SerializedName(value = "driver_name") private String driverName;

    @SerializedName(value = "route_number") private String routeNumber;

    /**
     * Starts as usual so that a reply without favourite_kind keeps that value. Gson fills an
     * instance created through the public no-argument constructor, so this initializer runs.
     */
    @Expose @SerializedName(value = "favourite_kind") private String favoriteKind = FAVORITE_KIND_USUAL;

    @SerializedName(value = "timeout") private String timeout;

    @SerializedName(value = "offer_time") private String offerTime;

    @SerializedName(value = "car_id") private long carId;

    /**
     * Whole minute count with no getter of its own. It is only read through the hour and minute
     * split below.
     */
    @Expose @SerializedName(value = "source_time_min") private int sourceTimeMin;

    @SerializedName(value = "passenger_places") private int passengersPlaces;

    @SerializedName(value = "direction") private int direction;

    private String driverInfo;

    private String partnerInfo;

    private String carPhoto;

    private String driverPhoto;

    /**
     * Recent track points with the oldest at the head. The field is transient, so Java
     * serialization and Gson's default settings skip it, and a restored instance reports an empty
     * queue through getCrewKeyPoints.
     */
    private transient Queue<KeyPoint> crewKeyPoints;

    /**
     * Looks up the crew type with this group id in the loaded list and returns its placeholder. An
     * id of 0 or below, a missing list or no match falls back to the no-argument overload. For
     * example, 0 gives the icon for the active order's type or the current type.
     */
    public static Drawable getImagePlaceholder(int actualCrewGroupId) {
        if (actualCrewGroupId > 0) {

            ListCrewTypes listCrewTypes = CrewTypeManager.getInstance().getListCrewTypes();
            if (listCrewTypes != null) {
                List<CrewType> crewTypes = listCrewTypes.getCrewTypes();
                if (crewTypes != null && !crewTypes.isEmpty()) {

                    for (CrewType crewType : crewTypes) {
                        if (crewType != null && crewType.getCrewTypeId().equals(actualCrewGroupId)) {
                            return getImagePlaceholder(crewType);
                        }
                    }
                }
            }
        }

        return getImagePlaceholder();
    }

    /**
     * Returns the cached icon for the type's map icon id when that slot is filled. Otherwise it
     * rotates the type's icon and stores the result in that slot. A null type rebuilds icon 1 into
     * slot 0 on every call; a FakeCrewType does so only when its own slot is empty. The casts rely
     * on CrewType.getCrewIcon returning a BitmapDrawable.
     */
    public static Drawable getImagePlaceholder(CrewType crewType) {
        if (crewType != null
                && CREWS_PHOTO_PLACEHOLDERS[crewType.getCrewMapIconId() - 1] != null) {

            return CREWS_PHOTO_PLACEHOLDERS[crewType.getCrewMapIconId() - 1];
        } else {
            Resources resources = TaxophoneApplication.instance().getResources();

            Drawable crewIcon;

            if (crewType == null || crewType instanceof FakeCrewType) {
                crewIcon = CrewType.getCrewIcon(1);
                Bitmap backgrounded = BitmapUtils.rotateBitmap(((BitmapDrawable) crewIcon).getBitmap(), ICON_ROTATION_ANGLE);
                CREWS_PHOTO_PLACEHOLDERS[0] = new BitmapDrawable(resources, backgrounded);

                return CREWS_PHOTO_PLACEHOLDERS[0];
            }

            crewIcon = CrewType.getCrewIcon(crewType.getCrewMapIconId());
            Bitmap backgrounded = BitmapUtils.rotateBitmap(((BitmapDrawable) crewIcon).getBitmap(), ICON_ROTATION_ANGLE);
            CREWS_PHOTO_PLACEHOLDERS[crewType.getCrewMapIconId() - 1] = new BitmapDrawable(resources, backgrounded);

            return CREWS_PHOTO_PLACEHOLDERS[crewType.getCrewMapIconId() - 1];
        }
    }

    public static Drawable getDriverPhotoPlaceholder(Context context) {
        return BitmapUtils.tintDrawableWithColor(
                context,
                R.drawable.ic_driver,
                R.color.accent
        );
    }

    /**
     * Never returns null; a missing id becomes an empty string.
     */
    public String getPlatformCrewId() {
        return platformCrewId == null ? "" : platformCrewId;
    }

    @Override
    public boolean withCoordinates() {
        // True unless both coordinates are exactly 0, so a crew at latitude 0 and longitude 30
        // counts as placed. calculateDistance, by contrast, treats any single zero coordinate as
        // unknown.
        return getLatitude() != 0 || getLongitude() != 0;
    }

    public CrewInfo() {
    }

    /**
     * Despite its name, this changes no field. It maps the server's kind to one of the three
     * constants; a null input, a null kind or an unknown value such as gold all give usual.
     */
    private String setFavoriteKind(CrewInfoForState crewInfo) {
        if (crewInfo == null || crewInfo.getFavouriteKind() == null) {
            return FAVORITE_KIND_USUAL;
        }

        switch (crewInfo.getFavouriteKind()) {
            case FAVORITE_KIND_FAVORITE:
                return FAVORITE_KIND_FAVORITE;
            case FAVORITE_KIND_BLACK:
                return FAVORITE_KIND_BLACK;
            case FAVORITE_KIND_USUAL:
            default:
                return FAVORITE_KIND_USUAL;
        }
    }

    /**
     * Builds a light crew with id, state, position and driver. Distance is measured only after lat
     * and lon are set, and it is 0 if no order is active at that moment.
     */
    public CrewInfo(CrewInfoResponse crewInfo) {
        if (crewInfo != null) {
            crewId = crewInfo.getCrewId();
            state = crewInfo.getState();
            lat = crewInfo.getLat();
            lon = crewInfo.getLon();
            driverId = crewInfo.getDriverId();
            distance = calculateDistance();
        }
    }

    /**
     * Takes the position from the last key point, the newest in the reply's order, before
     * initCrewKeyPoints reverses that same list in place. Reading it afterwards would place the
     * crew at its oldest point. Missing or empty points leave lat, lon and distance at 0.
     */
    public CrewInfo(CrewTracksResponse crewTracksResponse) {
        if (crewTracksResponse != null) {
            crewId = crewTracksResponse.getCrewId();
            state = crewTracksResponse.getState();

            final List<KeyPoint> keyPoints = crewTracksResponse.getCrewKeyPoints();

            if (keyPoints != null && !keyPoints.isEmpty()) {
                final KeyPoint lastKeyPoint = keyPoints.get(keyPoints.size() - 1);

                if (lastKeyPoint != null) {
                    lat = lastKeyPoint.getLatitude();
                    lon = lastKeyPoint.getLongitude();
                    distance = calculateDistance();
                }
            }

            driverId = crewTracksResponse.getDriverId();
            routeNumber = crewTracksResponse.getRouteNumber();
            routeId = crewTracksResponse.getRouteId();
            initCrewGroupId(crewTracksResponse);
            initCrewKeyPoints(crewTracksResponse, (int) SettingsStore.getInstance().getCrewTrackDuration());
        }
    }

    /**
     * A crew group id of 0 in the reply, or a null reply, is replaced by CrewTypeManager's default
     * group.
     */
    private void initCrewGroupId(CrewTracksResponse crewTracksResponse) {
        int crewGroupId;

        if (crewTracksResponse == null || crewTracksResponse.getCrewGroupId() == 0) {
            crewGroupId = CrewTypeManager.getInstance().getDefaultCrewGroupId();
        } else {
            crewGroupId = crewTracksResponse.getCrewGroupId();
        }

        setCrewGroupId(crewGroupId);
    }

    /**
     * Walks the reply's points newest first, summing the gaps between neighbours, and keeps each
     * point until the sum passes maxTimeInSeconds. The point whose gap crosses the limit is kept
     * too, as is the oldest point when the list runs out first. Example with times of 100, 90, 70
     * and 40 s and a limit of 25000: a sum of 10000 keeps the 100 s point, then 30000 keeps the 90
     * s point and stops, giving the queue 90 s, 100 s. A null list leaves crewKeyPoints unset.
     */
    private void initCrewKeyPoints(CrewTracksResponse crewTracksResponse, int maxTimeInSeconds) {
        List<KeyPoint> crewKeyPoints = crewTracksResponse.getCrewKeyPoints();

        List<KeyPoint> keyPointsFromLatest = new ArrayList<>();

        if (crewKeyPoints != null) {
            // Reverses the response's own list, so from here on the CrewTracksResponse holds its
            // points newest first.
            Collections.reverse(crewKeyPoints);

            long timeDifference = 0;

            // Collects the newest points until the summed time gaps exceed the limit.
            for (int currentKeyPointIndex = 0, keyPointsSize = crewKeyPoints.size(); currentKeyPointIndex < keyPointsSize; currentKeyPointIndex++) {
                KeyPoint currentKeyPoint;
                try {
                    currentKeyPoint = crewKeyPoints.get(currentKeyPointIndex);
                    // On the last point, get(index + 1) throws. The catch adds that point and ends
                    // the walk, which is how the oldest point gets kept.
                    KeyPoint nextKeyPoint = crewKeyPoints.get(currentKeyPointIndex + 1);
                    // The gap is counted in milliseconds from Date.getTime, as is maxTimeInSeconds:
                    // getCrewTrackDuration() gives milliseconds despite the parameter's name.
                    timeDifference += (currentKeyPoint.getTimeInDateFormat().getTime() - nextKeyPoint.getTimeInDateFormat().getTime());
                } catch (IndexOutOfBoundsException indexException) {
                    keyPointsFromLatest.add(crewKeyPoints.get(currentKeyPointIndex));
                    break;
                }

                // The test is strictly greater, so a sum equal to the limit keeps the walk going.
                if (timeDifference > maxTimeInSeconds) {
                    keyPointsFromLatest.add(currentKeyPoint);
                    break;
                }

                keyPointsFromLatest.add(currentKeyPoint);
            }

            Queue<KeyPoint> pointsQueueFromLatest;

            if (!keyPointsFromLatest.isEmpty()) {
                // Reversing again restores oldest-first order, so the queue's head is the oldest
                // kept point.
                Collections.reverse(keyPointsFromLatest);
                pointsQueueFromLatest = new LinkedList<>(keyPointsFromLatest);
            } else {
                // An empty reply list still yields an empty queue rather than null.
                pointsQueueFromLatest = new LinkedList<>();
            }

            setCrewKeyPoints(pointsQueueFromLatest);
        }
    }

    public void setFavoriteKind(String favoriteKind) {
        this.favoriteKind = favoriteKind;
    }

    /**
     * Copies a crew from an order-state reply. The long crew id is narrowed to int, the favourite
     * kind is normalized to the three constants, and distance is measured after lat and lon are
     * set.
     */
    public CrewInfo(CrewInfoForState crewInfo) {
        if (crewInfo != null) {
            crewId = (int) crewInfo.getCrewId();
            lat = crewInfo.getLat();
            lon = crewInfo.getLon();
            rating = crewInfo.getRating();
            favoriteKind = setFavoriteKind(crewInfo);
            distance = calculateDistance();
            carColor = crewInfo.getCarColor();
            carMark = crewInfo.getCarMark();
            carModel = crewInfo.getCarModel();
            carNumber = crewInfo.getCarNumber();
            driverName = crewInfo.getDriverName();
            driverPhone = crewInfo.getDriverPhone();
            platformCrewId = crewInfo.getPlatformCrewId();
            driverId = crewInfo.getDriverId();
            driverInfo = crewInfo.getDriverInfo();
            partnerInfo = crewInfo.getPartnerInfo();
        }
    }

    /**
     * Copies car and driver data only. With no position, lat and lon stay 0, so withCoordinates is
     * false and the stored distance stays 0. The long crew and driver ids are narrowed to int.
     */
    public CrewInfo(VehicleItem vehicleItem) {
        if (vehicleItem != null) {
            carMark = vehicleItem.getCarMark();
            carColor = vehicleItem.getCarColor();
            carId = vehicleItem.getCarId();
            carModel = vehicleItem.getCarModel();
            carNumber = vehicleItem.getCarNumber();
            crewGroupId = vehicleItem.getCrewGroupId();
            crewId = (int) vehicleItem.getCrewId();
            driverName = vehicleItem.getDriveName();
            driverId = (int) vehicleItem.getDriverId();
        }
    }

    public void setCrewId(int crewId) {
        this.crewId = crewId;
    }

    /**
     * Distance from the crew to the active order's departure address, taken from
     * NumberFormatUtils.distanceMeters. It is 0 when no order is active, the address is missing or
     * any of the four coordinates is exactly 0.
     */
    private double calculateDistance() {
        CreatedOrder activeOrder = OrderController.getInstance().getActiveOrder();
        if (activeOrder == null) return 0d;

        AddressAfterCreating address = activeOrder.getDepartureAddress();

        if (address == null || lat == 0 || lon == 0 || address.getLongitude() == 0 || address.getLatitude() == 0) {
            return 0d;
        }

        return NumberFormatUtils.distanceMeters(
                lat, lon,
                address.getLatitude(), address.getLongitude());
    }

    public void setCarPhoto(String carPhoto) {
        this.carPhoto = carPhoto;
    }

    public void setDriverPhoto(String driverPhoto) {
        this.driverPhoto = driverPhoto;
    }

    public String getCarPhoto() {
        return carPhoto;
    }

    public String getDriverPhoto() {
        return driverPhoto;
    }

    public int getCrewGroupId() {
        return crewGroupId;
    }


    public Integer getRouteId() {
        return routeId;
    }

    public int getId() {
        return crewId;
    }

    @Override
    public double getLatitude() {
        return lat;
    }

    @Override
    public double getLongitude() {
        return lon;
    }

    public int getDriverId() {
        return driverId;
    }

    public String getTimeout() {
        return timeout;
    }

    public String getDriverName() {
        return driverName;
    }

    /**
     * Falls back to the localized no-driver-name string when the name is null or empty.
     */
    public String getDriverNameIfExists() {
        if (driverName == null || driverName.isEmpty()) {
            return TaxophoneApplication.instance().getResources().getString(R.string.chat_no_driver_name_msg);
        }
        return driverName;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    public String getOfferTime() {
        return offerTime;
    }

    public String getCarNumber() {
        return carNumber;
    }

    /**
     * Turns an empty phone into null, so callers test for a single missing value.
     */
    public String getDriverPhone() {
        if (driverPhone == null || driverPhone.isEmpty()) {
            return null;
        }
        return driverPhone;
    }

    public double getRating() {
        return rating;
    }

    public long getCarId() {
        return carId;
    }

    public void setCarColor(String carColor) {
        this.carColor = carColor;
    }

    /**
     * Capitalized color, or an empty string in place of a null or empty one.
     */
    public String getCarColor() {
        if (!TextUtils.isEmpty(carColor)) {
            return NumberFormatUtils.capitalize(carColor);
        }

        return "";
    }

    /**
     * Whole hours by integer division; together with getSourceMinutes, 135 gives 2 and 15.
     * Negative values truncate toward zero, so -75 gives -1 and -15.
     */
    public int getSourceTimeHours() {
        return sourceTimeMin / 60;
    }

    /**
     * Trimmed route number; null stays null.
     */
    public String getRouteNumber() {
        if (routeNumber != null) {
            return routeNumber.trim();
        }

        return null;
    }

    public int getSourceMinutes() {
        return sourceTimeMin % 60;
    }

    public String getCarModel() {
        return carModel;
    }

    public void setCarModel(String carModel) {
        this.carModel = carModel;
    }

    public void setCarNumber(String carNumber) {
        this.carNumber = carNumber;
    }

    public String getCarMark() {
        return carMark;
    }

    public void setCarMark(String carMark) {
        this.carMark = carMark;
    }

    public void setCrewGroupId(int crewGroupId) {
        this.crewGroupId = crewGroupId;
    }

    public int getPassengersPlaces() {
        return passengersPlaces;
    }

    public void setPassengersPlaces(int passengersPlaces) {
        this.passengersPlaces = passengersPlaces;
    }

    public Double getDriverCost() {
        return driverCost;
    }

    public String getDriverInfo() {
        return driverInfo;
    }

    public String getPartnerInfo() {
        return partnerInfo;
    }

    public String getFavoriteKind() {
        return favoriteKind;
    }

    /**
     * Equality and hashCode both use only crewId.
     */
    @Override
    public boolean equals(Object obj) {
        // Two instances with the same crew id are equal even when their positions or states
        // differ, so a HashSet or map holds one entry per crew.
        return obj instanceof CrewInfo
                && ((CrewInfo) obj).getId() == crewId;
    }

    @Override
    public int hashCode() {
        return Integer.valueOf(crewId).hashCode();
    }

    /**
     * Joins color, mark and model with single spaces, passing each part through
     * StringUtils.orEmpty, then capitalizes the whole string. Both spaces are appended even when a
     * part is empty.
     */
    @Override
    public String getTitle() {
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder
                .append(StringUtils.orEmpty(carColor))
                .append(" ")
                .append(StringUtils.orEmpty(carMark))
                .append(" ")
                .append(StringUtils.orEmpty(carModel));


        return NumberFormatUtils.capitalize(stringBuilder.toString());
    }

    /**
     * Same as getTitle, without the color part.
     */
    public String getTitleWithoutColor() {
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder
                .append(StringUtils.orEmpty(carMark))
                .append(" ")
                .append(StringUtils.orEmpty(carModel));


        return NumberFormatUtils.capitalize(stringBuilder.toString());
    }

    /**
     * Only the mark and model part is capitalized; the car number follows a comma and a space
     * unchanged.
     */
    public String getMarkModelNumber() {
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder
                .append(StringUtils.orEmpty(carMark))
                .append(" ")
                .append(StringUtils.orEmpty(carModel));

        return NumberFormatUtils.capitalize(stringBuilder.toString())
                + ", "
                + StringUtils.orEmpty(carNumber);
    }

    public String getFormattedRating() {
        return NumberFormatUtils.formatDecimal(rating);
    }

    /**
     * Only the exact favourite value counts; black and usual both give false.
     */
    public boolean isFavorite() {
        return FAVORITE_KIND_FAVORITE.equals(favoriteKind);
    }

    public void setPlatformCrewId(String platformCrewId) {
        this.platformCrewId = platformCrewId;
    }


    /**
     * Needs the crew-rating setting on and a nonzero rating, so a rating of 0 stands for no
     * rating.
     */
    public boolean shouldShowRating() {
        return SettingsStore.getInstance().isShowCrewRating() && rating != 0;
    }

    /**
     * True when the group, car and driver ids are all 0, as after the no-argument constructor.
     * crewId is not checked, so a crew with only an id still counts as empty.
     */
    public boolean isEmpty() {
        return crewGroupId == 0 && carId == 0 && driverId == 0;
    }

    /**
     * Never returns null. When the field is unset, a new empty queue is returned on each call, and
     * anything added to it is not kept.
     */
    public Queue<KeyPoint> getCrewKeyPoints() {
        return crewKeyPoints == null ? new LinkedList<>() : crewKeyPoints;
    }

    public void setCrewKeyPoints(Queue<KeyPoint> crewKeyPoints) {
        this.crewKeyPoints = crewKeyPoints;
    }

    /**
     * Splits the name on single spaces and keeps at most the first three parts; for example, a b c
     * d gives a, b and c. Two spaces in a row produce an empty part. Returns null for a null or
     * empty name.
     */
    public String[] getMultiLineDriverName() {
        if (!TextUtils.isEmpty(driverName)) {
            String[] names = driverName.split(" ");
            if (names.length > 3) {
                String[] result = new String[3];
                System.arraycopy(names, 0, result, 0, 3);
                return result;
            }

            return names;
        }

        return null;
    }

    @Override
    public String toString() {
        // Prints the raw state, so a null state shows as null here rather than free.
        return " Crew id: " + crewId +
                ", crewGroupId: " + crewGroupId +
                ", mark: " + carMark +
                ", model: " + carModel +
                ", color: " + carColor +
                ", state: " + state +
                ", number: " + carNumber +
                ", routeId: " + routeId;
    }

    public int getDirection() {
        return direction;
    }

    /**
     * A value of 0 or below makes getDistance measure again instead of using it.
     */
    public void setDistance(double distance) {
        this.distance = distance;
    }

    /**
     * A positive stored distance is returned as is. Otherwise the distance is measured on each
     * call from the current active order, and the result is not stored.
     */
    public double getDistance() {
        return distance > 0 ? distance : calculateDistance();
    }

    /**
     * A null state reads as STATE_FREE.
     */
    public String getState() {
        return state == null ? STATE_FREE : state;
    }

    public void setLatitude(double lat) {
        this.lat = lat;
    }

    public void setLongitude(double lon) {
        this.lon = lon;
    }

    public void setRating(double rating) {
        this.rating = rating;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setDriverId(int driverId) {
        this.driverId = driverId;
    }

    public void setRouteNumber(String routeNumber) {
        this.routeNumber = routeNumber;
    }

    public void setId(int crewId) {
        this.crewId = crewId;
    }

    /** Crew states the screens compare getState() with. */
    public static final class State {
        /** A crew held for a pre-order whose time is still ahead. */
        public static final String PRE_ORDER_FUTURE = CreatedOrder.ORDER_STATE_WAITING_HOLD;
    }
}
