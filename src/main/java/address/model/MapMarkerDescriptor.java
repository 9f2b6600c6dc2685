/*
 * Describes one map marker as a mutable set of display and animation data: position, rotation,
 * layout and icon views, flags, and a queue of key points with a current point and start and end
 * times. Each constructor fixes markerType to a code and fills iconViews with one ImageView built
 * from the given Context; the no-argument one leaves everything to setters. markerType also
 * defines identity: equals and hashCode compare it alone, except for type -103, where markers
 * compare by coordinates rounded to five decimals. resolveCrewIcon maps crewTypeId to an icon
 * through the CrewTypeManager singleton.
 */
package address.model;

import android.content.Context;
import android.location.Location;
import android.widget.ImageView;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;
import com.zenrenix.taxophone.provider.crews_provider.models.KeyPoint;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.Address;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import addressmap.MarkerIconFactory;
import app.util3.NumberUtils;
import crewtypes.CrewTypeManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Queue;

/**
 * Because equals and hashCode read markerType, and for type -103 also position, changing either
 * after the instance goes into a hash-based set or map leaves it in the wrong bucket.
 */
public class MapMarkerDescriptor {

    /**
     * Gson reads and writes this field under the JSON key "state"; isFree compares it
     * case-sensitively with "free".
     */
    @SerializedName("state")
    private String state;

    private LatLng position;

    private float rotation;

    private int layoutId;

    private Date startTime;

    private Date endTime;

    /**
     * Raw queue whose elements isAtKeyPoint casts to KeyPoint; null is allowed and counts as an
     * empty route.
     */
    private Queue keyPointQueue;

    private KeyPoint currentKeyPoint;

    private int crewTypeId;

    private boolean highlighted;

    private boolean draggable;

    private int zIndex;

    /**
     * Stays null after the no-argument constructor and after the Location or MapGeoPosition
     * constructor returns early on null input.
     */
    protected Integer markerType;

    private boolean clickable;

    private List iconViews;

    private boolean selected;

    private boolean centered;

    private long timestamp = -1L;

    private boolean animationCanceled;

    public MapMarkerDescriptor() {
    }

    public void setIconViews(List iconViews) {
        this.iconViews = iconViews;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public void setLayoutId(int layoutId) {
        this.layoutId = layoutId;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getState() {
        return state;
    }

    /**
     * Set while a move animation of the marker is cancelled, so that its end resumes from the
     * remaining time.
     */
    public boolean isAnimationCanceled() {
        return animationCanceled;
    }

    public void setAnimationCanceled(boolean animationCanceled) {
        this.animationCanceled = animationCanceled;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public int getCrewTypeId() {
        return crewTypeId;
    }

    /**
     * On a null field this returns a new empty LinkedList that is not stored, so elements added to
     * it are lost; setKeyPointQueue is the way to attach a queue.
     */
    public Queue getKeyPointQueue() {
        return keyPointQueue == null ? new LinkedList() : keyPointQueue;
    }

    public KeyPoint getCurrentKeyPoint() {
        return currentKeyPoint;
    }

    public int getZIndex() {
        return zIndex;
    }

    public Integer getMarkerType() {
        return markerType;
    }

    public List getIconViews() {
        return iconViews;
    }

    /**
     * возвращает pin ресурс для машины в зависимости от его ID
     *
     * @param defIconId дефолтная иконка
     * @return id иконки
     */
    public int resolveCrewIcon(int defIconId) {
        // Starts from the default and replaces it only on a match, so defIconId comes back when
        // the manager has no list, the list is null or empty, or no crew type has this crewTypeId.
        int result = defIconId;
        ListCrewTypes crewTypes = CrewTypeManager.getInstance().getListCrewTypes();
        if (crewTypes == null) {
            return result;
        }

        List<CrewType> allCrewTypes = crewTypes.getCrewTypes();
        if (allCrewTypes == null || allCrewTypes.isEmpty()) {
            return result;
        }

        // Linear scan that skips null entries and stops at the first match, so with duplicate ids
        // the earlier entry wins: crewTypeId 2 against ids 1, 2, 2 returns the icon of the second
        // entry.
        for (CrewType crewType : allCrewTypes) {
            if (crewType != null) {
                if (crewType.getCrewTypeId().intValue() == getCrewTypeId()) {
                    result = crewType.getCrewMapIconId();
                    break;
                }
            }
        }

        return result;
    }

    public Date getEndTime() {
        return endTime;
    }

    @Override
    public int hashCode() {
        // This must agree with equals. For type -103 the hash covers only the rounded coordinates,
        // so two pins 0.000001 degrees apart fall into the same bucket. This throws if position is
        // null for type -103.
        if (markerType == null || markerType.intValue() != -103) {
            // For every type but -103 the hash comes from markerType alone, so all descriptors of
            // one type share a hash wherever they are; a null markerType also yields one fixed
            // hash.
            return Objects.hash(markerType);
        } else {
            return Objects.hash(
                    new LatLng(
                            NumberUtils.roundTo(position.latitude, 5),
                            NumberUtils.roundTo(position.longitude, 5)
                    )
            );
        }
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Date getStartTime() {
        return startTime;
    }

    public int getLayoutId() {
        return layoutId;
    }

    public float getRotation() {
        return rotation;
    }

    public LatLng getPosition() {
        return position;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isCentered() {
        return centered;
    }

    /**
     * Checks the state of the crew
     *
     * @return true if the crew is free or its state is unknown
     */
    public boolean isFree() {
        return state == null || state.equals("free");
    }

    public boolean isPointMarker() {
        // Base markers report true; RouteMarkerDescriptor overrides this with false.
        return true;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    /**
     * Показывает, находится ли маркер в конечной точке своего маршрута
     *
     * @return true, если маркер в конечной точке
     */
    public boolean isAtKeyPoint() {
        boolean result = false;
        // A null or empty queue counts as arrived, even when position is null.
        if (keyPointQueue == null || keyPointQueue.isEmpty()) {
            // пустая очередь точек - маркер в конечной точке маршрута
            result = true;
        } else {
            // если одна, то сравниваем с текущими координатами
            if (keyPointQueue.size() == 1 && markerType <= 0) {
                // Reached only with exactly one queued point and a markerType of zero or below,
                // which is unboxed and so must be set; a positive type such as 3 or 4, or two or
                // more queued points, leaves the result false.
                KeyPoint kp = (KeyPoint) keyPointQueue.peek();
                if (kp != null) {
                    LatLng positionFromQueue = kp.getLatLng();
                    if (positionFromQueue != null && position != null) {
                        // Exact LatLng comparison with no rounding, unlike equals for type -103,
                        // so a point differing in the last digit does not count as reached.
                        result = positionFromQueue.equals(position);
                    }
                }
            }
        }
        return result;
    }

    @Override
    public String toString() {
        // Fields are joined without separators, e.g.
        // MapMarkerDescriptor{class=RouteMarkerDescriptorid=-104currentKeyPoint=null}.
        return "MapMarkerDescriptor{"
                + "class=" + this.getClass().getSimpleName()
                + "id=" + markerType
                + "currentKeyPoint=" + (currentKeyPoint != null ?
                currentKeyPoint.getLatLng() :
                null)
                + '}';
    }

    public boolean hasValidPosition() {
        // Both coordinates must be strictly positive, so latitude 0, any negative latitude or
        // longitude, or a null position all count as invalid.
        return position != null && position.latitude > 0 && position.longitude > 0;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setCrewTypeId(int crewTypeId) {
        this.crewTypeId = crewTypeId;
    }

    public void setKeyPointQueue(Queue keyPointQueue) {
        this.keyPointQueue = keyPointQueue;
    }

    public void setCurrentKeyPoint(KeyPoint currentKeyPoint) {
        this.currentKeyPoint = currentKeyPoint;
    }

    public void setMarkerType(int markerType) {
        this.markerType = markerType;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (o == this) {
            return true;
        }
        if (o instanceof MapMarkerDescriptor) {
            MapMarkerDescriptor other = (MapMarkerDescriptor) o;
            // A null markerType takes this branch, where the null checks below make it unequal.
            if (markerType == null || markerType.intValue() != -103) {
                // Positions, icons and flags are ignored: two descriptors are equal exactly when
                // both types are non-null and equal, e.g. two type -101 pins at different places.
                return getMarkerType() != null
                        && other.getMarkerType() != null
                        && getMarkerType().equals(other.getMarkerType());
            } else {
                // маркеры этого типа сравниваются по координатам, округлённым до 5 знаков
                if (position != null && other.position != null) {
                    // Only this object's markerType picks this branch; the other object's type is
                    // not compared, only its position.
                    LatLng p1 = new LatLng(
                            NumberUtils.roundTo(position.latitude, 5),
                            NumberUtils.roundTo(position.longitude, 5)
                    );
                    LatLng p2 = new LatLng(
                            NumberUtils.roundTo(other.position.latitude, 5),
                            NumberUtils.roundTo(other.position.longitude, 5)
                    );
                    return p1.equals(p2);
                }
            }
        }

        // Reached for objects of other classes and for type -103 when either position is null, so
        // such a marker equals only itself through the identity check.
        return false;
    }

    public MapMarkerDescriptor(Context context, Location providedLocation) {
        // A null location returns before any field is set, leaving markerType, position and
        // iconViews null.
        if (providedLocation == null) {
            return;
        }

        layoutId = R.layout.layout_address_marker_view;
        position = new LatLng(providedLocation.getLatitude(), providedLocation.getLongitude());
        // A fixed type, so any two descriptors built from a location are equal and share a hash
        // whatever their coordinates.
        markerType = -102;

        ImageView imageView = new ImageView(context);
        imageView.setImageDrawable(BitmapUtils.createAccentTintedDrawable(context, R.drawable.ic_current_location));
        iconViews = new ArrayList<>();
        iconViews.add(imageView);
    }

    public MapMarkerDescriptor(Context context, MapGeoPosition mapGeoPosition) {
        if (mapGeoPosition == null) {
            return;
        }

        layoutId = R.layout.layout_address_marker_view;
        position = new LatLng(mapGeoPosition.getLatitude(), mapGeoPosition.getLongitude());
        // A fixed type, so all descriptors built from a MapGeoPosition compare equal; the icon is
        // set straight from the drawable resource.
        markerType = -110;

        ImageView imageView = new ImageView(context);
        imageView.setImageResource(R.drawable.ic_map_combined_point);
        iconViews = new ArrayList<>();
        iconViews.add(imageView);
    }

    /**
     * address is not checked for null, and its coordinates are read after the icon is built;
     * centered and zIndex are stored, while selected only reaches the icon factory and leaves the
     * selected field false.
     */
    public MapMarkerDescriptor(
            Address address,
            int addressPointType,
            boolean selected,
            boolean centered,
            int zIndex, Context context) {

        this.centered = centered;
        this.zIndex = zIndex;

        // тип маркера определяется типом точки адреса
        switch (addressPointType) {
            // Point types map to codes: 1 gives -101, 2 gives -103 and so compares by rounded
            // coordinates, 3 and 4 keep their value, and anything else, such as 0 or 5, gives
            // -100.
            case 1:
                this.markerType = -101;
                break;
            case 2:
                this.markerType = -103;
                break;
            case 3:
                this.markerType = 3;
                break;
            case 4:
                this.markerType = 4;
                break;
            default:
                this.markerType = -100;
                break;
        }
        this.layoutId = R.layout.layout_pin_marker_view;
        ImageView imageView;
        if (centered) {
            // A centered marker gets the duration icon, which ignores addressPointType and
            // selected.
            imageView = MarkerIconFactory.createDurationIconView(context);
        } else {
            imageView = MarkerIconFactory.createPinImageView(addressPointType, selected, context);
        }
        this.iconViews = new ArrayList<>();
        this.iconViews.add(imageView);
        this.position = new LatLng(address.getLatitude(), address.getLongitude());

    }

    /**
     * Constructor to instantiate MapMarkerDescriptor for Address
     *
     * @param address - address object to be represented with marker
     */
    public MapMarkerDescriptor(Address address, boolean selected, Context context) {
        // Selected pins get -100 and others -101, the same codes the other address constructor
        // gives the default case and point type 1; centered, zIndex and the selected field keep
        // their defaults.
        this.markerType = selected ? -100 : -101;
        this.layoutId = R.layout.layout_pin_marker_view;
        ImageView imageView = MarkerIconFactory.createPinBitmapImageView(selected, context);
        this.iconViews = new ArrayList<>();
        this.iconViews.add(imageView);
        this.position = new LatLng(address.getLatitude(), address.getLongitude());
    }
}
