/*
 * Holds parameter sets in memory, one InMemoryCacheModel per string key carrying all five kinds
 * together. Each save fetches or creates the key's model, sets one part and stores it back, so the
 * other parts for that key are kept. Each load reads one part and returns null when the key has no
 * model, because the failed dereference is caught. Nothing is persisted, so contents last only as
 * long as this instance.
 */
package cache.store;

import com.zenrenix.taxophone.provider.cached_parameters_repository.model.InMemoryCacheModel;
import com.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;
import com.zenrenix.taxophone.provider.customization_provider.models.Customization;
import com.zenrenix.taxophone.provider.requirements_provider.models.ListRequirements;
import com.zenrenix.taxophone.provider.taxi_company_provider.models.TaxiCompanyTimestamped;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.GarlaVexInfo;

import java.util.HashMap;
import java.util.Map;

public class MemoryParameterCache extends ParameterCacheBase {
    /**
     * Raw map from key to InMemoryCacheModel; every read casts the value, so only such models may
     * be stored in it.
     */
    private Map models = new HashMap();

    @Override
    public ListCrewTypes loadCrewTypes(String str) {
        // A missing key yields a null model, and the NullPointerException it causes is caught; any
        // other exception also ends in null.
        try {
            return ((InMemoryCacheModel) this.models.get(str)).getListCrewTypes();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Group info is kept alongside the interface data in the same per-key model but is not part of
     * ParameterCache.
     */
    public GarlaVexInfo loadGroupInfo(String str) {
        try {
            return ((InMemoryCacheModel) this.models.get(str)).getGarlaVexInfo();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public ListRequirements loadRequirements(String str) {
        try {
            return ((InMemoryCacheModel) this.models.get(str)).getListRequirements();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void saveCustomization(Customization customization, String str) {
        // Reusing the existing model keeps earlier parts: saveCustomization(c, "k") followed by
        // saveCrewTypes(t, "k") leaves one model for "k" holding both c and t.
        InMemoryCacheModel inMemoryCacheModel = (InMemoryCacheModel) this.models.get(str);
        if (inMemoryCacheModel == null) {
            inMemoryCacheModel = new InMemoryCacheModel();
        }
        inMemoryCacheModel.setCustomization(customization);
        // The put is needed for a newly created model; for an existing one it just replaces the
        // entry with the same object.
        this.models.put(str, inMemoryCacheModel);
    }

    public void saveGroupInfo(GarlaVexInfo garlaVexInfo, String str) {
        InMemoryCacheModel inMemoryCacheModel = (InMemoryCacheModel) this.models.get(str);
        if (inMemoryCacheModel == null) {
            inMemoryCacheModel = new InMemoryCacheModel();
        }
        inMemoryCacheModel.setGarlaVexInfo(garlaVexInfo);
        this.models.put(str, inMemoryCacheModel);
    }

    @Override
    public TaxiCompanyTimestamped loadTaxiCompany(String str) {
        try {
            return ((InMemoryCacheModel) this.models.get(str)).getTaxiCompanyTimestamped();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Not declared in ParameterCache, which only loads taxi company data; it fills the part read
     * by loadTaxiCompany.
     */
    public void saveTaxiCompany(TaxiCompanyTimestamped taxiCompanyTimestamped, String str) {
        InMemoryCacheModel inMemoryCacheModel = (InMemoryCacheModel) this.models.get(str);
        if (inMemoryCacheModel == null) {
            inMemoryCacheModel = new InMemoryCacheModel();
        }
        inMemoryCacheModel.setTaxiCompanyTimestamped(taxiCompanyTimestamped);
        this.models.put(str, inMemoryCacheModel);
    }

    @Override
    public void saveCrewTypes(ListCrewTypes listCrewTypes, String str) {
        InMemoryCacheModel inMemoryCacheModel = (InMemoryCacheModel) this.models.get(str);
        if (inMemoryCacheModel == null) {
            inMemoryCacheModel = new InMemoryCacheModel();
        }
        inMemoryCacheModel.setListCrewTypes(listCrewTypes);
        this.models.put(str, inMemoryCacheModel);
    }

    @Override
    public void saveRequirements(ListRequirements listRequirements, String str) {
        InMemoryCacheModel inMemoryCacheModel = (InMemoryCacheModel) this.models.get(str);
        if (inMemoryCacheModel == null) {
            inMemoryCacheModel = new InMemoryCacheModel();
        }
        inMemoryCacheModel.setListRequirements(listRequirements);
        this.models.put(str, inMemoryCacheModel);
    }

    /**
     * Customization is read with a get-prefixed name, but like the loaders it returns null for an
     * unknown key.
     */
    @Override
    public Customization getCustomization(String str) {
        try {
            return ((InMemoryCacheModel) this.models.get(str)).getCustomization();
        } catch (Exception e) {
            return null;
        }
    }
}
