/*
 * Contract for a keyed parameter cache: load and save crew types and requirements, save
 * customization and read it through getCustomization, and load taxi company data, which has no
 * save here.
 */
package cache.store;

import com.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;
import com.zenrenix.taxophone.provider.customization_provider.models.Customization;
import com.zenrenix.taxophone.provider.requirements_provider.models.ListRequirements;
import com.zenrenix.taxophone.provider.taxi_company_provider.models.TaxiCompanyTimestamped;

public interface ParameterCache {
    ListCrewTypes loadCrewTypes(String str);

    ListRequirements loadRequirements(String str);

    void saveCustomization(Customization customization, String str);

    TaxiCompanyTimestamped loadTaxiCompany(String str);

    void saveCrewTypes(ListCrewTypes listCrewTypes, String str);

    void saveRequirements(ListRequirements listRequirements, String str);

    Customization getCustomization(String str);
}
