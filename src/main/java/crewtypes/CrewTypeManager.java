/*
 * Keeps the VTM's crew type list and the client's selection behind one process-wide instance. A
 * load is stamped as valid network data, handed to PreferredCrewTypeManager, which caches it and
 * re-selects, and then pushed to observers through a subject that replays the latest list. Every
 * query reads the list and the selection back from PreferredCrewTypeManager through getCrewTypes
 * and getSelectedCrewType, and the many methods with matching results delegate to a few core
 * lookups. Plain flags record modes (bundle, delivery, combined, picked crew) and pending work;
 * the consuming methods act only after their setter, as in setChanged(true) then update(), or
 * setReloadRequired(true) then reload().
 */
package crewtypes;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenrenix.taxophone.provider.cached_parameters_repository.model.CacheableData;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.internal.CrewTypeFilters;
import com.zenrenix.taxophone.provider.crew_types_provider.internal.CrewTypesLoader;
import com.zenrenix.taxophone.provider.crew_types_provider.internal.PreferredCrewTypeManager;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.FakeCrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.client.ClientInfoRepository;
import app.garlavex.GarlaVexManager;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.subjects.BehaviorSubject;

/**
 * The crew types (tariff groups) of the selected VTM and the one the client has selected. The list
 * is cached per VTM; the selection and its storage live in {@link PreferredCrewTypeManager}.
 * "Visible" types are those {@link CrewTypeFilters#filterVisibleCrewTypes} keeps for the city.
 */
public class CrewTypeManager {

    /**
     * Created lazily under the class lock in getInstance.
     */
    private static CrewTypeManager instance;

    /**
     * Null only while getInstance is still building it, which is why getCrewTypes and
     * getSelectedCrewType check for null; the setters call it directly and need a finished
     * instance.
     */
    private PreferredCrewTypeManager preferred;
    /**
     * Replays the last emitted list to each new subscriber; nothing is emitted until the first
     * load or onClientChanged.
     */
    private final BehaviorSubject<ListCrewTypes> crewTypesSubject = BehaviorSubject.create();

    private boolean crewSelected;
    private boolean combinedSelected;
    /**
     * Starts true, so a combined order depends only on the client's choice and the type until this
     * is switched off; reset() leaves it as it is.
     */
    private boolean combinedOrdersEnabled = true;
    private boolean deliverySelected;
    private boolean bundleMode;
    private boolean refreshNeeded;
    /**
     * clientSwitching, manualSelection and reloadRequired are read only by reload().
     */
    private boolean clientSwitching;
    private boolean manualSelection;
    private boolean reloadRequired;
    private boolean resetRequired;
    private boolean changed;
    /**
     * True only while applyLoaded runs, so code that PreferredCrewTypeManager or a subject
     * observer runs synchronously during a load sees it set through isUpdating.
     */
    private boolean updating;
    @Nullable
    private CrewType selectedGroup;

    private CrewTypeManager() {
    }

    /**
     * The selection manager reads the cache and reaches back here while it is built, so the
     * instance is published before it.
     */
    public static synchronized CrewTypeManager getInstance() {
        if (instance == null) {
            // The lock is reentrant, so a call back into getInstance from the
            // PreferredCrewTypeManager constructor on this thread gets this object instead of
            // building a second one; preferred is still null during that call.
            instance = new CrewTypeManager();
            instance.preferred = new PreferredCrewTypeManager(false);
        }
        return instance;
    }

    /** A missing list, or one older than the VTM's crew group timestamp, must be loaded again. */
    public static boolean needsRefresh(@Nullable ListCrewTypes crewTypes, VtmInfo vtmInfo) {
        // Any mismatch counts, not only an older list: a cached timestamp of 5 against a VTM value
        // of 6, or of 7, both give true.
        return crewTypes == null || crewTypes.getTimestamp() != vtmInfo.getCrewGroupsTimestamp();
    }

    /* loading */

    public Single<ListCrewTypes> loadCrewTypes() {
        // Nothing loads until subscription, and every subscription loads again; if the loader
        // throws, the error goes downstream and applyLoaded never runs, so the cache and the
        // subject keep the previous list.
        return Single.fromCallable(CrewTypesLoader::loadCrewTypes).map(this::applyLoaded);
    }

    private ListCrewTypes applyLoaded(ListCrewTypes crewTypes) {
        updating = true;
        try {
            // The list is marked before PreferredCrewTypeManager gets it, so the stored list
            // carries the mark, and the selection is updated before observers hear of the list, so
            // an observer reading the selection sees one that matches the new list.
            crewTypes.setCacheType(CacheableData.CacheDataType.NETWORK_VALID);
            preferred.updateCrewTypes(crewTypes);
            crewTypesSubject.onNext(crewTypes);
            // Cleared only when every step before it succeeded; the finally block resets updating
            // either way.
            refreshNeeded = false;
        } finally {
            updating = false;
        }
        return crewTypes;
    }

    public Observable<ListCrewTypes> observeCrewTypes() {
        return crewTypesSubject;
    }

    /** Marks the cached list; nothing to mark while there is none. */
    public void setCacheType(CacheableData.CacheDataType type) {
        ListCrewTypes crewTypes = getCrewTypes();
        if (crewTypes != null) {
            crewTypes.setCacheType(type);
        }
    }

    /** Forgets the list in memory and storage for the selected VTM. */
    public void clearCache() {
        // Only storage is cleared: the subject is not told and keeps replaying the last list to
        // new subscribers.
        PreferredCrewTypeManager.saveCrewTypes(null);
        refreshNeeded = true;
    }

    /* lists */

    /** All crew types of the VTM, hidden ones included, as cached. */
    @Nullable
    public ListCrewTypes getCrewTypes() {
        return preferred != null ? preferred.getCachedCrewTypes() : null;
    }

    @Nullable
    public ListCrewTypes getListCrewTypes() {
        return getCrewTypes();
    }

    @Nullable
    public ListCrewTypes getAllCrewTypes() {
        return getCrewTypes();
    }

    @Nullable
    public ListCrewTypes getCachedCrewTypes() {
        return getCrewTypes();
    }

    /** The types shown for the current city (special transport folded into one item). */
    @Nullable
    public ListCrewTypes getCrewTypeList() {
        // Passes false for order sending, the same visible list that most queries below read
        // through getCrewTypeList(false).
        return CrewTypeFilters.filterVisibleCrewTypes(getCrewTypes(), false);
    }

    @NonNull
    public List<CrewType> getCrewTypeList(boolean isOrderSending) {
        ListCrewTypes visible = CrewTypeFilters.filterVisibleCrewTypes(getCrewTypes(), isOrderSending);
        // A null result from the filter becomes a new empty list on each call, so callers can
        // always iterate.
        return visible != null && visible.getCrewTypes() != null ? visible.getCrewTypes() : new ArrayList<>();
    }

    @NonNull
    public List<CrewType> getCrewTypes(boolean isOrderSending) {
        return getCrewTypeList(isOrderSending);
    }

    /** Normal and bus types, plus special transport and delivery types when asked for. */
    @NonNull
    public List<CrewType> getCrewTypes(boolean includeJaldaTo, boolean includeDelivery) {
        List<CrewType> result = CrewTypeFilters.filterByGroupProperties(getCrewTypes(), includeJaldaTo, includeDelivery);
        return result != null ? result : new ArrayList<>();
    }

    @NonNull
    public List<CrewType> getFilteredCrewTypes(boolean includeJaldaTo, boolean includeDelivery) {
        return getCrewTypes(includeJaldaTo, includeDelivery);
    }

    @NonNull
    public List<CrewType> getAvailableCrewTypes() {
        return getCrewTypeList(false);
    }

    /** The visible types the client's crew group filter lets it order. */
    @NonNull
    public List<CrewType> getUserCrewTypes() {
        List<CrewType> result = new ArrayList<>();
        // Example: a client filter of [3, 5] over visible types 3, 4 and 5 keeps 3 and 5; with no
        // client, the filter switched off or an empty filter, every visible type stays.
        for (CrewType crewType : getCrewTypeList(false)) {
            if (isAllowedForClient(crewType)) {
                result.add(crewType);
            }
        }
        return result;
    }

    @NonNull
    public List<CrewType> getJaldaToList(boolean isOrderSending) {
        List<CrewType> result = new ArrayList<>();
        // Scans the whole cached list, hidden types included, not the visible list.
        for (CrewType crewType : allTypes()) {
            if (crewType != null && crewType.isJaldaTo()) {
                result.add(crewType);
            }
        }
        return result;
    }

    /**
     * The crew group ids an order or a price request goes out with: the selected type's, or every
     * member's for a super group. Empty when nothing real is selected; the list may be added to.
     */
    @NonNull
    public List<Integer> getCrewTypeIds() {
        List<Integer> ids = new ArrayList<>();
        CrewType selected = getSelectedCrewType();
        if (selected == null || selected instanceof FakeCrewType) {
            return ids;
        }
        // Example: a super group whose members have ids 11 and 12 gives [11, 12]; a plain type
        // with id 4 gives [4].
        if (selected.isSuperGroup()) {
            for (CrewType member : getSuperGroupMembers(selected)) {
                ids.add(member.getCrewTypeId());
            }
        } else {
            ids.add(selected.getCrewTypeId());
        }
        return ids;
    }

    /** Ids of the hidden groups, as the crew list compares them (strings). */
    @NonNull
    public List<String> getHiddenCrewGroupIds() {
        List<String> ids = new ArrayList<>();
        for (CrewType crewType : allTypes()) {
            if (crewType != null && crewType.isHidden()) {
                ids.add(String.valueOf(crewType.getCrewTypeId()));
            }
        }
        return ids;
    }

    /** The names of the crew types by their id (a history order's crew group is looked up by its id). */
    @NonNull
    public Map<Integer, String> getCrewGroupNames() {
        Map<Integer, String> names = new HashMap<>();
        // Only visible types are named, so a history order with a hidden group finds no name; if
        // two types share an id, the later one wins.
        for (CrewType crewType : getCrewTypeList(false)) {
            names.put(crewType.getCrewTypeId(), crewType.getName());
        }
        return names;
    }

    /* lookups */

    /** Any type of the VTM with this id, hidden ones included; null when there is none. */
    @Nullable
    public CrewType getCrewTypeById(int crewGroupId) {
        for (CrewType crewType : allTypes()) {
            // The id is checked for null before the comparison unboxes it; the first type with a
            // matching id is returned.
            if (crewType != null && crewType.getCrewTypeId() != null && crewType.getCrewTypeId() == crewGroupId) {
                return crewType;
            }
        }
        return null;
    }

    @Nullable
    public CrewType findCrewTypeById(int crewGroupId) {
        return getCrewTypeById(crewGroupId);
    }

    @Nullable
    public CrewType getCrewTypeByGroupId(int crewGroupId) {
        return getCrewTypeById(crewGroupId);
    }

    @Nullable
    public CrewType findByGroupId(int crewGroupId) {
        return getCrewTypeById(crewGroupId);
    }

    @Nullable
    public CrewType getCrewType(int crewGroupId) {
        return getCrewTypeById(crewGroupId);
    }

    @Nullable
    public CrewType getCrewGroup(int crewGroupId) {
        return getCrewTypeById(crewGroupId);
    }

    /** A null id stands for the selected type. */
    @Nullable
    public CrewType findCrewType(@Nullable Integer crewGroupId) {
        // The selected type may be the placeholder that reset() installs.
        return crewGroupId == null ? getSelectedCrewType() : getCrewTypeById(crewGroupId);
    }

    /* selection */

    @Nullable
    public CrewType getSelectedCrewType() {
        return preferred != null ? preferred.getCurrentCrewType() : null;
    }

    @Nullable
    public CrewType getCurrentCrewType() {
        return getSelectedCrewType();
    }

    @Nullable
    public CrewType getCurrentType() {
        return getSelectedCrewType();
    }

    @Nullable
    public CrewType getSelectedType() {
        return getSelectedCrewType();
    }

    @Nullable
    public CrewType getCrewType() {
        return getSelectedCrewType();
    }

    /** 0 (the placeholder's id) while nothing is selected. */
    public int getSelectedCrewTypeId() {
        CrewType selected = getSelectedCrewType();
        return selected != null && selected.getCrewTypeId() != null ? selected.getCrewTypeId() : 0;
    }

    public int getCurrentCrewTypeId() {
        return getSelectedCrewTypeId();
    }

    public int getSelectedCrewGroupId() {
        return getSelectedCrewTypeId();
    }

    public int getCurrentGroupId() {
        return getSelectedCrewTypeId();
    }

    public void setSelectedCrewType(CrewType crewType) {
        // Needs the instance from getInstance, since preferred is used without a null check.
        preferred.setSelectedCrewType(crewType);
    }

    public void setSelectedType(CrewType crewType) {
        setSelectedCrewType(crewType);
    }

    /** Selects the type with this id (a promotion link's); an unknown id changes nothing. */
    public void selectCrewType(int crewGroupId) {
        CrewType crewType = getCrewTypeById(crewGroupId);
        if (crewType != null) {
            setSelectedCrewType(crewType);
        }
    }

    public boolean hasSelectedType() {
        CrewType selected = getSelectedCrewType();
        // The placeholder installed by reset() counts as no selection.
        return selected != null && !(selected instanceof FakeCrewType);
    }

    public boolean isCrewTypeSelected() {
        return hasSelectedType();
    }

    /** The selected type no longer is one the city shows, so another must be picked. */
    public boolean isReselectionNeeded() {
        // Uses the list's contains, so CrewType equality decides: a selected type 4 against
        // visible types [2, 3] gives true, and so does having nothing selected.
        return !hasSelectedType() || !getCrewTypeList(false).contains(getSelectedCrewType());
    }

    public boolean isCrewTypeAvailable() {
        return !isReselectionNeeded();
    }

    /** Applies the cached list again: the stored choice, or the default, becomes the selection. */
    public void reselectCrewType() {
        preferred.applyCrewTypes(getCrewTypeList(), false);
    }

    /** The client changed: its filter and default group decide the selection again. */
    public void onClientChanged() {
        preferred.applyCrewTypes(getCrewTypeList(), true);
        // The selection is re-applied before the emission, and with nothing cached observers still
        // get an empty list with timestamp 0 rather than no value.
        crewTypesSubject.onNext(getCrewTypes() != null ? getCrewTypes() : new ListCrewTypes(0L, new ArrayList<>()));
    }

    /** Same client, new data: the selection is kept unless the client's filter excludes it. */
    public void onClientUnchanged() {
        preferred.updateSelectedCrewType();
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    /** Re-selects after a change (a push); does nothing when nothing changed. */
    public void update() {
        if (changed) {
            // The flag is cleared first, so a second update() without another setChanged(true)
            // does nothing.
            changed = false;
            onClientUnchanged();
        }
    }

    public void setReloadRequired(boolean reloadRequired) {
        this.reloadRequired = reloadRequired;
    }

    public void setClientSwitching(boolean clientSwitching) {
        this.clientSwitching = clientSwitching;
    }

    public void setManualSelection(boolean manualSelection) {
        this.manualSelection = manualSelection;
    }

    /** After the client type was switched: the selection follows the new client, once. */
    public void reload() {
        if (reloadRequired) {
            // Runs once per setReloadRequired(true). With the client switching and no manual pick,
            // the new client decides the selection; after a manual pick, or with no switch, the
            // current selection is kept where the filter allows; clientSwitching is cleared
            // afterwards, manualSelection is not.
            reloadRequired = false;
            if (clientSwitching && !manualSelection) {
                onClientChanged();
            } else {
                onClientUnchanged();
            }
            clientSwitching = false;
        }
    }

    /** Back to no selection and no flags, as at a VTM change or a new session. */
    public void reset() {
        // The placeholder rather than null, so hasSelectedType is false and getCrewTypeIds is
        // empty; the cached list, combinedOrdersEnabled and the change and reload flags are left
        // as they are.
        preferred.setSelectedCrewType(new FakeCrewType());
        crewSelected = false;
        combinedSelected = false;
        deliverySelected = false;
        bundleMode = false;
        selectedGroup = null;
        resetRequired = false;
    }

    public void setResetRequired(boolean resetRequired) {
        this.resetRequired = resetRequired;
    }

    public boolean isCrewTypeReset() {
        return resetRequired;
    }

    public void setCrewSelected(boolean crewSelected) {
        this.crewSelected = crewSelected;
    }

    /** A crew (driver) was picked for the order. */
    public boolean isCrewSelected() {
        return crewSelected;
    }

    /** The order finished: the picked crew is forgotten and the usual type selected again. */
    public void resetCrew() {
        // The flag is cleared before re-selection, so it is already false when the stored choice
        // or the default is applied.
        crewSelected = false;
        reselectCrewType();
    }

    public void setNeedsRefresh(boolean refreshNeeded) {
        this.refreshNeeded = refreshNeeded;
    }

    public void setRefreshNeeded(boolean refreshNeeded) {
        this.refreshNeeded = refreshNeeded;
    }

    public boolean isUpdating() {
        return updating;
    }

    /* bundles (several orders at once) and delivery */

    public void setBundleMode(boolean bundleMode) {
        this.bundleMode = bundleMode;
    }

    /** Bundles go out as special transport: that type is selected when the client may use it. */
    public void selectBundleCrewTypes() {
        // Bundle mode is set even when there is no special transport item; the selection then
        // stays as it was.
        bundleMode = true;
        CrewType jaldaTo = getJaldaToCrewType(ClientInfoRepository.getInstance().getCurrentClient());
        if (jaldaTo != null) {
            setSelectedCrewType(jaldaTo);
        }
    }

    public void setDeliverySelected(boolean deliverySelected) {
        this.deliverySelected = deliverySelected;
    }

    /** Leaves bundle and delivery mode and selects the usual type again. */
    public void resetSelection() {
        bundleMode = false;
        deliverySelected = false;
        reselectCrewType();
    }

    /* default and related types */

    /** The client's default group if the list has it, else the type with the lowest index. */
    @Nullable
    public CrewType getDefaultCrewType(@Nullable List<CrewType> crewTypes) {
        List<CrewType> candidates = crewTypes != null ? crewTypes : getCrewTypeList(false);
        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
        // Example: a client default of 7 with candidates [3, 7] returns 7; a default of 0, or of 9
        // when no candidate has it, falls through to the lowest index type.
        if (client != null && client.getDefaultCrewGroup() > 0) {
            for (CrewType crewType : candidates) {
                if (crewType != null && crewType.getCrewTypeId() != null && crewType.getCrewTypeId() == client.getDefaultCrewGroup()) {
                    return crewType;
                }
            }
        }
        return preferred.findMinIndexType(candidates);
    }

    @Nullable
    public CrewType getDefaultCrewType() {
        return getDefaultCrewType(null);
    }

    @Nullable
    public CrewType getDefaultType() {
        return getDefaultCrewType(null);
    }

    @Nullable
    public CrewType getBaseCrewType(@Nullable List<CrewType> crewTypes) {
        return getDefaultCrewType(crewTypes);
    }

    public int getDefaultCrewGroupId() {
        CrewType crewType = getDefaultCrewType(null);
        // 0 when there is no default type or it has no id.
        return crewType != null && crewType.getCrewTypeId() != null ? crewType.getCrewTypeId() : 0;
    }

    /**
     * The type an order is sent with: the placeholder or a synthetic item (special transport,
     * super group) is replaced by the default type; a real one by its current cached copy.
     */
    @Nullable
    public CrewType getRealCrewType(@Nullable CrewType crewType) {
        // A null or negative id also means the type can't be sent as it is. For a real id such as
        // 4 the cached type with id 4 is returned, so current properties are used; if the cache
        // has no such id, the given object comes back unchanged.
        if (crewType == null || crewType instanceof FakeCrewType || crewType.getCrewTypeId() == null || crewType.getCrewTypeId() < 0) {
            return getDefaultCrewType(null);
        }
        CrewType cached = getCrewTypeById(crewType.getCrewTypeId());
        return cached != null ? cached : crewType;
    }

    @Nullable
    public CrewType getCrewTypeForClient(@Nullable ClientInfo client) {
        if (client != null && client.getDefaultCrewGroup() > 0) {
            // Unlike getDefaultCrewType, the client's default group is looked up in the whole
            // cached list, hidden types included.
            CrewType crewType = getCrewTypeById(client.getDefaultCrewGroup());
            if (crewType != null) {
                return crewType;
            }
        }
        return getDefaultCrewType(null);
    }

    /** The special transport item, when the client may use it and the VTM has such types. */
    @Nullable
    public CrewType getJaldaToCrewType(@Nullable ClientInfo client) {
        // Any special transport type in the cached list, hidden or not, is enough; the returned
        // item comes from CrewTypeFilters, not from the cached list.
        if (client != null && client.isCanUseJaldaTo() && !getJaldaToList(false).isEmpty()) {
            return CrewTypeFilters.createJaldaToType();
        }
        return null;
    }

    public boolean isJaldaToEnabled() {
        return getJaldaToCrewType(ClientInfoRepository.getInstance().getCurrentClient()) != null;
    }

    /** The selected partner type, else the first partner type shown. */
    @Nullable
    public CrewType getPartnerCrewType() {
        CrewType selected = getSelectedCrewType();
        // A selected partner type is returned even when the visible list doesn't show it;
        // otherwise the first partner type in visible order.
        if (selected != null && selected.isPartnerType()) {
            return selected;
        }
        for (CrewType crewType : getCrewTypeList(false)) {
            if (crewType.isPartnerType()) {
                return crewType;
            }
        }
        return null;
    }

    /** The first shown type other than the selected one. */
    @Nullable
    public CrewType getAlternativeCrewType() {
        CrewType selected = getSelectedCrewType();
        for (CrewType crewType : getCrewTypeList(false)) {
            // With nothing selected the first visible type is returned; when the only visible type
            // is the selected one, the result is null.
            if (!crewType.equals(selected)) {
                return crewType;
            }
        }
        return null;
    }

    /* super groups */

    /** The super group a type belongs to, or null. */
    @Nullable
    public CrewType getSuperGroup(@Nullable CrewType crewType) {
        // Super groups are collapsed from the whole cached list before the type's group is
        // searched for.
        return CrewTypeFilters.findSuperGroupOf(CrewTypeFilters.collapseSuperGroups(getCrewTypes()), crewType);
    }

    @Nullable
    public CrewType getParentCrewType(@Nullable CrewType crewType) {
        return getSuperGroup(crewType);
    }

    /** The types of a super group; empty for any other type. */
    @NonNull
    public List<CrewType> getSuperGroupMembers(@Nullable CrewType superGroup) {
        return CrewTypeFilters.getSuperGroupMembers(getCrewTypes(), superGroup);
    }

    @NonNull
    public List<CrewType> getChildCrewTypes(@Nullable CrewType superGroup) {
        return getSuperGroupMembers(superGroup);
    }

    @NonNull
    public List<CrewType> getGroupCrewTypes(@Nullable CrewType superGroup) {
        return getSuperGroupMembers(superGroup);
    }

    @NonNull
    public List<CrewType> getSuperGroupCrewTypes(@Nullable CrewType superGroup) {
        return getSuperGroupMembers(superGroup);
    }

    @NonNull
    public List<CrewType> getGroupsOf(@Nullable CrewType superGroup) {
        return getSuperGroupMembers(superGroup);
    }

    public void setSelectedGroup(@Nullable CrewType group) {
        selectedGroup = group;
    }

    public boolean isGroupSelected() {
        CrewType selected = getSelectedCrewType();
        // The && binds first: true when a group was stored with setSelectedGroup, or when the
        // selected type itself is a super group.
        return selectedGroup != null || selected != null && selected.isSuperGroup();
    }

    public boolean isSuperGroupSelected() {
        CrewType selected = getSelectedCrewType();
        // Unlike isGroupFinal, a type inside a super group counts too, not only the super group
        // itself.
        return selected != null && (selected.isSuperGroup() || selected.isInSuperGroup());
    }

    /** The selection is a type that can be ordered, not a super group still to be opened. */
    public boolean isGroupFinal() {
        CrewType selected = getSelectedCrewType();
        return selected != null && !selected.isSuperGroup();
    }

    /* combined orders */

    public void setCombinedSelected(boolean combinedSelected) {
        this.combinedSelected = combinedSelected;
    }

    public boolean isCombinedSelected() {
        return combinedSelected;
    }

    public void setCombinedOrdersEnabled(boolean combinedOrdersEnabled) {
        this.combinedOrdersEnabled = combinedOrdersEnabled;
    }

    /** The client chose to share the ride and the selected type allows it. */
    public boolean isCombinedOrder() {
        CrewType selected = getSelectedCrewType();
        // All four must hold: a client who chose combined orders with a type that doesn't use them
        // gets false.
        return combinedOrdersEnabled && combinedSelected && selected != null && selected.isUseCombinedOrders();
    }

    public boolean isCombinedMode() {
        return isCombinedOrder();
    }

    /** A VTM (taxi company) is selected, so its combined order option applies. */
    public boolean isVtm() {
        return GarlaVexManager.getInstance().findSelectedVtm() != null;
    }

    /* properties of the selected type */

    public boolean isDeliveryTypeSelected() {
        CrewType selected = getSelectedCrewType();
        return selected != null && selected.isDeliveryType();
    }

    public boolean isDeliveryMode() {
        return isDeliveryTypeSelected();
    }

    public boolean isDeliveryGroup() {
        return isDeliveryTypeSelected();
    }

    public boolean isDeliveryTransport() {
        return isDeliveryTypeSelected();
    }

    public boolean isDeliverySelected() {
        // Either the delivery flag or a selected delivery type is enough.
        return deliverySelected || isDeliveryTypeSelected();
    }

    public boolean isJaldaTo() {
        CrewType selected = getSelectedCrewType();
        return selected != null && selected.isJaldaTo();
    }

    /** Special transport is chosen as a whole: its type can't be changed in the order. */
    public boolean isCrewTypeLocked() {
        return isJaldaTo();
    }

    public boolean isBusesGroup() {
        CrewType selected = getSelectedCrewType();
        return selected != null && selected.isBusType();
    }

    /** The selected type only takes hourly orders (rental). */
    public boolean isHourlyRentSelected() {
        CrewType selected = getSelectedCrewType();
        return selected != null && selected.isOnlyHourlyOrder();
    }

    public boolean isRentalTransport() {
        return isHourlyRentSelected();
    }

    /** Partner and delivery types take no destination. */
    public boolean isSingleAddressCrewType() {
        CrewType selected = getSelectedCrewType();
        return selected != null && selected.isNoDestinationType();
    }

    /** No prices in this state: the selected type takes no destination. */
    public boolean isAvailableState() {
        return isSingleAddressCrewType();
    }

    public boolean isRouteDisabled() {
        return isSingleAddressCrewType();
    }

    public boolean isTrackDisabled() {
        return isSingleAddressCrewType();
    }

    /** Special transport has its own stops: the order route is not drawn. */
    public boolean isRouteHidden() {
        return isJaldaTo();
    }

    /** An hourly order's route is not fixed in advance. */
    public boolean isRouteSuppressed() {
        return isHourlyRentSelected();
    }

    public boolean isOrderRouteLocked() {
        return isRouteSuppressed();
    }

    /** The client's crew group filter excludes the selected type. */
    public boolean isCrewTypeRestricted() {
        CrewType selected = getSelectedCrewType();
        return selected != null && !isAllowedForClient(selected);
    }

    public boolean isRestricted() {
        return isCrewTypeRestricted();
    }

    /** A partner type is ordered on the partner's site: the app's own search stays off. */
    public boolean isDisabled() {
        CrewType selected = getSelectedCrewType();
        return selected != null && selected.isPartnerType();
    }

    public boolean isActive() {
        return hasSelectedType();
    }

    public boolean isActive(boolean includeJaldaTo) {
        // With includeJaldaTo false, a selected special transport type makes this false.
        return hasSelectedType() && (includeJaldaTo || !isJaldaTo());
    }

    public boolean hasOfferButton() {
        CrewType selected = getSelectedCrewType();
        // A type that uses the client agreement but has a null or empty offer link shows no
        // button.
        return selected != null && selected.isUseClientAgreement()
                && selected.getAgreementOfferUrl() != null && !selected.getAgreementOfferUrl().isEmpty();
    }

    /** Outside full mode a type with a minimal cost shows "from <cost>" instead of an estimate. */
    public boolean isMinimalCostMode(boolean fullMode) {
        CrewType selected = getSelectedCrewType();
        // Example: a minimal cost of 150 outside full mode gives true; a cost of 0, or full mode,
        // gives false.
        return !fullMode && selected != null && selected.getMinCost() > 0;
    }

    /* what the list offers */

    public boolean hasCrewTypes() {
        return !getCrewTypeList(false).isEmpty();
    }

    public boolean hasCrewGroups() {
        return hasCrewTypes();
    }

    public boolean hasCrewTypesForCity() {
        return hasCrewTypes();
    }

    public boolean isCrewTypesHidden() {
        return !hasCrewTypes();
    }

    /** There is a choice to make. */
    public boolean hasCrewSelection() {
        // Example: with one visible type this is false while isSingleCrewType is true; with none
        // both are false, and isCompactMode is true in both cases.
        return getCrewTypeList(false).size() > 1;
    }

    public boolean isEnabled() {
        return hasCrewSelection();
    }

    public boolean isCrewTypeSelectionEnabled() {
        return hasCrewSelection();
    }

    public boolean isSingleCrewType() {
        return getCrewTypeList(false).size() == 1;
    }

    /** One type only: the list is not shown in full. */
    public boolean isCompactMode() {
        return !hasCrewSelection();
    }

    public boolean hasRegularCrewTypes() {
        for (CrewType crewType : getCrewTypeList(false)) {
            if (crewType.isNormalOrBusType()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The list is shown when there are types; with several addresses (or an order on the way) only
     * when there is a choice to make.
     */
    public boolean isCrewTypesVisible(boolean restricted) {
        // Example: with one type, restricted hides the list and unrestricted shows it; with no
        // types it is hidden either way.
        return hasCrewTypes() && (!restricted || hasCrewSelection());
    }

    public boolean canShowCrewTypes(boolean multiAddressEnabled) {
        return isCrewTypesVisible(multiAddressEnabled);
    }

    public boolean shouldShowCrewTypes(boolean multiAddressEnabled) {
        return isCrewTypesVisible(multiAddressEnabled);
    }

    /* helpers */

    @NonNull
    private List<CrewType> allTypes() {
        ListCrewTypes crewTypes = getCrewTypes();
        // The empty fallback is read-only and only iterated here.
        return crewTypes != null && crewTypes.getCrewTypes() != null ? crewTypes.getCrewTypes() : Collections.emptyList();
    }

    private boolean isAllowedForClient(CrewType crewType) {
        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
        // No client, the filter switched off, or a null or empty filter allows every type;
        // otherwise the id must be in the filter, so type 4 against a filter of [3, 5] is refused.
        if (client == null || !client.isUseCrewGroupsFilter() || client.getCrewGroupsFilter() == null
                || client.getCrewGroupsFilter().isEmpty()) {
            return true;
        }
        return client.getCrewGroupsFilter().contains(crewType.getCrewTypeId());
    }
}
