/*
 * Chooses the active crew type from the crew-type list cached under GarlaVexManager's selected
 * key, saves the chosen id in preferences under "PreferdeCrewGroupType" and publishes each change
 * on crewTypeChanges. The constructor and updateCrewTypes pass the list through
 * CrewTypeFilters.filterVisibleCrewTypes and then applyCrewTypes. That method honours the stored
 * id, with -100 handled as the special group, and otherwise picks a JaldaTo, regular or delivery
 * type, or a FakeCrewType placeholder. updateSelectedCrewType, resolveCrewType and
 * selectDefaultCrewType narrow the choice to the current client's default crew group and group
 * filter. Every selection goes through setSelectedCrewType.
 */
package com.zenrenix.taxophone.provider.crew_types_provider.internal;

import android.annotation.SuppressLint;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.client.ClientInfoRepository;
import app.log.AppLogger;
import app.order.OrderController;
import app.prefs.PreferencesStore;
import app.garlavex.GarlaVexManager;
import app.storage.CacheProvider;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.FakeCrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;
import io.reactivex.subjects.BehaviorSubject;
import crewtypes.CrewTypeManager;
import settings2.JaldaToRepository;

import java.util.ArrayList;
import java.util.List;

import static java.util.Collections.unmodifiableList;

@SuppressLint("CheckResult")
public class PreferredCrewTypeManager {
    /**
     * Emits (previously stored id, newly selected id) on each selection; the previous id is -1
     * when nothing usable was stored. As a BehaviorSubject it replays the latest pair to new
     * subscribers.
     */
    @NonNull
    public BehaviorSubject<Pair<Integer, Integer>> crewTypeChanges;
    /**
     * Carries the full, unfiltered list each time one is loaded from the cache at construction or
     * passed to updateCrewTypes.
     */
    @NonNull
    public BehaviorSubject<ListCrewTypes> crewTypesRelay;
    /**
     * Assigned only by setSelectedCrewType; the constructor's applyCrewTypes pass sets it on every
     * branch.
     */
    private CrewType currentCrewType;
    /**
     * Gates the search for the client's default crew group in updateSelectedCrewType and
     * resolveCrewType.
     */
    private boolean preferDefaultCrewGroup = true;
    /**
     * When true, findFirstRegularType returns the first non-null entry unfiltered, and the
     * stored-id match in applyCrewTypes accepts hidden, bus, delivery and partner types. Every
     * applyCrewTypes pass ends by setting it back to false, so a true value lasts for one pass.
     */
    private boolean allowHidden;

    /**
     * Both subjects must exist before applyCrewTypes runs, because every selection emits on
     * crewTypeChanges. allowHidden is set first so that it applies to this initial pass.
     */
    public PreferredCrewTypeManager(final boolean nAllowHidden) {
        crewTypeChanges = BehaviorSubject.create();
        crewTypesRelay = BehaviorSubject.create();
        allowHidden = nAllowHidden;
        ListCrewTypes crewTypes = getCachedCrewTypes();
        applyCrewTypes(CrewTypeFilters.filterVisibleCrewTypes(crewTypes, false), false);
        if (crewTypes != null) {
            crewTypesRelay.onNext(crewTypes);
        }
    }

    /**
     * Treats a null or empty list as all hidden and ignores null entries, so [hidden A, null]
     * gives true.
     */
    private static boolean allHidden(List<CrewType> crewTypes) {
        if (crewTypes != null && !crewTypes.isEmpty()) {
            for (CrewType candidate : crewTypes) {
                if (candidate != null && !candidate.isHidden()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns the entry with the lowest getIndex, keeping the earlier entry on ties: for indexes
     * 3, 1, 1 it returns the second. It gives null for a null or empty list.
     */
    @Nullable
    public CrewType findMinIndexType(@Nullable final List<CrewType> candidate) {
        CrewType result = null;
        if (candidate != null && !candidate.isEmpty()) {
            for (CrewType current : candidate) {
                if (result == null || result.getIndex() > current.getIndex()) {
                    result = current;
                }
            }
        }
        return result;
    }

    /**
     * Without allowHidden, it skips delivery, partner and bus types and returns the lowest-index
     * entry that remains, not the first one in list order. With allowHidden, the first non-null
     * entry wins immediately.
     */
    @Nullable
    private CrewType findFirstRegularType(@Nullable final List<CrewType> candidate) {
        CrewType result = null;
        if (candidate != null && !candidate.isEmpty()) {
            for (CrewType current : candidate) {
                if (current != null) {
                    if (allowHidden) {
                        return current;
                    }
                    if (current.isDeliveryType()
                            || current.isPartnerType()
                            || current.isBusType()) {
                        continue;
                    }
                    if (result == null || result.getIndex() > current.getIndex()) {
                        result = current;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns the first delivery type in list order, ignoring getIndex.
     */
    @Nullable
    private CrewType findDeliveryType(@Nullable final List<CrewType> candidate) {
        if (candidate != null && !candidate.isEmpty()) {
            for (CrewType current : candidate) {
                if (current != null && current.isDeliveryType()) {
                    return current;
                }
            }
        }
        return null;
    }

    public void setAllowHidden(boolean allowHidden) {
        this.allowHidden = allowHidden;
    }

    public CrewType getCurrentCrewType() {
        return currentCrewType;
    }

    public ListCrewTypes getCachedCrewTypes() {
        return CacheProvider.getInstance().loadCrewTypes(GarlaVexManager.getInstance().getSelectedVtmKey());
    }

    /**
     * Only writes to the cache. Unlike updateCrewTypes, it neither reselects nor emits.
     */
    public static void saveCrewTypes(ListCrewTypes types) {
        CacheProvider.getInstance().saveCrewTypes(types, GarlaVexManager.getInstance().getSelectedVtmKey());
    }

    /**
     * A null list is ignored. Saving comes first because applyCrewTypes and resolveCrewType reread
     * the cache and must see the new list.
     */
    public void updateCrewTypes(ListCrewTypes crewTypes) {
        if (crewTypes != null) {
            CacheProvider.getInstance().saveCrewTypes(crewTypes, GarlaVexManager.getInstance().getSelectedVtmKey());
            applyCrewTypes(CrewTypeFilters.filterVisibleCrewTypes(crewTypes, false), false);
            crewTypesRelay.onNext(crewTypes);
        }
    }

    /**
     * Reads the old id before overwriting the preference so the emitted pair carries the previous
     * value. A FakeCrewType is stored as "-1", which readPreferredGroupId treats as no preference.
     */
    public void setSelectedCrewType(CrewType crewType) {
        int oldCrewTypeId = readPreferredGroupId();
        PreferencesStore.putString("PreferdeCrewGroupType", crewType instanceof FakeCrewType ? "-1" : String.valueOf(crewType.getCrewTypeId()));
        currentCrewType = crewType;
        crewTypeChanges.onNext(new Pair<>(oldCrewTypeId, crewType.getCrewTypeId()));
    }

    /**
     * Acts only if the client uses the group filter, or if the current type is a placeholder while
     * visible types exist, or if the current type is hidden. The preference order is the
     * CrewTypeManager selection if it is visible, then the client's default group, then the first
     * visible entry, then a placeholder. Example: the default group is 5, the visible ids are [2,
     * 5] and the manager's selection is not among them, so the type with id 5 is chosen.
     */
    public void updateSelectedCrewType() {
        ClientInfo nClientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        if (nClientInfo == null) return;
        if (!nClientInfo.isUseCrewGroupsFilter() && !hasFallbackCrewTypes() && !isCurrentHidden())
            return;
        int defaultCrewGroup = nClientInfo.getDefaultCrewGroup();
        // A default group of 0 or less means none, which matters only in the placeholder or hidden
        // cases.
        if (defaultCrewGroup <= 0 && !hasFallbackCrewTypes() && !isCurrentHidden())
            return;
        ListCrewTypes listCrewTypes = CrewTypeFilters.filterVisibleCrewTypes(getCachedCrewTypes(), false);
        CrewType candidate;
        if (listCrewTypes == null) {
            candidate = new FakeCrewType();
        } else {
            List<CrewType> crewTypes = unmodifiableList(listCrewTypes.getCrewTypes());
            if (!crewTypes.isEmpty()) {
                CrewType selectedCrewType = CrewTypeManager.getInstance().getSelectedCrewType();
                if (selectedCrewType != null && crewTypes.contains(selectedCrewType)) {
                    setSelectedCrewType(selectedCrewType);
                    return;
                }
                if (preferDefaultCrewGroup) {
                    for (CrewType currentCandidate : crewTypes) {
                        if (currentCandidate != null && currentCandidate.getCrewTypeId() == defaultCrewGroup) {
                            setSelectedCrewType(currentCandidate);
                            return;
                        }
                    }
                }
                candidate = crewTypes.get(0);
            } else {
                candidate = new FakeCrewType();
            }
        }
        setSelectedCrewType(candidate);
    }

    /**
     * isAuthFrom is passed only to resolveCrewType, where it forces the client-filter
     * re-resolution.
     */
    public void applyCrewTypes(ListCrewTypes nListCrewTypes, boolean isAuthFrom) {
        FakeCrewType fakeCrewType = new FakeCrewType();
        if (nListCrewTypes != null) {
            List<CrewType> crewTypes = nListCrewTypes.getCrewTypes();
            int preferredGroupId = readPreferredGroupId();
            if (crewTypes != null && !crewTypes.isEmpty()) {
                List<CrewType> filteredCrewTypes;
                // Hidden types are dropped only when the list has several entries and at least one
                // of them is visible. [hidden A, visible B] becomes [B], while [hidden A, hidden
                // B] is kept whole, and a single entry is kept even when hidden.
                if (crewTypes.size() > 1) {
                    filteredCrewTypes = new ArrayList<>(crewTypes.size());
                    boolean allHidden = allHidden(crewTypes);
                    for (CrewType candidate : crewTypes) {
                        if (candidate != null && !(candidate.isHidden() && !allHidden)) {
                            filteredCrewTypes.add(candidate);
                        }
                    }
                } else {
                    filteredCrewTypes = new ArrayList<>(crewTypes);
                }
                // -100 is the stored id of the special transport group
                if (preferredGroupId == -100) {
                    // Restores the special group only if the client may use it and the unfiltered
                    // list contains a JaldaTo type. Otherwise destinations are turned off and
                    // selection continues with the fallbacks below.
                    ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
                    if (clientInfo != null && clientInfo.isCanUseJaldaTo() && hasJaldaTo(nListCrewTypes)) {
                        CrewType specialType = CrewTypeFilters.createJaldaToType();
                        JaldaToRepository.getInstance().setUseDestinations(true);
                        setSelectedCrewType(specialType);
                        allowHidden = false;
                        return;
                    } else {
                        JaldaToRepository.getInstance().setUseDestinations(false);
                    }
                } else if (preferredGroupId != -1) {
                    for (CrewType candidate : filteredCrewTypes) {
                        if (!candidate.getCrewTypeId().equals(preferredGroupId) || candidate.isJaldaTo()) {
                            continue;
                        }
                        if (candidate.isHidden() && !allowHidden) {
                            continue;
                        }
                        if (candidate.isBusType() && !allowHidden) {
                            continue;
                        }
                        if (candidate.isDeliveryType() && !allowHidden) {
                            continue;
                        }
                        if (candidate.isPartnerType() && !allowHidden) {
                            continue;
                        }
                        setSelectedCrewType(resolveCrewType(candidate, isAuthFrom));
                        // Delivery mode follows the matched candidate, even when resolveCrewType
                        // returns a different type.
                        OrderController.getInstance().setDeliveryMode(candidate.isDeliveryType());
                        allowHidden = false;
                        return;
                    }
                }
                // While destinations are on, only a JaldaTo type at the head of the filtered list
                // is accepted; anything else gives the placeholder.
                if (JaldaToRepository.getInstance().isUseDestinations()) {
                    if (filteredCrewTypes.get(0).isJaldaTo()) {
                        setSelectedCrewType(resolveCrewType(filteredCrewTypes.get(0), isAuthFrom));
                    } else {
                        setSelectedCrewType(fakeCrewType);
                    }
                } else {
                    CrewType firstRegularType = findFirstRegularType(filteredCrewTypes);
                    // A JaldaTo type is replaced by the first non-JaldaTo entry of the cached
                    // list, filtered with the flag set to true. If no such entry exists, it
                    // remains and the special type is selected below.
                    if (firstRegularType != null && firstRegularType.isJaldaTo()) {
                        ListCrewTypes visibleCrewTypes = CrewTypeFilters.filterVisibleCrewTypes(getCachedCrewTypes(), true);
                        List<CrewType> cachedCrewTypes = visibleCrewTypes != null ? visibleCrewTypes.getCrewTypes() : new ArrayList<>();
                        for (CrewType currentCandidate : cachedCrewTypes) {
                            if (currentCandidate != null && !currentCandidate.isJaldaTo()) {
                                firstRegularType = currentCandidate;
                                break;
                            }
                        }
                    }
                    // The delivery type is used only when no regular type was found.
                    CrewType deliveryType = findDeliveryType(filteredCrewTypes);
                    if (firstRegularType != null) {
                        if (!firstRegularType.isJaldaTo()) {
                            setSelectedCrewType(resolveCrewType(firstRegularType, isAuthFrom));
                            OrderController.getInstance().setDeliveryMode(firstRegularType.isDeliveryType());
                        } else {
                            setSelectedCrewType(CrewTypeFilters.createJaldaToType());
                            JaldaToRepository.getInstance().setUseDestinations(true);
                        }
                    } else if (deliveryType != null) {
                        setSelectedCrewType(deliveryType);
                    } else {
                        setSelectedCrewType(fakeCrewType);
                    }
                }
            } else {
                setSelectedCrewType(fakeCrewType);
                JaldaToRepository.getInstance().setUseDestinations(false);
            }
        } else {
            setSelectedCrewType(fakeCrewType);
            JaldaToRepository.getInstance().setUseDestinations(false);
        }
        // Reached only by branches that did not return early; both early returns reset the flag
        // themselves.
        allowHidden = false;
    }

    /**
     * Returns preferredType unchanged when there is no client, when the filter is off, or when the
     * default group is 0 or less. It also does so when the filter list is empty or contains the
     * type, but only if isAuthFrom is false. A null filter list, or isAuthFrom set to true, always
     * re-resolves: first the CrewTypeManager selection if it is visible, then the default group,
     * then the lowest index, then a placeholder. Example: with filter [3, 4], preferred id 9 and
     * default 4, the visible type with id 4 is returned.
     */
    private CrewType resolveCrewType(@Nullable final CrewType preferredType, final boolean isAuthFrom) {
        CrewType result;
        if (preferredType == null) {
            return new FakeCrewType();
        }
        ClientInfo nClientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        if (nClientInfo == null) {
            return preferredType;
        }
        if (!nClientInfo.isUseCrewGroupsFilter()) {
            return preferredType;
        }
        int defaultCrewGroup = nClientInfo.getDefaultCrewGroup();
        if (defaultCrewGroup <= 0) {
            return preferredType;
        }
        if (nClientInfo.getCrewGroupsFilter() != null) {
            List<Integer> targetFilteredList = unmodifiableList(nClientInfo.getCrewGroupsFilter());
            if ((targetFilteredList.isEmpty() || targetFilteredList.contains(preferredType.getCrewTypeId())) && !isAuthFrom) {
                return preferredType;
            }
        }
        ListCrewTypes listCrewTypes = CrewTypeFilters.filterVisibleCrewTypes(getCachedCrewTypes(), false);
        if (listCrewTypes == null) {
            result = new FakeCrewType();
        } else {
            List<CrewType> filteredCrewTypes = unmodifiableList(listCrewTypes.getCrewTypes());
            if (filteredCrewTypes.isEmpty()) {
                result = new FakeCrewType();
            } else {
                CrewType selectedCrewType = CrewTypeManager.getInstance().getSelectedCrewType();
                if (selectedCrewType != null && filteredCrewTypes.contains(selectedCrewType)) {
                    result = selectedCrewType;
                } else {
                    if (preferDefaultCrewGroup) {
                        for (CrewType candidate : filteredCrewTypes) {
                            if (candidate != null && candidate.getCrewTypeId() == defaultCrewGroup) {
                                return candidate;
                            }
                        }
                    }
                    CrewType defaultType = findMinIndexType(filteredCrewTypes);
                    result = defaultType != null ? defaultType : new FakeCrewType();
                }
            }
        }
        return result;
    }

    /**
     * Requires a current crew type, because getCrewTypeId is called on it. It returns early when
     * there is no client, when the filter is off, when the current id is already in the filter, or
     * when there is no default group.
     */
    public void selectDefaultCrewType() {
        ClientInfo nClientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        if (nClientInfo == null) return;
        if (!nClientInfo.isUseCrewGroupsFilter()) return;
        CrewType nCurrentCrew = getCurrentCrewType();
        if (nClientInfo.getCrewGroupsFilter() != null) {
            if (unmodifiableList(nClientInfo.getCrewGroupsFilter()).contains(nCurrentCrew.getCrewTypeId()))
                return;
        }
        int nDefaultCrewGroup = nClientInfo.getDefaultCrewGroup();
        if (nDefaultCrewGroup <= 0) return;
        ListCrewTypes nListCrewTypes = CrewTypeFilters.filterVisibleCrewTypes(getCachedCrewTypes(), false);
        if (nListCrewTypes == null) {
            setSelectedCrewType(new FakeCrewType());
        } else {
            List<CrewType> crewTypes = unmodifiableList(nListCrewTypes.getCrewTypes());
            if (crewTypes.isEmpty()) {
                setSelectedCrewType(new FakeCrewType());
            } else {
                // A current special -100 group is kept while the client may use it and a JaldaTo
                // type is visible.
                if (nCurrentCrew.getCrewTypeId().intValue() == -100 && nClientInfo.isCanUseJaldaTo()) {
                    for (CrewType candidate : crewTypes) {
                        if (candidate != null && candidate.isJaldaTo()) {
                            return;
                        }
                    }
                }
                CrewType defaultCrewType = null;
                for (CrewType candidate : crewTypes) {
                    if (candidate != null && candidate.getCrewTypeId() == nDefaultCrewGroup) {
                        defaultCrewType = candidate;
                        break;
                    }
                }
                // If the default group is not visible, the selection stays unchanged and client
                // info is not republished.
                if (defaultCrewType == null) {
                    return;
                }
                setSelectedCrewType(defaultCrewType);
            }
        }
        // Republishes client info only after a placeholder or default-group selection.
        ClientInfoRepository.getInstance().getClientInfoStore().onNext(nClientInfo);
    }

    /**
     * True when a placeholder is selected although visible types exist that could replace it.
     */
    private boolean hasFallbackCrewTypes() {
        CrewType currentCrewType = getCurrentCrewType();
        ListCrewTypes nListCrewTypes = CrewTypeFilters.filterVisibleCrewTypes(getCachedCrewTypes(), false);
        List<CrewType> crewTypes = nListCrewTypes != null ? nListCrewTypes.getCrewTypes() : new ArrayList<>();
        return currentCrewType instanceof FakeCrewType && !crewTypes.isEmpty();
    }

    private boolean isCurrentHidden() {
        CrewType currentCrewType = getCurrentCrewType();
        if (currentCrewType != null) {
            return currentCrewType.isHidden();
        }
        return false;
    }

    /**
     * Example: "12" gives 12, while "" gives -1. An unparseable value such as "abc" also gives -1
     * and is logged.
     */
    private int readPreferredGroupId() {
        int oldCrewTypeId;
        String s = PreferencesStore.getString("PreferdeCrewGroupType");
        if (s.equalsIgnoreCase("")) {
            oldCrewTypeId = -1;
        } else {
            try {
                oldCrewTypeId = Integer.parseInt(s);
            } catch (NumberFormatException ex) {
                oldCrewTypeId = -1;
                AppLogger.getInstance().logException(ex);
            }
        }
        return oldCrewTypeId;
    }

    /**
     * Scans the list as given, hidden entries included, which is why applyCrewTypes passes the
     * unfiltered list.
     */
    private boolean hasJaldaTo(@Nullable final ListCrewTypes listCrewTypes) {
        if (listCrewTypes == null) {
            return false;
        }
        List<CrewType> crewTypes = listCrewTypes.getCrewTypes();
        if (crewTypes != null && !crewTypes.isEmpty()) {
            for (CrewType candidate : crewTypes) {
                if (candidate != null && candidate.isJaldaTo()) {
                    return true;
                }
            }
        }
        return false;
    }
}
