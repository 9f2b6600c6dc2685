/*
 * Two-tier cache for company data keyed by a VTM or company key, with an in-memory
 * MemoryParameterCache in front of a file-backed FileParameterCache. Each load asks memory first
 * and falls back to the file layer only when memory returns null; a file hit is returned without
 * being copied back into memory. Each save writes to memory, then to file, so both layers receive
 * it. Both layers are created lazily on first use, and clearAll or removeRemote drop the
 * references so the next access builds fresh instances.
 */
package app.storage;

import com.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;
import com.zenrenix.taxophone.provider.customization_provider.models.Customization;
import com.zenrenix.taxophone.provider.requirements_provider.models.ListRequirements;
import com.zenrenix.taxophone.provider.taxi_company_provider.models.TaxiCompanyTimestamped;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.GarlaVexInfo;

import cache.store.FileParameterCache;
import cache.store.MemoryParameterCache;
import cache.store.ParameterCacheBase;

public class CacheProvider extends ParameterCacheBase {

    private static CacheProvider instance;

    private FileParameterCache remoteCache;

    private MemoryParameterCache localCache;

    /**
     * Double-checked locking: the lock is taken only while no instance exists, and the second
     * check stops two threads that both saw null from each creating one.
     */
    public static CacheProvider getInstance() {
        if (instance == null) {
            synchronized (CacheProvider.class) {
                if (instance == null) {
                    instance = new CacheProvider();
                }
            }
        }
        return instance;
    }

    /**
     * Lazily built and reset to null by clearAll and removeRemote, after which the next call
     * creates a new file cache.
     */
    private FileParameterCache remoteCache() {
        if (remoteCache == null) {
            remoteCache = new FileParameterCache();
        }

        return remoteCache;
    }

    private MemoryParameterCache localCache() {
        if (localCache == null) {
            localCache = new MemoryParameterCache();
        }

        return localCache;
    }

    @Override
    public ListCrewTypes loadCrewTypes(String vtmKey) {
        // A null from memory counts as a miss; if the file layer also returns null, the caller
        // gets null.
        ListCrewTypes types = localCache().loadCrewTypes(vtmKey);
        if (types == null) types = remoteCache().loadCrewTypes(vtmKey);

        return types;
    }

    @Override
    public ListRequirements loadRequirements(String vtmKey) {
        ListRequirements requirements = localCache().loadRequirements(vtmKey);
        if (requirements == null) requirements = remoteCache().loadRequirements(vtmKey);

        return requirements;
    }

    @Override
    public void saveCustomization(Customization customization, String companyKey) {
        localCache().saveCustomization(customization, companyKey);
        remoteCache().saveCustomization(customization, companyKey);
    }

    @Override
    public TaxiCompanyTimestamped loadTaxiCompany(String vtmKey) {
        TaxiCompanyTimestamped taxiCompany = localCache().loadTaxiCompany(vtmKey);
        if (taxiCompany == null) taxiCompany = remoteCache().loadTaxiCompany(vtmKey);

        return taxiCompany;
    }

    @Override
    public void saveCrewTypes(ListCrewTypes data, String vtmKey) {
        localCache().saveCrewTypes(data, vtmKey);
        remoteCache().saveCrewTypes(data, vtmKey);
    }

    @Override
    public void saveRequirements(ListRequirements data, String vtmKey) {
        localCache().saveRequirements(data, vtmKey);
        remoteCache().saveRequirements(data, vtmKey);
    }

    @Override
    public Customization getCustomization(String companyKey) {
        Customization customization = localCache().getCustomization(companyKey);
        if (customization == null) customization = remoteCache().getCustomization(companyKey);

        return customization;
    }

    /**
     * Only drops the two references; this call itself deletes nothing that is stored.
     */
    public void clearAll() {
        remoteCache = null;
        localCache = null;
    }

    /**
     * Drops the selected VTM's customization from memory and file alike, so the next read finds
     * none.
     */
    public void clearCustomization() {
        saveCurrentCustomization(null);
    }

    /**
     * Deletes the files kept for this key, then discards the file layer so the next access starts
     * from a new instance. The memory layer keeps its entries.
     */
    public void removeRemote(String companyKey) {
        remoteCache().deleteCachedFiles(companyKey);
        remoteCache = null;
    }

    public GarlaVexInfo getGarlaVexInfo(String companyKey) {
        GarlaVexInfo garlaVexInfo = localCache().loadGroupInfo(companyKey);
        if (garlaVexInfo == null) garlaVexInfo = remoteCache().loadGroupInfo(companyKey);

        return garlaVexInfo;
    }

    public void saveGarlaVexInfo(GarlaVexInfo garlaVexInfo, String companyKey) {
        localCache().saveGroupInfo(garlaVexInfo, companyKey);
        remoteCache().saveGroupInfo(garlaVexInfo, companyKey);
    }

    public void saveTaxiCompany(TaxiCompanyTimestamped data, String vtmKey) {
        localCache().saveTaxiCompany(data, vtmKey);
        remoteCache().saveTaxiCompany(data, vtmKey);
    }
}
