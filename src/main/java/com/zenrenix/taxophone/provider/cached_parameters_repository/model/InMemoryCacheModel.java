/*
 * Holds one snapshot of five loaded results in plain mutable fields: the timestamped taxi company,
 * GarlaVexInfo, requirements, crew types and customization. There is no validation or
 * synchronization. Every getter returns null until its matching setter has been called, and the
 * setters accept null, so callers must null-check each part on its own.
 */
package com.zenrenix.taxophone.provider.cached_parameters_repository.model;

import androidx.annotation.Keep;

import com.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;
import com.zenrenix.taxophone.provider.customization_provider.models.Customization;
import com.zenrenix.taxophone.provider.requirements_provider.models.ListRequirements;
import com.zenrenix.taxophone.provider.taxi_company_provider.models.TaxiCompanyTimestamped;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.GarlaVexInfo;

@Keep
public class InMemoryCacheModel {

    /**
     * The fields are independent: setting one never clears or checks another, so a snapshot can
     * mix parts that were set at different times.
     */
    private TaxiCompanyTimestamped taxiCompanyTimestamped;
    private GarlaVexInfo garlaVexInfo;
    private ListRequirements listRequirements;
    private ListCrewTypes listCrewTypes;
    private Customization customization;

    public Customization getCustomization() {
        return customization;
    }

    public ListCrewTypes getListCrewTypes() {
        return listCrewTypes;
    }

    public ListRequirements getListRequirements() {
        return listRequirements;
    }

    public TaxiCompanyTimestamped getTaxiCompanyTimestamped() {
        return taxiCompanyTimestamped;
    }

    public GarlaVexInfo getGarlaVexInfo() {
        return garlaVexInfo;
    }

    public void setCustomization(Customization customization) {
        this.customization = customization;
    }

    public void setListCrewTypes(ListCrewTypes listCrewTypes) {
        this.listCrewTypes = listCrewTypes;
    }

    public void setListRequirements(ListRequirements listRequirements) {
        this.listRequirements = listRequirements;
    }

    public void setTaxiCompanyTimestamped(TaxiCompanyTimestamped taxiCompanyTimestamped) {
        this.taxiCompanyTimestamped = taxiCompanyTimestamped;
    }

    public void setGarlaVexInfo(GarlaVexInfo garlaVexInfo) {
        this.garlaVexInfo = garlaVexInfo;
    }
}
