/*
 * Keeps the app's crew data in one process-wide store with two lists: crews, fed by the track and
 * crew streams, and filteredCrews, the working list that lookups, counts and the favourite, rating
 * and distance queries read. Each observe method, and getCrewsObservable, wraps a CrewsLoader
 * stream; its map step merges into or replaces one of the two lists, then passes on the list it
 * received. The photo loaders take their sizes from resources or the screen when the Rx source is
 * built, and call CrewsLoader only when it is subscribed. Settings getters, and the alias methods
 * near the end, read CrewSettings on every call. lastCrewTime and crewsRequestDuration hold
 * request timing that callers store and read back.
 */
package app.crews;

import android.text.TextUtils;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crews_provider.internal.CrewListUtils;
import com.zenrenix.taxophone.provider.crews_provider.internal.CrewsLoader;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.crews_provider.models.KeyPoint;
import com.zenrenix.taxophone.provider.order_provider.internal.CrewTrackUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Single;
import app.log.AppLogger;
import app.routes.RouteRepository;
import app.rx.schedulers.IoScheduler;
import app.settings.CrewSettings;
import app.util3.DateUtils2;
import app.util3.DisplayUtils;
import crewtypes.CrewTypeManager;
import settings2.JaldaToRepository;

public class SettingsStore {
    /**
     * Objects that kept a reference to the old store after reset() go on reading that store's
     * lists, not the new store's.
     */
    private static SettingsStore instance;
    /**
     * observeCrews, observeCrewTracks and loadCrewList pass this list as the first argument to
     * mergeCrewLists. As a CopyOnWriteArrayList, each write copies the backing array and a
     * for-each loop works on a snapshot, so a loop over it does not throw
     * ConcurrentModificationException if the list changes meanwhile.
     */
    private final CopyOnWriteArrayList<CrewInfo> crews;
    /**
     * Not final: assignCurrent and filterByCrewType put a different list object here, so a
     * reference taken earlier from getCurrentCrews or getFilteredCrews can go stale. The merge
     * helpers keep the field pointing at the same object.
     */
    private List<CrewInfo> filteredCrews;
    /**
     * Compact date-time string returned by refreshLastCrewTime. It is seeded from
     * DateUtils2.getRecentThreshold by the constructor and by resetLastCrewTime, or set as given
     * by storeLastCrewTime.
     */
    private String lastCrewTime;
    /**
     * Stays 0 until storeCrewsRequestDuration is called, so getCappedCrewsRequestDuration returns
     * at most 0 until then.
     */
    private long crewsRequestDuration;
    /**
     * Written only by setFilterActive and setCrewConfirmed and read by isFilterActive; none of the
     * list methods in this class look at it.
     */
    private boolean filterActive;

    private SettingsStore() {
        this.crews = new CopyOnWriteArrayList();
        this.filteredCrews = new ArrayList();
        // Seeding here gives refreshLastCrewTime a value to clamp on its first call.
        this.lastCrewTime = this.formatRecentThreshold();
    }

    /**
     * Each of the five merge helpers below calls this with one of the store's lists first and the
     * incoming list second.
     */
    private void mergeCrews(List<CrewInfo> target, List<CrewInfo> source) {
        CrewListUtils.mergeCrewLists(target, source);
    }

    private String formatRecentThreshold() {
        return DateUtils2.formatCompactDateTime(DateUtils2.getRecentThreshold());
    }

    /**
     * reset() clears the instance, so the next call here builds a new store with empty lists and a
     * fresh last crew time.
     */
    public static SettingsStore getInstance() {
        if (instance == null) {
            synchronized (SettingsStore.class) {
                instance = new SettingsStore();
            }
        }
        return instance;
    }

    private static void loadCrewImage(CrewInfo crew, int width, int height) {
        CrewsLoader.loadCarPhotoById(crew, width, height);
    }

    /**
     * Gives Completable.toSingle its value in loadCrewPhotoWithFallback, so that Single emits the
     * same crew object it was given.
     */
    private static CrewInfo passThrough(CrewInfo crew) {
        return crew;
    }

    private static String loadCrewPhotoUrl(int crewId, int width, int height) {
        return CrewsLoader.fetchCarPhotoUrl(crewId, width, height);
    }

    /**
     * loadCrewInfo, loadCrewAvatar and loadCarPhotoByCarId all forward to
     * CrewsLoader.loadCarPhotoByCarId; only the sizes their callers pass differ.
     */
    private static CrewInfo loadCrewInfo(CrewInfo crew, int width, int height) {
        return CrewsLoader.loadCarPhotoByCarId(crew, width, height);
    }

    /**
     * Map step of observePeriodicCrewTracks. Both paths return the whole incoming list downstream,
     * and only filteredCrews is narrowed. Example: selected type id 3 and crews with group ids 3,
     * 5, 3 leave filteredCrews holding the two type-3 crews, while subscribers still get all
     * three.
     */
    private List<CrewInfo> filterByCrewType(List<CrewInfo> list) {
        // Class filter mode 1 keeps only crews of the selected crew type.
        if (this.getCrewClassFilter() == 1) {
            ArrayList<CrewInfo> filtered = new ArrayList();
            CrewType selectedType = CrewTypeManager.getInstance().getCurrentCrewType();
            // In mode 1 with no current crew type, control falls through and filteredCrews becomes
            // the unfiltered list.
            if (selectedType != null) {
                for (CrewInfo crewToTest : list) {
                    // Null entries are dropped here along with crews of other groups.
                    if (crewToTest == null || crewToTest.getCrewGroupId() != selectedType.getCrewTypeId())
                        continue;
                    filtered.add(crewToTest);
                }
                // A new list is assigned, so code still holding the previous filteredCrews object
                // does not see this result.
                this.filteredCrews = filtered;
                return list;
            }
        }
        // Modes other than 1 store the incoming list object itself, not a copy, so later changes
        // to that object show through filteredCrews.
        this.filteredCrews = list;
        return list;
    }

    /**
     * Map step of getCrewsObservable. Bus crews are taken out via prepareCrews before the merge
     * into filteredCrews. The value passed downstream is the list received, not the prepared one.
     */
    private List<CrewInfo> mergeWithCurrent(List<CrewInfo> list) {
        this.mergeCrews(this.filteredCrews, this.prepareCrews(list));
        return list;
    }

    private static CrewInfo loadCrewAvatar(CrewInfo crew, int width, int height) {
        return CrewsLoader.loadCarPhotoByCarId(crew, width, height);
    }

    private static CrewInfo loadCarPhotoByCarId(CrewInfo crew, int width, int height) {
        return CrewsLoader.loadCarPhotoByCarId(crew, width, height);
    }

    private static String fetchDriverPhotoUrl(int crewId, int width, int height) {
        return CrewsLoader.fetchDriverPhotoUrl(crewId, width, height);
    }

    private static CrewInfo loadCrewThumbnail(CrewInfo crew, int size) {
        return CrewsLoader.loadDriverPhoto(crew, size);
    }

    private static void loadCarPhotoById(CrewInfo crew, int size, int flags) {
        CrewsLoader.loadCarPhotoById(crew, size, flags);
    }

    /**
     * Map step of observeCrews; mergeAllCrews does the same for observeCrewTracks.
     */
    private List<CrewInfo> appendCrews(List<CrewInfo> list) {
        this.mergeCrews(this.crews, list);
        return list;
    }

    /**
     * Same steps as mergeWithCurrent, used as the map step of observeCrewsUpdated.
     */
    private List<CrewInfo> mergeIntoCurrent(List<CrewInfo> list) {
        this.mergeCrews(this.filteredCrews, this.prepareCrews(list));
        return list;
    }

    private List<CrewInfo> prepareCrews(List<CrewInfo> list) {
        return CrewListUtils.excludeBusCrews(list);
    }

    /**
     * Unlike mergeIntoCurrent, no bus exclusion runs before the merge; this is the map step of
     * observeCrewList.
     */
    private List<CrewInfo> replaceCurrent(List<CrewInfo> list) {
        this.mergeCrews(this.filteredCrews, list);
        return list;
    }

    /**
     * Exactly one strategy applies, in this order: an available route wins even inside the buses
     * group, then the buses group, otherwise the sorted available crews.
     */
    private List<CrewInfo> selectCrews(List<CrewInfo> list) {
        if (RouteRepository.getInstance().isAvailable()) {
            return CrewListUtils.filterByRoute(list);
        }
        if (CrewTypeManager.getInstance().isBusesGroup()) {
            return CrewListUtils.filterBusCrewsByType(list);
        }
        return CrewListUtils.getSortedAvailableCrews(list);
    }

    /**
     * Map step of observeAllCrews. It replaces filteredCrews with the emitted list object instead
     * of merging.
     */
    private List<CrewInfo> assignCurrent(List<CrewInfo> list) {
        this.filteredCrews = list;
        return list;
    }

    private List<CrewInfo> mergeAllCrews(List<CrewInfo> list) {
        this.mergeCrews(this.crews, list);
        return list;
    }

    /**
     * Returns the field itself, so a caller's writes to this list change the store.
     */
    public List<CrewInfo> getCrews() {
        return this.crews;
    }

    public Single<List<CrewInfo>> getCrewsObservable() {
        return CrewsLoader.createCrewsSingle()
                .map(list -> this.mergeWithCurrent((List<CrewInfo>) list));
    }

    public Integer indexOfCrew(List<CrewInfo> list, CrewInfo crew) {
        return CrewListUtils.indexOfCrew(list, crew);
    }

    /**
     * The sizes are read on the caller's thread when the Single is built. The CrewsLoader call
     * runs only on subscription, on whatever scheduler the subscriber chooses.
     */
    public Single<CrewInfo> loadCrewPhotoObservable(CrewInfo crew) {
        Callable<CrewInfo> callable;
        // Both branches end in CrewsLoader.loadCarPhotoByCarId; the destinations setting changes
        // only the two sizes. The (int) casts drop the fraction of each pixel value, e.g. 40.5
        // becomes 40.
        if (JaldaToRepository.getInstance().isUseDestinations()) {
            int margin = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.extra_large_margin);
            int height = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.available_crew_item_photo_height);
            callable = () -> SettingsStore.loadCrewAvatar(crew, margin, height);
        } else {
            int size = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.crew_info_image_width);
            int thumbSize = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.driver_photo_size);
            callable = () -> SettingsStore.loadCarPhotoByCarId(crew, size, thumbSize);
        }
        return Single.fromCallable(callable);
    }

    public List<CrewInfo> getCurrentCrews() {
        return this.filteredCrews;
    }

    /**
     * The screen size is captured when the Single is built; a size change before subscription is
     * not picked up.
     */
    public Single<String> loadCrewAvatarObservable(int crewId) {
        int width = DisplayUtils.getScreenWidth();
        int height = DisplayUtils.getScreenHeight();
        return Single.fromCallable(() -> SettingsStore.fetchDriverPhotoUrl(crewId, width, height));
    }

    /**
     * Built from the ids in filteredCrews, not from the lastCrewTime field; refreshLastCrewTime
     * returns that field.
     */
    public String joinCrewIds() {
        return CrewListUtils.joinCrewIds(this.filteredCrews);
    }

    /**
     * Only the driver_photo_size dimension is passed, as the single size for
     * CrewsLoader.loadDriverPhoto.
     */
    public Single<CrewInfo> loadDriverPhotoObservable(CrewInfo crew) {
        int size = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.driver_photo_size);
        return Single.fromCallable(() -> SettingsStore.loadCrewThumbnail(crew, size));
    }

    /**
     * An empty or null time is regenerated first. The result is then clamped and stored, so each
     * later call clamps the stored value again.
     */
    public String refreshLastCrewTime() {
        if (TextUtils.isEmpty(this.lastCrewTime)) {
            this.lastCrewTime = this.formatRecentThreshold();
        }
        this.lastCrewTime = CrewTrackUtils.clampToOneMinuteAgo(this.lastCrewTime);
        return this.lastCrewTime;
    }

    /**
     * The two ints go straight through as loadCarPhotoById's second and third arguments; no
     * resource sizes are read here.
     */
    public Completable loadCrewImageObservable(CrewInfo crew, int flags, int anchorGravity) {
        return Completable.fromAction(() -> SettingsStore.loadCarPhotoById(crew, flags, anchorGravity));
    }

    /**
     * getCrewTrackDuration and getCrewTracksUpdatePeriod both return this value.
     */
    public long getUpdateInterval() {
        return CrewSettings.getCoordinatesUpdateInterval();
    }

    public Flowable<List<CrewInfo>> observeCrews() {
        return CrewsLoader.createCrewsStream()
                .map(list -> this.appendCrews((List<CrewInfo>) list));
    }

    /**
     * The emitted value is the same crew instance, sent once loadCrewImage returns. If
     * loadCrewImage throws, the Single fails instead.
     */
    public Single<CrewInfo> loadCrewPhotoWithFallback(CrewInfo crew) {
        int margin = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.extra_large_margin);
        int height = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.available_crew_item_photo_height);
        return Completable.fromAction(() -> SettingsStore.loadCrewImage(crew, margin, height))
                .toSingle(() -> SettingsStore.passThrough(crew));
    }

    public Flowable<List<CrewInfo>> observeCrewsUpdated() {
        return CrewsLoader.createOrderCrewsStream()
                .map(list -> this.mergeIntoCurrent((List<CrewInfo>) list));
    }

    public CrewInfo findCrew(int crewId) {
        // Prefer the filtered list; fall back to all crews when it is empty.
        List<CrewInfo> source = this.filteredCrews != null && !this.filteredCrews.isEmpty()
                ? this.filteredCrews : this.crews;
        // Example: crew 7 exists only in crews while filteredCrews holds other crews, so the first
        // lookup gives null and the second finds it there. When filteredCrews is empty, both
        // lookups search crews.
        CrewInfo match = CrewListUtils.findCrewById(source, crewId);
        if (match == null) {
            match = CrewListUtils.findCrewById(this.crews, crewId);
        }
        return match;
    }

    public Flowable<List<CrewInfo>> observeCrewList() {
        return CrewsLoader.createCrewListStream()
                .map(list -> this.replaceCurrent((List<CrewInfo>) list));
    }

    /**
     * Same as loadCrewAvatarObservable, but goes through fetchCarPhotoUrl instead of
     * fetchDriverPhotoUrl.
     */
    public Single<String> loadCrewPhotoSized(int crewId) {
        int width = DisplayUtils.getScreenWidth();
        int height = DisplayUtils.getScreenHeight();
        return Single.fromCallable(() -> SettingsStore.loadCrewPhotoUrl(crewId, width, height));
    }

    public Flowable<List<CrewInfo>> observeAllCrews() {
        return CrewsLoader.createSlowCrewsStream()
                .map(list -> this.assignCurrent((List<CrewInfo>) list));
    }

    public Single<CrewInfo> loadCrewDetail(CrewInfo crew) {
        int width = DisplayUtils.getScreenWidth();
        int height = DisplayUtils.getScreenHeight();
        return Single.fromCallable(() -> SettingsStore.loadCrewInfo(crew, width, height));
    }

    public void updateKeyPointDurations(Queue<KeyPoint> queue) {
        CrewListUtils.updateKeyPointDurations(queue);
    }

    /**
     * The setting is read fresh each time, so a change takes effect on the next filterByCrewType
     * emission.
     */
    public int getCrewClassFilter() {
        return CrewSettings.getCrewClassFilter();
    }

    public void setFilterActive(boolean active) {
        this.filterActive = active;
    }

    public double getCrewDisplayRadiusMeters() {
        // A radius setting of 2.5 gives 2500.0; the product is a double, so fractions are kept.
        return CrewSettings.getCrewDisplayRadius() * 1000.0;
    }

    /**
     * The value is stored as given; a null or empty string is replaced with a fresh threshold only
     * on the next refreshLastCrewTime.
     */
    public void storeLastCrewTime(String time) {
        this.lastCrewTime = time;
    }

    public List<CrewInfo> getFilteredCrews() {
        return this.filteredCrews;
    }

    public void storeCrewsRequestDuration(long duration) {
        this.crewsRequestDuration = duration;
    }

    public int getCrewStateFilter() {
        return CrewSettings.getCrewStateFilter();
    }

    public boolean isDriversRatingShown() {
        return CrewSettings.isDriversRatingShown();
    }

    /**
     * Returns the smaller of crewsRequestDuration and the configured check_connection_timeout.
     * While crewsRequestDuration is still 0, this is 0 for any non-negative resource value.
     */
    public long getCappedCrewsRequestDuration() {
        // The int resource widens to long for Math.min. With a configured 3000, a stored 4500
        // returns 3000 and a stored 1200 returns 1200.
        int configured = TaxophoneApplication.instance().getResources().getInteger(R.integer.check_connection_timeout);
        return Math.min(this.crewsRequestDuration, configured);
    }

    public Single<List<CrewInfo>> observeCrewTracks() {
        return CrewsLoader.createCrewTracksSingle()
                .map(list -> this.mergeAllCrews((List<CrewInfo>) list));
    }

    /**
     * Reads filteredCrews; getFavoriteCrewsOf applies the same helper to any list passed in.
     */
    public List<CrewInfo> getFavoriteCrews() {
        return CrewListUtils.getFavoriteCrews(this.filteredCrews);
    }

    public List<CrewInfo> getFavoriteCrewsOf(List<CrewInfo> list) {
        return CrewListUtils.getFavoriteCrews(list);
    }

    /**
     * Example: crews A, B and C with selectCrews returning A and C gives B a new empty key-point
     * list, while A and C keep theirs. Membership is decided by contains(), so it follows
     * CrewInfo's equals.
     */
    public List<CrewInfo> selectCrewsAndResetKeyPoints() {
        List<CrewInfo> selected = this.selectCrews(this.crews);
        if (this.crews != null) {
            for (CrewInfo crewToReset : this.crews) {
                if (crewToReset == null || selected.contains(crewToReset)) continue;
                crewToReset.setCrewKeyPoints(new LinkedList());
            }
        }
        return selected;
    }

    public Flowable<List<CrewInfo>> observePeriodicCrewTracks() {
        return CrewsLoader.createConfigurableCrewsStream()
                .map(list -> this.filterByCrewType((List<CrewInfo>) list));
    }

    public int getMaxDriverMap() {
        return CrewSettings.getMaxDriverMap();
    }

    /**
     * Reads filteredCrews; getRatedCrewsOf applies the same helper to any list passed in.
     */
    public List<CrewInfo> getRatedCrews() {
        return CrewListUtils.getRatedCrews(this.filteredCrews);
    }

    public List<CrewInfo> getRatedCrewsOf(List<CrewInfo> list) {
        return CrewListUtils.getRatedCrews(list);
    }

    /**
     * Hands filteredCrews to getCopySortedByDistance.
     */
    public List<CrewInfo> getCrewsSortedByDistance() {
        return CrewListUtils.getCopySortedByDistance(this.filteredCrews);
    }

    public boolean isAddDriversToBlacklistAllowed() {
        return CrewSettings.isAddDriversToBlacklistAllowed();
    }

    public boolean isAddDriversToFavoritesAllowed() {
        return CrewSettings.isAddDriversToFavoritesAllowed();
    }

    public boolean isChooseCrewAllowed() {
        return CrewSettings.isChooseCrewAllowed();
    }

    public boolean isFilterActive() {
        return this.filterActive;
    }

    public boolean containsCrew(List<CrewInfo> list, CrewInfo crew) {
        return CrewListUtils.containsCrew(list, crew);
    }

    public boolean isCarPhotoAllowed() {
        return CrewSettings.isCarPhotoAllowed();
    }

    public boolean isDriverPhotoAllowed() {
        return CrewSettings.isDriverPhotoAllowed();
    }

    public boolean isVehicleListCollapsed() {
        return CrewSettings.isVehicleListCollapsed();
    }

    public boolean isCrewsHiddenOnAutosearch() {
        return CrewSettings.isCrewsHiddenOnAutosearch();
    }

    public boolean isAllCrewsShownOnMain() {
        return CrewSettings.isAllCrewsShownOnMain();
    }

    public boolean isCarsShownOnSelection() {
        return CrewSettings.isCarsShownOnSelection();
    }

    public boolean sameCrews(List<CrewInfo> list, List<CrewInfo> other) {
        return CrewListUtils.areCrewListsEqual(list, other);
    }

    public boolean hasCrews() {
        // Also backs isCrewListLoaded and hasOrderDraft.
        return this.filteredCrews != null && this.filteredCrews.size() > 0;
    }

    /**
     * Returns true at the first non-null crew whose driver name is neither null nor empty, and
     * false for an empty list or when no crew has one.
     */
    public boolean hasDriverNames() {
        List<CrewInfo> crews = SettingsStore.getInstance().getCurrentCrews();
        if (crews == null || crews.isEmpty()) {
            return false;
        }
        for (CrewInfo crew : crews) {
            if (crew == null || TextUtils.isEmpty(crew.getDriverName())) continue;
            return true;
        }
        return false;
    }

    public void clearCrews() {
        // Clears the current filteredCrews object in place, so every holder of that same reference
        // sees it empty; crews is left untouched.
        if (this.filteredCrews != null) {
            this.filteredCrews.clear();
        }
    }

    public void clearAllCrews() {
        // Clears the crews list in place; filteredCrews is left untouched.
        if (this.crews != null) {
            this.crews.clear();
        }
    }

    public void reset() {
        // Only the static reference is dropped; the lists in this object are not cleared.
        instance = null;
    }

    public void resetLastCrewTime() {
        // Unlike refreshLastCrewTime, the new value is stored without clamping.
        this.lastCrewTime = this.formatRecentThreshold();
    }

    public List<CrewInfo> sortCrews(List<CrewInfo> list, boolean favoritesFirst, int limit) {
        // The cars-shown-on-selection setting is read at call time and passed as the second
        // argument, ahead of favoritesFirst and limit.
        return CrewListUtils.getFilteredCrews(list, this.isCarsShownOnSelection(), favoritesFirst, limit);
    }

    // Settings and loads as the crew screens and the crews loader ask for them.

    public List<CrewInfo> getCrewList() {
        return getCrews();
    }

    public boolean isCrewListLoaded() {
        return hasCrews();
    }

    /**
     * Loads the crews of the selected crew type in the background into the store.
     */
    public void loadCrewList() {
        // The empty consumer ignores the emitted list, because the store change happens in
        // mergeAllCrews inside observeCrewTracks. Errors go to the logger instead of Rx's global
        // error handler, and the returned Disposable is not kept.
        observeCrewTracks().subscribeOn(IoScheduler.io()).subscribe(list -> { }, AppLogger.getInstance()::logException);
    }

    public boolean isReady() {
        return isChooseCrewAllowed();
    }

    public boolean isDriverPhotoEnabled() {
        return isDriverPhotoAllowed();
    }

    public boolean isCarPhotoEnabled() {
        return isCarPhotoAllowed();
    }

    /**
     * Unlike the settings-backed flags around it, this depends on the driver names in the current
     * crew list.
     */
    public boolean isCrewNameEnabled() {
        return hasDriverNames();
    }

    public boolean isFavoritesEnabled() {
        return isAddDriversToFavoritesAllowed();
    }

    public boolean isFavouriteEnabled() {
        return isAddDriversToFavoritesAllowed();
    }

    public boolean isFavoriteTabEnabled() {
        return isAddDriversToFavoritesAllowed();
    }

    public boolean isBlackListEnabled() {
        return isAddDriversToBlacklistAllowed();
    }

    public boolean isShowCrewRating() {
        return isDriversRatingShown();
    }

    public boolean shouldShowOrderRating() {
        return isDriversRatingShown();
    }

    public boolean isMostRatedTabEnabled() {
        return isDriversRatingShown();
    }

    public boolean isNewCarLayoutEnabled() {
        return isCarsShownOnSelection();
    }

    public boolean isCrewsRequestEnabled() {
        return isAllCrewsShownOnMain();
    }

    public boolean isOrderDraftEnabled() {
        return isVehicleListCollapsed();
    }

    public boolean hasOrderDraft() {
        return hasCrews();
    }

    /**
     * Writes the same flag as setFilterActive, which isFilterActive reads back.
     */
    public void setCrewConfirmed(boolean confirmed) {
        setFilterActive(confirmed);
    }

    /** Class filter mode: 1 loads the crews of the selected class only. */
    public int getCrewListMode() {
        return getCrewClassFilter();
    }

    public int getCrewTypeFilterMode() {
        return getCrewClassFilter();
    }

    public int getCrewStatesListType() {
        return getCrewStateFilter();
    }

    public String getCrewListsRequestFilters() {
        // A state filter of 3 becomes the string "3".
        return String.valueOf(getCrewStateFilter());
    }

    /** Radius of the crews shown on the map, in metres. */
    public double getCrewListsRequestRadius() {
        return getCrewDisplayRadiusMeters();
    }

    public Integer getRequestCrewsRadius() {
        // The cast truncates, so a radius of 1250.9 metres becomes 1250.
        return (int) getCrewDisplayRadiusMeters();
    }

    public double getMaxCrewDistance() {
        return getCrewDisplayRadiusMeters();
    }

    public int getMaxCrewsCount() {
        return getMaxDriverMap();
    }

    public int getMarkerCapacity() {
        return getMaxDriverMap();
    }

    public int getSavedMarkers() {
        return getMaxDriverMap();
    }

    public String getSelectionId() {
        return joinCrewIds();
    }

    public void setLastCrewTime(String time) {
        storeLastCrewTime(time);
    }

    public void setCrewsRequestDuration(long duration) {
        storeCrewsRequestDuration(duration);
    }

    public long getCrewTrackDuration() {
        return getUpdateInterval();
    }

    public long getCrewTrackDelay() {
        return getCappedCrewsRequestDuration();
    }

    public long getCrewTracksUpdatePeriod() {
        return getUpdateInterval();
    }

    public List<CrewInfo> filterFavorites(List<CrewInfo> list) {
        // Passes true for favoritesFirst and the map's maximum driver count as the limit;
        // sortByRating differs only by passing false.
        return sortCrews(list, true, getMaxDriverMap());
    }

    public List<CrewInfo> sortByRating(List<CrewInfo> list) {
        return sortCrews(list, false, getMaxDriverMap());
    }

    public Single<CrewInfo> requestCarPhoto(CrewInfo crew) {
        // requestCarPhoto and loadCarPhoto both return loadCrewPhotoObservable, so they share its
        // destinations-based sizing.
        return loadCrewPhotoObservable(crew);
    }

    public Single<CrewInfo> requestCrewCarPhoto(CrewInfo crew) {
        // Uses screen-sized loading through loadCrewDetail, unlike requestCarPhoto's
        // resource-based sizes.
        return loadCrewDetail(crew);
    }

    public Single<CrewInfo> requestDriverPhoto(CrewInfo crew) {
        return loadDriverPhotoObservable(crew);
    }

    public Single<CrewInfo> loadCarInfo(CrewInfo crew) {
        // Emits the crew it was given once the load finishes, through loadCrewPhotoWithFallback.
        return loadCrewPhotoWithFallback(crew);
    }

    public Single<CrewInfo> loadCarPhoto(CrewInfo crew) {
        return loadCrewPhotoObservable(crew);
    }

    public Single<String> loadDriverPhoto(int driverId) {
        return loadCrewAvatarObservable(driverId);
    }
}
