/*
 * Keeps one shared VTM group (GarlaVexInfo) in memory and answers which VTMs and cities exist,
 * which are visible and which are selected. loadGroup fills the group from GarlaVexLoader, caches
 * it in GarlaVexStorage, falls back to that cache on failure, then restores the saved selection.
 * Until loadGroup has stored a group, the list queries return empty lists, null or false.
 * Selection lives mainly as selected flags on the VtmInfo and CityInfo objects inside the group,
 * mirrored to GarlaVexPrefs by the select methods. The selectedCity and selectedVtm fields, set
 * only through their setters, are a separate record and are not kept in step with those flags.
 */
package app.garlavex;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.vtm_group_provider.internal.GarlaVexFilters;
import com.zenrenix.taxophone.provider.vtm_group_provider.internal.GarlaVexLoader;
import com.zenrenix.taxophone.provider.vtm_group_provider.internal.GarlaVexPrefs;
import com.zenrenix.taxophone.provider.vtm_group_provider.internal.GarlaVexStorage;
import com.zenrenix.taxophone.provider.vtm_group_provider.internal.VtmSelectionRestorer;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.GarlaVexInfo;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.Single;
import app.util3.ArrayUtils;

import io.reactivex.subjects.PublishSubject;
import network.RouterClient;

import privitec.PriviTecException;

/**
 * Shared through getInstance, which creates the single instance on its first call; several methods
 * call getInstance() instead of using this, which is the same object as long as no other instance
 * is built.
 */
public class GarlaVexManager {
    public static class NoVtmKeyException extends IOException {}
    private static GarlaVexManager instance;

    /**
     * Emits the VtmInfo each time selectVtm or selectVtmAndSave flags an entry as selected;
     * clearing with a null argument emits nothing, because no entry is equal to null.
     */
    private final PublishSubject selectionNotifier = PublishSubject.create();
    /**
     * Assigned only by storeGroup inside loadGroup; every query below treats null as "no VTMs, no
     * cities".
     */
    private GarlaVexInfo groupInfo;
    /**
     * Read and written only through getSelectedVtm and setSelectedVtm; findSelectedVtm reads the
     * group's flags instead.
     */
    private VtmInfo selectedVtm;
    /**
     * Read by getSelectedCity, hasMultipleVtmsForCity and resolveVtmSelection, and set by
     * setSelectedCity and shouldSkipCityChoice; findSelectedCity scans the flags instead, so the
     * two can differ.
     */
    private CityInfo selectedCity;
    private boolean autoSelectDisabled;
    /**
     * One-way flag: markFinished sets it and no method clears it, so isCompanyChoosingRequired
     * stays false from then on.
     */
    private boolean finished;
    private boolean vtmModeEnabled;
    private boolean cityModeEnabled;
    private boolean awaitingLoad;

    /**
     * Both calls scan the group's flags; the result is null when no group is loaded or no VTM is
     * flagged.
     */
    public String getSelectedVtmKey() {
        return findSelectedVtm() != null ? findSelectedVtm().getKey() : null;
    }

    /**
     * The id the order calls and the per-order storage key by: the selected VTM's key (null with
     * no VTM selected).
     */
    public String getVtmId() {
        return getSelectedVtmKey();
    }
    public PublishSubject getSelectionNotifier() {
        return selectionNotifier;
    }

    public CityInfo getSelectedCity() {
        return selectedCity;
    }

    public GarlaVexInfo getGroupInfo() {
        return groupInfo;
    }

    /**
     * Returns the company name of the first VTM whose key equals the argument, or an empty string
     * when there is no group or no match.
     */
    public String getCompanyNameByKey(String key) {
        if (groupInfo != null && groupInfo.getVtmList() != null) {
            for (VtmInfo vtm : groupInfo.getVtmList()) {
                if (vtm != null && vtm.getKey().equals(key)) {
                    return vtm.getCompanyName();
                }
            }
        }
        return "";
    }

    /**
     * Reads under the same resource-based key that cacheGroup writes with, so the read finds what
     * the last successful load stored.
     */
    private GarlaVexInfo loadCachedGroup() {
        return GarlaVexStorage.readGarlaVex(getCacheKey());
    }

    // Returns false only when the visible cities carry different names and the user has to choose.
    public boolean autoSelectCity() {
        // Cities come sorted and may repeat across VTMs. An empty list returns true without
        // selecting anything, and so does a list whose names all match once trimmed.
        List cities = this.getVisibleCities(false);

        if (!ArrayUtils.isListEmpty(cities)) {
            if (cities.size() == 1) {
                selectCity((CityInfo)cities.get(0));
                return true;
            }
            CityInfo prevCity = null;

            for (CityInfo city : (List<CityInfo>) cities) {
                // Each city is compared only with the one before it, e.g. ["Oslo", " Oslo"] passes
                // and returns true, while ["Oslo", "Bergen"] returns false at the second entry. A
                // null name skips the comparison.
                if (prevCity != null && city != null && prevCity.getName() != null && city.getName() != null && !prevCity.getName().trim().equals(city.getName().trim())) {
                    return false;
                }
                prevCity = city;
            }
        }

        return true;
    }

    /**
     * Linear search; returns the first VTM with an equal key, or null when the group is missing or
     * no key matches.
     */
    public VtmInfo findVtmByKey(String key) {
        if (groupInfo != null && groupInfo.getVtmList() != null) {
            for (VtmInfo vtm : groupInfo.getVtmList()) {
                if (vtm != null && vtm.getKey().equals(key)) {
                    return vtm;
                }
            }
        }
        return null;
    }
    /**
     * A VTM with the key but a null city list is skipped, so it yields null just like a key that
     * is not present.
     */
    public List getCitiesByVtmKey(String key) {
        if (groupInfo != null && groupInfo.getVtmList() != null) {
            for (VtmInfo vtm : groupInfo.getVtmList()) {
                if (vtm != null && vtm.getCities() != null && vtm.getKey().equals(key)) {
                    return vtm.getCities();
                }
            }
        }
        return null;
    }

    /**
     * Every non-null entry equal to vtm is flagged, saved and emitted, and all others are cleared.
     * Passing null clears every VTM without saving or emitting.
     */
    public void selectVtm(VtmInfo vtm) {
        if (groupInfo != null && groupInfo.getVtmList() != null) {
            Iterator vtmIterator = groupInfo.getVtmList().iterator();

            while (vtmIterator.hasNext()) {
                VtmInfo info = (VtmInfo) vtmIterator.next();
                if (info != null) {
                    if (info.equals(vtm)) {
                        info.setSelected(true);
                        GarlaVexPrefs.saveSelectedVtm(info);
                        selectionNotifier.onNext(info);
                    } else {
                        info.setSelected(false);
                    }
                }
            }

        }
    }

    /**
     * An unknown key leaves the current flags untouched, unlike selectVtm(null), which clears
     * them.
     */
    public void selectVtmByKey(String key) {
        VtmInfo vtm = findVtmByKey(key);
        if (vtm != null) {
            selectVtm(vtm);
        }
    }

    public VtmInfo findSelectedVtm() {
        return GarlaVexFilters.findSelectedVtm(this.groupInfo);
    }

    /**
     * Same walk as selectVtm; the only difference is that the match goes to
     * GarlaVexPrefs.persistSelectedVtm instead of saveSelectedVtm.
     */
    public void selectVtmAndSave(VtmInfo vtm) {
        if (groupInfo != null && groupInfo.getVtmList() != null) {
            Iterator vtmIterator = groupInfo.getVtmList().iterator();

            while (vtmIterator.hasNext()) {
                VtmInfo info = (VtmInfo)vtmIterator.next();
                if (info != null) {
                    if (info.equals(vtm)) {
                        info.setSelected(true);
                        GarlaVexPrefs.persistSelectedVtm(info);
                        selectionNotifier.onNext(info);
                    } else {
                        info.setSelected(false);
                    }
                }
            }

        }
    }

    /**
     * Builds a new list in group order without nulls and with equal entries collapsed to their
     * first occurrence, e.g. [A, null, A, B] becomes [A, B]. The elements are the group's own
     * objects.
     */
    public List getVtms() {
        List vtms = new ArrayList();
        if (groupInfo != null && groupInfo.getVtmList() != null) {
            Iterator vtmIterator = groupInfo.getVtmList().iterator();

            while (vtmIterator.hasNext()) {
                VtmInfo info = (VtmInfo) vtmIterator.next();
                if (info != null && !vtms.contains(info)) {
                    vtms.add(info);
                }
            }
        }

        return vtms;
    }

    public void autoSelectVtm() {
        // The city comes from the flags. With no flagged city the list is empty and nothing is
        // selected; a VTM is chosen only when exactly one VTM lists that city as visible.
        List vtms = getVisibleVtmsForCity(findSelectedCity());
        if (vtms.size() == 1) {
            selectVtm((VtmInfo)vtms.get(0));
        }
    }

    // With needFilterList, duplicates of a city are collapsed to the entry with the lowest position.
    public List<CityInfo> getVisibleCities(boolean needFilterList) {
        List cities = new ArrayList();
        // Captured before the walk, because the filtering below rewrites selected flags and would
        // change what findSelectedCity returns.
        final CityInfo selectedCity = findSelectedCity();
        if (groupInfo != null && groupInfo.getVtmList() != null) {
            Iterator vtmIterator = groupInfo.getVtmList().iterator();

            while(vtmIterator.hasNext()) {
                VtmInfo info = (VtmInfo)vtmIterator.next();
                if (info != null && info.getCities() != null) {
                    Iterator cityIterator = info.getCities().iterator();

                    while(cityIterator.hasNext()) {
                        CityInfo city = (CityInfo)cityIterator.next();
                        // Without filtering, the result keeps every visible entry, so a city
                        // listed by two VTMs appears twice.
                        if (city != null && city.isVisible()) {
                            cities.add(city);
                        }
                    }
                }
            }

            boolean _selected;
            if (needFilterList && !cities.isEmpty()) {
                List cleanCitiesList = new ArrayList();

                CityInfo city;
                for(int index = 0; index < cities.size(); ++index) {
                    city = (CityInfo)cities.get(index);
                    // Duplicates are decided by CityInfo.equals; each kept entry's flag is reset
                    // to whether its geoObjectId matches the previously selected city.
                    if (!cleanCitiesList.contains(city)) {
                        cleanCitiesList.add(city);
                        if (selectedCity != null && selectedCity.getGeoObjectId() == city.getGeoObjectId()) {
                            _selected = true;
                        } else {
                            _selected = false;
                        }
                        city.setSelected(_selected);
                    } else {
                        // Finds the already kept entry equal to this one; if the lookup fails the
                        // duplicate is dropped.
                        CityInfo oldCity = (CityInfo) ArrayUtils.findElement(cleanCitiesList, city);
                        if (oldCity == null) continue;

                        int oldPosition = oldCity.getPosition();
                        int position = city.getPosition();
                        // The lower position wins and ties keep the earlier entry. E.g. X from VTM
                        // A at position 3 and X from VTM B at position 1 leaves B's entry in the
                        // list; A's entry keeps the flag it was given earlier.
                        if (position < oldPosition) {
                            int oldIndex = this.indexOfCity(oldCity, cleanCitiesList);
                            cleanCitiesList.set(oldIndex, city);
                            if (selectedCity != null && selectedCity.getGeoObjectId() == city.getGeoObjectId()) {
                                _selected = true;
                            } else {
                                _selected = false;
                            }
                            city.setSelected(_selected);
                        }
                    }
                }

                // Sorting happens after deduplication, so the returned order follows
                // CityInfoComparator, not the order of the VTMs.
                Collections.sort(cleanCitiesList, new CityInfo.CityInfoComparator());
                return cleanCitiesList;
            }

            Collections.sort(cities, new CityInfo.CityInfoComparator());
        }

        return cities;
    }

    /**
     * Linear search by equals; returns 0 when no element matches.
     */
    private int indexOfCity(CityInfo cleanCity, List cleanCitiesList) {
        int index = cleanCitiesList.size();

        for(int i = 0; i < index; ++i) {
            CityInfo tempCity = (CityInfo)cleanCitiesList.get(i);
            if (tempCity.equals(cleanCity)) {
                return i;
            }
        }

        return 0;
    }

    public void selectCity(final CityInfo city) {
        if (groupInfo != null && groupInfo.getVtmList() != null) {
            Iterator vtmIterator = groupInfo.getVtmList().iterator();

            while(vtmIterator.hasNext()) {
                VtmInfo vtmInfo = (VtmInfo)vtmIterator.next();
                if (vtmInfo != null && vtmInfo.getCities() != null) {
                    Iterator cityIterator = vtmInfo.getCities().iterator();

                    while(cityIterator.hasNext()) {
                        CityInfo cityInfo = (CityInfo)cityIterator.next();
                        // Each matching entry is saved, so a city listed by three VTMs is written
                        // to GarlaVexPrefs three times, once per entry.
                        if (cityInfo != null) {
                            // The walk goes through every VTM: the city is selected wherever a VTM
                            // lists it, and every other city, before or after it, is cleared.
                            if (cityInfo.isTheSameGeoObject(city)) {
                                cityInfo.setSelected(true);
                                GarlaVexPrefs.saveSelectedCity(cityInfo);
                                continue;
                            }

                            cityInfo.setSelected(false);
                        }
                    }
                }
            }

        }
    }

    /**
     * Same walk as selectCity; the match goes to GarlaVexPrefs.persistSelectedCity instead of
     * saveSelectedCity.
     */
    public void selectCityAndSave(final CityInfo city) {
        if (groupInfo != null && groupInfo.getVtmList() != null) {
            Iterator vtmIterator = groupInfo.getVtmList().iterator();

            while(vtmIterator.hasNext()) {
                VtmInfo vtmInfo = (VtmInfo)vtmIterator.next();
                if (vtmInfo != null && vtmInfo.getCities() != null) {
                    Iterator cityIterator = vtmInfo.getCities().iterator();

                    while(cityIterator.hasNext()) {
                        CityInfo cityInfo = (CityInfo)cityIterator.next();
                        if (cityInfo != null) {
                            if (cityInfo.isTheSameGeoObject(city)) {
                                cityInfo.setSelected(true);
                                GarlaVexPrefs.persistSelectedCity(cityInfo);
                                continue;
                            }

                            cityInfo.setSelected(false);
                        }
                    }
                }
            }

        }
    }

    /**
     * Clears the city flags first, then the VTM flags; neither step emits on the selection
     * notifier.
     */
    public void resetSelection() {
        getInstance().selectCity(null);
        getInstance().selectVtm(null);
    }

    /**
     * Restores the saved selection onto whichever group arrives: the loaded one or the cached
     * fallback.
     */
    private GarlaVexInfo storeGroup(GarlaVexInfo group) {
        groupInfo = group;
        VtmSelectionRestorer.restoreSelection(group);

        return group;
    }

    /**
     * Null groups are not written, so a null result never replaces the cache.
     */
    private void cacheGroup(GarlaVexInfo groupInfo) {
        if (groupInfo != null) {
            GarlaVexStorage.writeGarlaVex(groupInfo, getCacheKey());
        }
    }

    /**
     * The error itself is ignored. If nothing was cached, the result is whatever readGarlaVex
     * returns for a missing entry.
     */
    private GarlaVexInfo fallbackToCachedGroup(Throwable err) {
        return loadCachedGroup();
    }

    /**
     * Checks the selected VTM of the stored groupInfo rather than the argument; storeGroup has
     * just assigned it, so both are the same object. With no VTM selected the group passes
     * unchanged.
     */
    private GarlaVexInfo validateGroup(GarlaVexInfo info) throws PriviTecException {
        VtmInfo vtm = findSelectedVtm();
        if (vtm != null) {
            if (vtm.getKey() == null || vtm.getKey().isEmpty()) {
                throw new PriviTecException();
            }
        }
        return info;
    }

    /**
     * The cache key comes from a string resource of the application, so reads and writes always
     * use the same key.
     */
    private String getCacheKey() {
        return TaxophoneApplication.instance().getString(R.string.virtual_services_list_key);
    }

    public static GarlaVexManager getInstance() {
        if (instance == null) {
            instance = new GarlaVexManager();
        }
        return instance;
    }

    /**
     * Online mode has no local state; it is the RouterClient alternative-server flag.
     */
    public boolean isOnlineModeEnabled() {
        return RouterClient.getInstance().isAlternativeServer();
    }

    public boolean hasCities() {
        // Uses the filtered list, so calling it also resets the selected flags on the kept city
        // entries.
        return !getVisibleCities(true).isEmpty();
    }

    public void clearSelectedCity() {
        GarlaVexPrefs.clearSelectedCity();
    }

    public boolean isCompanyChoosingRequired() {
        // Short-circuits in order: the preference is read first, and the VTM scan in
        // isCityNameAmbiguous runs only while not finished.
        return GarlaVexPrefs.isCompanyChoosingRequired() && !finished && isCityNameAmbiguous();
    }

    public void setOnlineMode(boolean flag) {
        RouterClient.getInstance().setAlternativeServer(flag);
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean hasSingleVtmForSelectedCity() {
        // With no flagged city, the answer is whether exactly one distinct VTM exists.
        List vtms = Collections.unmodifiableList(this.getVtms());
        List filteredVtms = new ArrayList();
        CityInfo selectedCity = this.findSelectedCity();
        if (selectedCity == null) {
            return vtms.size() == 1;
        }

        Iterator vtmIterator = vtms.iterator();

        while(true) {
            VtmInfo vtm;
            while(vtmIterator.hasNext()) {
                vtm = (VtmInfo)vtmIterator.next();
                if (vtm != null && vtm.getCities() != null) {
                    Iterator citiesIterator = vtm.getCities().iterator();

                    while(citiesIterator.hasNext()) {
                        CityInfo city = (CityInfo)citiesIterator.next();
                        if (city != null && city.equals(selectedCity)) {
                            filteredVtms.add(vtm);
                            // The break counts each VTM once, however many equal city entries it
                            // lists. E.g. A lists X twice and B lists X once, giving a count of 2
                            // and a result of false.
                            break;
                        }
                    }
                }
            }

            // The outer loop runs only once; the method always returns here after the scan.
            return filteredVtms.size() == 1;
        }
    }

    public boolean isCityModeEnabled() {
        return cityModeEnabled;
    }

    public boolean isAutoSelectDisabled() {
        return autoSelectDisabled;
    }

    public boolean isVtmModeEnabled() {
        return vtmModeEnabled;
    }

    public boolean isCityNameAmbiguous() {
        // With a flagged city and more than one VTM, it counts the VTMs that list a city with the
        // same trimmed name and returns true at two or more. Otherwise it returns true only when
        // more than one VTM exists.
        GarlaVexManager vtmManager = getInstance();
        List vtms = vtmManager.getVtms();
        CityInfo selectedCity = findSelectedCity();
        boolean hasDuplicate = false;
        if (selectedCity != null && vtms != null && vtms.size() > 1) {
            List filteredVtms = new ArrayList();
            Iterator vtmIterator = vtms.iterator();

            while(true) {
                while(true) {
                    nextVtm:
                    while(true) {
                        while(true) {
                            VtmInfo vtm;
                            do {
                                if (!vtmIterator.hasNext()) {
                                    hasDuplicate = filteredVtms.size() > 1;
                                    return hasDuplicate;
                                }

                                vtm = (VtmInfo)vtmIterator.next();
                            } while(vtm == null);

                            List cities = vtm.getCities();
                            if (cities != null && !cities.isEmpty()) {
                                Iterator cityIterator = cities.iterator();

                                while(true) {
                                    CityInfo city;
                                    do {
                                        if (!cityIterator.hasNext()) {
                                            // Leaves the VTM after its cities run out; the break
                                            // after a match below also returns to the VTM loop, so
                                            // each VTM is counted at most once.
                                            continue nextVtm;
                                        }

                                        city = (CityInfo)cityIterator.next();
                                    } while(city == null);

                                    // Matching is by trimmed name, not by CityInfo.equals as in
                                    // hasSingleVtmForSelectedCity, so same-named cities with
                                    // different ids still count.
                                    if (city.getName() != null && selectedCity.getName() != null && city.getName().trim().equals(selectedCity.getName().trim())) {
                                        filteredVtms.add(vtm);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // Reached with no flagged city or at most one VTM; getVtms never returns null, so this
            // reduces to "more than one VTM".
            hasDuplicate = vtms != null && vtms.size() > 1;
            return hasDuplicate;
        }
    }

    public boolean hasVtms() {
        return !getVtms().isEmpty();
    }

    public boolean isGroupMissing() {
        return groupInfo == null;
    }

    public boolean isAwaitingLoad() {
        return awaitingLoad;
    }

    // Loads the group from the server; on failure the cached copy is used instead.
    public io.reactivex.Completable loadGroup(boolean forceLoad) {
        // Without force and with a group already in memory, it completes at once without touching
        // the network or the cache.
        if (!forceLoad && groupInfo != null) {
            return Observable.empty().ignoreElements();
        }
        // Order matters. A successful load is cached first. A failure of the load or of caching is
        // replaced by the cached group. Whichever group results is stored and its saved selection
        // restored. Validation runs last, so a selected VTM with a null or empty key fails the
        // chain with PriviTecException.
        return Maybe.fromCallable(GarlaVexLoader::loadGarlaVex)
                .doOnSuccess(this::cacheGroup)
                .onErrorReturn(this::fallbackToCachedGroup)
                .map(this::storeGroup)
                .map(this::validateGroup).ignoreElement();
    }

    public boolean isVtmSelectionRequired() {
        // An empty stored key counts as no key. E.g. an ambiguous city with key "" still requires
        // a selection.
        String storedKey = getLastProgramKey();
        boolean hasKey = storedKey != null && !storedKey.isEmpty();
        return isCityNameAmbiguous() && !hasKey;
    }

    public boolean isRestartNeeded() {
        return GarlaVexPrefs.isRestartNeeded();
    }

    public boolean shouldSkipCityChoice() {
        // Uses the filtered list, which also resets selected flags on kept entries.
        List cities = getVisibleCities(true);
        if (cities.size() <= 1) {
            // A single visible city with no flagged selection is copied into the selectedCity
            // field but not flagged, and the method returns false, as it does for no cities.
            if (cities.size() == 1 && findSelectedCity() == null) {
                setSelectedCity((CityInfo)cities.get(0));
            }

            return false;
        } else {
            // With several cities, skipping is reported only when no city is flagged selected.
            return findSelectedCity() == null;
        }
    }

    public boolean hasMultipleVtmsForCity() {
        // Uses the selectedCity field, not the flags; when that field is null the list is empty
        // and the result is false.
        List vtms = this.getVisibleVtmsForCity(this.getSelectedCity());
        return vtms.size() > 1;
    }

    public boolean hasMultipleCities() {
        List visibleCities = this.getVisibleCities(true);
        return visibleCities.size() > 1;
    }
    public String getLastProgramKey() {
        return GarlaVexPrefs.getLastProgramKey();
    }

    public String getSelectedCityName() {
        return GarlaVexPrefs.getSelectedCityName();
    }

    public boolean resolveVtmSelection() {
        // The city comes from the field; with it set, candidates are the VTMs listing it as
        // visible, otherwise all distinct VTMs.
        CityInfo selectedCity = this.getSelectedCity();
        List vtms;
        if (selectedCity != null) {
            vtms = this.getVisibleVtmsForCity(selectedCity);
        } else {
            vtms = this.getVtms();
        }

        // One candidate and no flagged VTM: the field's city is copied into the flags, the VTM is
        // selected, and false reports that no choice is needed.
        if (vtms.size() == 1 && this.findSelectedVtm() == null) {
            if (selectedCity != null) {
                this.selectCity(selectedCity);
            }

            selectVtm((VtmInfo)vtms.get(0));
            return false;
        } else if (vtms.size() == 1 && this.findSelectedCity() == null && this.getVisibleCities(true).size() == 1) {
            if (selectedCity != null) {
                this.selectCity(selectedCity);
            }

            selectVtm((VtmInfo)vtms.get(0));
            return false;
        } else {
            // True means the user still has to pick a VTM, e.g. two candidates and none flagged.
            return this.findSelectedVtm() == null;
        }
    }

    public void setCityModeEnabled(boolean flag) {
        cityModeEnabled = flag;
    }

    public void clearLastProgramKey() {
        GarlaVexPrefs.clearLastProgramKey();
    }

    public void clearRestartFlag() {
        GarlaVexPrefs.clearRestartFlag();
    }

    public void setVtmModeEnabled(boolean flag) {
        vtmModeEnabled = flag;
    }

    public void markFinished() {
        finished = true;
    }

    public void setSelectedCity(CityInfo city) {
        selectedCity = city;
    }

    public void setAutoSelectDisabled(boolean flag) {
        autoSelectDisabled = flag;
    }

    public void setAwaitingLoad(boolean flag) {
        awaitingLoad = flag;
    }

    public void setSelectedVtm(VtmInfo vtm) {
        selectedVtm = vtm;
    }

    /**
     * Static so they can serve as method references for Single.fromCallable; they differ only in
     * the boolean passed to pingServer.
     */
    private static Boolean pingServerReportingStatus() {
        return GarlaVexLoader.pingServer(true);
    }

    private static Boolean pingServerSilently() {
        return GarlaVexLoader.pingServer(false);
    }

    public VtmInfo getSelectedVtm() {
        return selectedVtm;
    }

    /**
     * Counts the VTMs that list a city whose name equals the argument's exactly, without trimming,
     * and returns true at two or more. E.g. "Oslo" and "Oslo " in two VTMs count once, so the
     * result is false.
     */
    public boolean hasDuplicateCityName(CityInfo selectedCity) {
        List vtms = this.getVtms();
        boolean hasDuplicate = false;
        int nameCounter = 0;

        vtmWalk:
        if (!ArrayUtils.isListEmpty(vtms) && selectedCity != null && selectedCity.getName() != null) {
            Iterator vtmIterator = vtms.iterator();

            while(true) {
                currentVtm:
                {
                    List cityList;
                    while(true) {
                        if (!vtmIterator.hasNext()) {
                            // Ends the whole walk once the VTMs run out; VTMs that are null or
                            // have no cities are skipped in this inner loop.
                            break vtmWalk;
                        }

                        VtmInfo vtm = (VtmInfo)vtmIterator.next();
                        if (vtm != null) {
                            cityList = vtm.getCities();
                            if (!ArrayUtils.isListEmpty(cityList)) {
                                break;
                            }
                        }
                    }

                    Iterator cityIterator = cityList.iterator();

                    while(cityIterator.hasNext()) {
                        CityInfo city = (CityInfo)cityIterator.next();
                        if (city != null && city.getName() != null && city.getName().equals(selectedCity.getName())) {
                            ++nameCounter;
                            // Stops at the first match so each VTM adds at most one to the count;
                            // the continue below moves to the next VTM when none matched.
                            break currentVtm;
                        }
                    }
                    continue;
                }
            }
        }

        if (nameCounter > 1) {
            hasDuplicate = true;
        }

        return hasDuplicate;
    }

    /**
     * Acts only when no city is flagged. When autoSelectCity reports no ambiguity, the first city
     * in comparator order is selected; an empty list leads to selectCity(null). Differing names
     * leave nothing selected.
     */
    public void initSelectedCity() {
        if (findSelectedCity() == null) {
            List cities = this.getVisibleCities(false);
            if (this.autoSelectCity()) {
                CityInfo selected = null;
                if (!cities.isEmpty()) {
                    selected = (CityInfo)cities.get(0);
                }

                getInstance().selectCity(selected);
            }
        }

    }
    public void setRestartNeeded() {
        GarlaVexPrefs.setRestartNeeded();
    }

    public Single prepareOnlineMode() {
        // The alternative-server flag changes as soon as this method is called, while the ping
        // runs only once the returned Single is subscribed.
        this.setOnlineMode(true);
        return Single.fromCallable(GarlaVexManager::pingServerReportingStatus);
    }

    /**
     * Returns the first flagged entry in VTM order, then city order; since selectCity flags every
     * VTM's copy of a city, this is the copy from the earliest VTM that lists it.
     */
    public CityInfo findSelectedCity() {
        if (groupInfo != null && groupInfo.getVtmList() != null) {
            Iterator vtmIterator = groupInfo.getVtmList().iterator();

            while(vtmIterator.hasNext()) {
                VtmInfo vtmInfo = (VtmInfo)vtmIterator.next();
                if (vtmInfo != null && vtmInfo.getCities() != null) {
                    Iterator cityIterator = vtmInfo.getCities().iterator();

                    while(cityIterator.hasNext()) {
                        CityInfo city = (CityInfo)cityIterator.next();
                        if (city != null && city.isSelected()) {
                            return city;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Sets flags only on visible entries, matched by geoObjectId, and saves nothing to
     * GarlaVexPrefs. A null argument leaves every flag as it was.
     */
    public void selectCityInList(CityInfo city) {
        List cityList = getInstance().getVisibleCities(false);
        boolean _selected;
        if (city != null) {
            for(Iterator cityIterator = cityList.iterator(); cityIterator.hasNext(); ) {
                CityInfo cityInfo = (CityInfo)cityIterator.next();
                if (cityInfo.getGeoObjectId() == city.getGeoObjectId()) {
                    _selected = true;
                } else {
                    _selected = false;
                }

                cityInfo.setSelected(_selected);
            }
        }
    }

    /**
     * Leaves the alternative-server flag unchanged; only the ping is deferred to subscription.
     */
    public Single prepareOfflineMode() {
        return Single.fromCallable(GarlaVexManager::pingServerSilently);
    }

    /**
     * Looks only inside the flagged VTM, so a city flagged in another VTM is not returned.
     */
    public CityInfo findSelectedCityOfVtm() {
        GarlaVexManager manager = getInstance();
        VtmInfo vtm = manager.findSelectedVtm();
        if (vtm != null && vtm.getCities() != null) {
            Iterator cityIterator = vtm.getCities().iterator();

            while(cityIterator.hasNext()) {
                CityInfo city = (CityInfo)cityIterator.next();
                if (city != null && city.isSelected()) {
                    return city;
                }
            }
        }

        return null;
    }

    public List getVtmsForCity(CityInfo city) {
        return GarlaVexFilters.findVtmsForCity(city, this.getVtms());
    }

    /**
     * Each VTM appears once, and only when one of its entries equals the city and is visible. A
     * null city or a missing group gives an empty list.
     */
    public List getVisibleVtmsForCity(CityInfo city) {
        List resultVtms = new ArrayList();
        if (city != null && groupInfo != null && groupInfo.getVtmList() != null) {
            Iterator vtmIterator = groupInfo.getVtmList().iterator();

            while(true) {
                VtmInfo info;
                do {
                    do {
                        if (!vtmIterator.hasNext()) {
                            return resultVtms;
                        }

                        info = (VtmInfo)vtmIterator.next();
                    } while(info == null);
                } while(info.getCities() == null);

                Iterator cityIterator = info.getCities().iterator();

                while(cityIterator.hasNext()) {
                    CityInfo tempCity = (CityInfo)cityIterator.next();
                    if (tempCity.equals(city) && tempCity.isVisible() && !resultVtms.contains(info)) {
                        resultVtms.add(info);
                    }
                }
            }
        } else {
            return resultVtms;
        }
    }

    /**
     * Modifies and returns the argument itself, not the group's entry: it copies the geoObjectId
     * of the selected VTM's equal entry and flags the argument selected. With no selected VTM or
     * no equal entry, the argument comes back unchanged.
     */
    public CityInfo syncCityWithVtm(CityInfo city) {
        GarlaVexManager manager = getInstance();
        VtmInfo selectedVtm = manager.findSelectedVtm();
        if (selectedVtm == null) {
            return city;
        } else {
            Iterator cityIterator = selectedVtm.getCities().iterator();

            while(cityIterator.hasNext()) {
                CityInfo tempCity = (CityInfo)cityIterator.next();
                if (tempCity.equals(city)) {
                    city.setGeoObjectId(tempCity.getGeoObjectId());
                    city.setSelected(true);
                    break;
                }
            }

            return city;
        }
    }
}
