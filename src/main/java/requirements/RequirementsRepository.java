/*
 * Process-wide singleton that keeps requirement lists per crew type plus a pending list in a
 * RequirementsStore, and a cached list in a RequirementsManager. loadRequirements fetches a list,
 * marks it NETWORK_VALID, saves it, hands it to the manager and emits it on a BehaviorSubject that
 * observeRequirements exposes; setCacheType emits the changed cached list the same way. Most reads
 * sort by requirement index through getComparator, and several fall back to the current crew type
 * or to a new FakeCrewType when given null. reset drops the singleton so the next getInstance
 * builds fresh state.
 */
package requirements;

import com.zenrenix.taxophone.provider.cached_parameters_repository.model.CacheableData;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.FakeCrewType;
import com.zenrenix.taxophone.provider.requirements_provider.internal.RequirementsManager;
import com.zenrenix.taxophone.provider.requirements_provider.internal.RequirementsLoader;
import com.zenrenix.taxophone.provider.requirements_provider.internal.RequirementsStore;
import com.zenrenix.taxophone.provider.requirements_provider.internal.RequirementsUtils;
import com.zenrenix.taxophone.provider.requirements_provider.models.ListRequirements;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.subjects.BehaviorSubject;

import settings.AppSettings;

import app.order.OrderController;

import app.log.AppLogger;

import api.ApiClient;

import crewtypes.CrewTypeManager;

public class RequirementsRepository {

    /**
     * Created lazily by getInstance and set back to null by reset.
     */
    private static RequirementsRepository instance;
    private final RequirementsStore requirementsStore = new RequirementsStore();
    private final RequirementsManager requirementsCache = new RequirementsManager();
    /**
     * Taken from the manager once, when the repository is built, and handed out unchanged by
     * getCacheRegistry.
     */
    private final AppSettings cacheRegistry = requirementsCache.getStorage();
    /** The requirement list each time a new one is cached (network load or cache type change). */
    private final BehaviorSubject<ListRequirements> requirementsSubject = BehaviorSubject.create();

    private RequirementsRepository() {
    }

    public static RequirementsRepository getInstance() {
        // The outer check skips the lock once the instance exists; the inner check stops two
        // threads that both passed the outer check from building two instances.
        if (instance == null) {
            synchronized (RequirementsRepository.class) {
                if (instance == null) {
                    instance = new RequirementsRepository();
                }
            }
        }
        return instance;
    }

    /**
     * True when the current crew type has at least one valid requirement, as computed by
     * getValidRequirements.
     */
    public boolean hasCurrentRequirements() {
        CrewType crewType = CrewTypeManager.getInstance().getCurrentCrewType();
        List<Requirement> requirements = getValidRequirements(crewType);
        return !requirements.isEmpty();
    }

    public Completable loadRequirements() {
        AppLogger.getInstance().debugTagged(RequirementsRepository.class, "LOADING", "I started");
        // fromCallable defers the fetch until the Completable is subscribed. An error from the
        // fetch reaches the subscriber and skips markAsNetworkValid, so nothing is cached or
        // emitted. toCompletable drops the list itself; observers get it from the subject.
        return Single.fromCallable(RequirementsLoader::fetchRequirements)
                .map(data -> markAsNetworkValid((ListRequirements) data))
                .toCompletable();
    }

    public void resetRequirementValues(List<Requirement> requirements) {
        requirementsCache.resetRequirementValues(requirements);
    }

    public void storeForCrewType(CrewType crewType, List<Requirement> requirements) {
        // A null crew type, null list or empty list is ignored, so an earlier stored list is not
        // replaced by an empty one.
        if (crewType != null && requirements != null && !requirements.isEmpty()) {
            requirementsStore.setRequirements(crewType, requirements);
        }
    }

    public void addPendingRequirements(List<Requirement> requirements) {
        requirementsStore.addPendingRequirements(requirements);
    }

    public void setCacheType(CacheableData.CacheDataType cacheType) {
        // The manager's cached list is changed in place, written back and then emitted, so
        // observers see the new cache type.
        ListRequirements listRequirements = getDefaultRequirements();
        listRequirements.setCacheType(cacheType);
        requirementsCache.updateRequirements(listRequirements);
        requirementsSubject.onNext(listRequirements);
    }

    //Switch a single requirement on or off
    public void setRequirementEnabled(Requirement requirement, boolean isEnabled) {
        requirementsCache.setRequirementEnabled(requirement, isEnabled);
    }

    //Switch multiple requirements on
    public void enableRequirements(List<Requirement> requirements) {
        // A null list is ignored. Every element is switched on.
        if (requirements == null) return;
        // Elements are switched on in list order; null elements are passed to
        // setRequirementEnabled as they are.
        for (Requirement req : requirements) {
            setRequirementEnabled(req, true);
        }
    }

    //Clear the switched-on requirements
    public void clearSelections() {
        requirementsCache.clearSelections();
    }

    //Reset the switched-on requirements to defaults and clear them
    void resetSelections() {
        requirementsCache.resetSelections();
    }

    //Add a requirement
    public void addRequirement(CrewType crewType, Requirement requirement) {
        // A null crew type is replaced before the null check on the requirement, so a null
        // requirement is dropped whatever the crew type.
        if (crewType == null) crewType = new FakeCrewType();
        if (requirement == null) return;
        requirementsStore.putRequirement(crewType, requirement);
    }

    //Add multiple requirements
    public void addRequirements(CrewType crewType, List<Requirement> requirements) {
        if (crewType == null) crewType = new FakeCrewType();
        if (requirements != null && !requirements.isEmpty()) {
            requirementsStore.putRequirements(crewType, requirements);
        }
    }

    //The update is required
    public boolean needsUpdate() {
        // Short-circuits: OrderController is only asked when the current crew type has no valid
        // requirements.
        return hasCurrentRequirements() || OrderController.getInstance().isPhoneAllowed() || OrderController.getInstance().isCommentEnabled();
    }

    public void clearPending() {
        requirementsStore.clearPending();
    }

    public void resetRequirements() {
        requirementsStore.clearPending();
        // Passes null as the crew type, while clearForCrewType passes a specific type.
        requirementsStore.clearCrewRequirements(null);
    }

    public void clearForCrewType(CrewType type) {
        requirementsStore.clearCrewRequirements(type);
    }


    public void replaceRequirements(CrewType fromCrewType, CrewType toCrewType) {
        // Reads the valid requirements of toCrewType and hands the store a fresh list. For
        // example, two valid requirements give a new two-element list, and none give an empty one.
        List<Requirement> sourceReqs = getValidRequirements(toCrewType);

        List<Requirement> copy = (sourceReqs != null) ?
                new ArrayList<>(sourceReqs) : new ArrayList<>();

        requirementsStore.moveRequirements(fromCrewType, toCrewType, copy);
    }

    public void refreshRequirements(CrewType crewType) {
        // Restores accelerations for the given crew type first, then runs the store pass over the
        // other crew types.
        RequirementsUtils.restoreAccelerations(requirementsStore, crewType);
        RequirementsUtils.forEachOtherCrewType(requirementsStore, crewType);
    }

    public void reset() {
        // Selections are reset on the current instance before the reference is dropped; code still
        // holding the old object keeps using it while getInstance builds a new one.
        resetSelections();
        instance = null;
    }

    public List<Requirement> getSortedRequirements(CrewType crewType) {
        // A null argument means the crew type currently chosen in CrewTypeManager. The manager's
        // list is sorted in place, and null is returned as is.
        CrewType ct = (crewType == null)
                ? CrewTypeManager.getInstance().getCurrentCrewType()
                : crewType;
        List<Requirement> result = requirementsCache.getRequirementsByType(ct);
        if (result != null) {
            Collections.sort(result, getComparator());
        }
        return result;
    }

    //Get the active requirements for the current crew
    public List<Requirement> getRequirements(Boolean isLowPriority) {
        // Pending requirements win. Only when they are missing or empty are the current crew's
        // available requirements loaded and added to pending, so the next call finds them there.
        // With no current crew, the pending result, possibly null, is returned.
        List<Requirement> task = requirementsStore.getPendingRequirements(isLowPriority);
        if (task == null || task.isEmpty()) {
            CrewType currentCrew = CrewTypeManager.getInstance().getCurrentCrewType();
            if (currentCrew != null) {
                task = loadForCrewType(currentCrew);
                if (task != null && !task.isEmpty()) {
                    requirementsStore.addPendingRequirements(task);
                }
            }
        }
        if (task != null) {
            Collections.sort(task, getComparator());
        }
        return task;
    }

    public List<Requirement> loadForCrewType(CrewType crewType) {
        List<Requirement> requirementList = requirementsCache.getAvailableRequirements(crewType, true);
        // Sorted without a null check, so this relies on the manager returning a list.
        Collections.sort(requirementList, getComparator());
        return requirementList;
    }

    private List<Requirement> filterRequirements(List<Requirement> list) {
        // Blocked requirements are excluded only for orders without stops and only from a
        // non-empty list; otherwise the list, including null, is returned untouched.
        if (RequirementsUtils.isOrderWithoutStops() && list != null && !list.isEmpty()) {
            return RequirementsUtils.excludeBlockedRequirements(list);
        }
        return list;
    }

    public List<Requirement> getAllRequirements(CrewType crewType, Boolean isLowPriority) {
        // Always returns a new list with pending entries first and then the filtered crew entries,
        // without removing duplicates; for example, one pending and two crew entries give three
        // items in that order.
        List<Requirement> out = new ArrayList<>();
        List<Requirement> task = requirementsStore.getPendingRequirements(isLowPriority);
        List<Requirement> r = requirementsStore.getRequirements(crewType, isLowPriority);
        r = filterRequirements(r);
        if (task != null && !task.isEmpty()) {
            out.addAll(task);
        }
        if (r != null && !r.isEmpty()) {
            out.addAll(r);
        }
        return out;
    }


    public Requirement getRequirementAt(int index) {
        return requirementsCache.getRequirementById(index);
    }

    /**
     * @return a list of the requirements
     */
    public ListRequirements getDefaultRequirements() {
        return requirementsCache.getCachedRequirements();
    }

    public AppSettings getCacheRegistry() {
        return cacheRegistry;
    }

    public List<Requirement> getValidRequirements(CrewType crewType) {
        // The manager's list is sorted in place. A non-empty result yields a new list holding a
        // Requirement built from each non-null element, so callers change those rather than the
        // manager's objects. An empty result is returned itself.
        List<Requirement> requirements = requirementsCache.getDisplayedRequirements(crewType, false);

        Collections.sort(requirements, getComparator());

        List<Requirement> list = new ArrayList<>();
        if (requirements != null && !requirements.isEmpty()) {

            for (Requirement req : requirements) {
                if (req != null) {
                    list.add(new Requirement(req));
                }
            }
        } else {
            return requirements;
        }
        return list;
    }

    public Comparator<Requirement> getComparator() {
        return (requirement, other) -> compareByIndex(requirement, other);
    }

    private static int compareByIndex(Requirement r1, Requirement r2) {
        // Ascending by index: indexes 3 and 5 give -2, so the requirement with index 3 sorts
        // first.
        return r1.getIndex() - r2.getIndex();
    }

    //Get all the active requirements for the specified crew type
    public List<Requirement> getRequirementsFor(CrewType type, boolean isLowPriority,
                                                boolean includeUnavailable) {
        // Unlike getSortedRequirements, a null type maps to a new FakeCrewType rather than the
        // current crew. Filtering is skipped when includeUnavailable is true.
        CrewType ct = (type == null) ? new FakeCrewType() : type;
        List<Requirement> result = requirementsStore.getRequirements(ct, isLowPriority);
        if (!includeUnavailable) {
            result = filterRequirements(result);
        }
        if (result != null) {
            Collections.sort(result, getComparator());
        }
        return result;
    }

    public List<Requirement> getRequirementsList(CrewType crewType) {
        List<Requirement> requirements = requirementsCache.getCrewRequirements(crewType);
        // Never returns null; a missing list becomes a new empty one that is not stored.
        if (requirements == null) {
            requirements = new ArrayList<>();
        }
        return requirements;
    }

    public Requirement getRequirementForType(CrewType crewType) {
        // A null crew type returns null without asking the manager.
        if (crewType != null) {
            return requirementsCache.getFirstRequirement(crewType);
        }
        return null;
    }

    public boolean hasRequirements() {
        CrewType crewType = CrewTypeManager.getInstance().getCurrentCrewType();
        // Unlike hasCurrentRequirements, a missing current crew is replaced by a FakeCrewType
        // before the lookup.
        CrewType safeCrew = (crewType == null) ? new FakeCrewType() : crewType;
        List<Requirement> requirements = getValidRequirements(safeCrew);
        return requirements != null && !requirements.isEmpty();
    }

    private ListRequirements markAsNetworkValid(ListRequirements data) {
        // The cache type is set before the list is saved and handed to the manager, and the
        // emission comes last, so subscribers see a list already in the cache. The same object is
        // returned so map passes it on.
        data.setCacheType(CacheableData.CacheDataType.NETWORK_VALID);
        RequirementsManager.saveRequirements(data);
        requirementsCache.updateRequirements(data);
        requirementsSubject.onNext(data);
        return data;
    }

    public static boolean needsRefresh(ListRequirements cached, VtmInfo vtm) {
        // Refresh when nothing is cached, when the cached timestamp differs from the one in vtm,
        // or when the ApiClient setting is on. A null cached list short-circuits before vtm is
        // read; otherwise vtm must be non-null.
        return cached == null
                || cached.getTimestamp() != vtm.getRequirementsTimestamp()
                || ApiClient.getInstance().isSettingEnabled();
    }

    public Observable<ListRequirements> observeRequirements() {
        // Being a BehaviorSubject, it replays the latest list to each new subscriber; before the
        // first load or cache-type change it replays nothing.
        return requirementsSubject;
    }
}
