/*
 * A process-wide singleton that caches road-event data fetched with the current access token and
 * selected VTM key. Event types are loaded once and then served from the cache. The event list is
 * polled every 10 seconds and stored after filtering to active events. A pending create request is
 * held until a send returns true, then cleared. Token and key are read when each Rx source is
 * built, not when it runs, and no scheduler is set here, so the loader calls run on whatever
 * scheduler the caller subscribes on.
 */
package velvadex;

import com.zenrenix.taxophone.provider.road_events_provider.internal.VelvaDexAvailability;
import com.zenrenix.taxophone.provider.road_events_provider.internal.VelvaDexLoader;
import com.zenrenix.taxophone.provider.road_events_provider.internal.VelvaDexUtils;
import com.zenrenix.taxophone.provider.road_events_provider.models.RoadEvent;
import com.zenrenix.taxophone.provider.road_events_provider.models.RoadEventCreateRequest;
import com.zenrenix.taxophone.provider.road_events_provider.models.RoadEventType;

import app.garlavex.GarlaVexManager;

import auth.AuthProvider;

import io.reactivex.Observable;
import io.reactivex.Single;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class VelvaDexRepository {
    private static VelvaDexRepository instance;

    private List<RoadEventType> eventTypes;
    private RoadEventCreateRequest createRequest;
    /**
     * Raw list of the active events from the last poll; it is null until the first poll completes.
     */
    private List velvaDex;
    /**
     * Read here only through hasCachedState.
     */
    private final VelvaDexAvailability state = new VelvaDexAvailability();

    /**
     * Only callers change this, through setUpdating; nothing in this class sets it.
     */
    private boolean updating;

    private VelvaDexRepository() {}

    public static VelvaDexRepository getInstance() {
        if (instance == null) {
            synchronized (VelvaDexRepository.class) {
                if (instance == null) {
                    instance = new VelvaDexRepository();
                }
            }
        }
        return instance;
    }

    public Single<Boolean> sendRoadEvent() {
        String bearerToken = AuthProvider.getInstance().getAccessToken();
        String vtmKey = GarlaVexManager.getInstance().getSelectedVtmKey();

        // Sends the request held when the callable runs. On true the stored request is cleared; on
        // false it is kept. An IOException reaches the subscriber as an error.
        return Single.fromCallable(() -> sendCreateRequest(bearerToken, vtmKey))
                .map(this::clearCreateRequest);
    }

    public List getVelvaDex() {
        // Before the first poll this returns a new empty list, so callers never get null; after
        // that it returns the stored list itself.
        return velvaDex == null ? new ArrayList<>() : velvaDex;
    }

    public RoadEventCreateRequest getCreateRequest() {
        return createRequest;
    }

    public void setCreateRequest(RoadEventCreateRequest createRequest) {
        this.createRequest = createRequest;
    }

    public RoadEventType getEventType(long eventId) {
        if (eventTypes != null) {
            for (RoadEventType eventType : eventTypes) {
                // Linear search by id. Returns null when the types are not loaded yet or when no
                // id matches.
                if (eventType.getId() == eventId) return eventType;
            }
        }
        return null;
    }

    public List<RoadEventType> getEventTypes() {
        // May be null until fetchEventTypes has completed once.
        return eventTypes;
    }

    public boolean isUpdating() {
        return this.updating;
    }

    public Single fetchEventTypes() {
        String bearerToken = AuthProvider.getInstance().getAccessToken();
        String vtmKey = GarlaVexManager.getInstance().getSelectedVtmKey();

        // Only the first successful fetch hits the network, and later calls get the cached list. A
        // failed load leaves the cache null, so the next call loads again.
        if (eventTypes == null) {
            return Single.fromCallable(() -> loadEventTypes(bearerToken, vtmKey))
                    .map(this::storeEventTypes);
        }
        return Single.just(eventTypes);
    }

    public boolean hasCachedState() {
        return state.isVelvaDexEnabled();
    }

    public Observable<List<RoadEvent>> pollVelvaDex() {
        String token = AuthProvider.getInstance().getAccessToken();
        String vtmKey = GarlaVexManager.getInstance().getSelectedVtmKey();

        // Reloads the road events right away and then every 10 seconds
        return Observable
                .interval(0L, 10L, TimeUnit.SECONDS)
                .map(timeRequested -> loadVelvaDex(token, vtmKey, (Long) timeRequested))
                .map(events -> storeVelvaDex((List) events));
    }

    private Boolean sendCreateRequest(String token, String vtmKey) throws IOException {
        return VelvaDexLoader.createRoadEvent(this.createRequest, token, vtmKey);
    }

    private Boolean clearCreateRequest(Boolean result) {
        if (result) {
            this.createRequest = null;
        }
        return result;
    }

    private static List<RoadEventType> loadEventTypes(String token, String vtmKey) throws IOException {
        return VelvaDexLoader.loadRoadEventTypes(token, vtmKey);
    }

    private List<RoadEventType> storeEventTypes(List<RoadEventType> eventTypes) {
        this.eventTypes = eventTypes;
        return eventTypes;
    }

    private static List loadVelvaDex(String token, String vtmKey, Long time) throws IOException {
        return VelvaDexLoader.loadVelvaDex(token, vtmKey);
    }

    private List storeVelvaDex(List velvaDex) {
        // Caches only the active events but returns the unfiltered list. So pollVelvaDex
        // subscribers see every loaded event, while getVelvaDex returns only the filtered ones.
        this.velvaDex = VelvaDexUtils.filterActiveEvents(velvaDex);
        return velvaDex;
    }

    public void setUpdating(boolean updating) {
        this.updating = updating;
    }
}
