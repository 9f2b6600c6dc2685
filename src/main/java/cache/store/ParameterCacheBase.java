/*
 * Adds "current VTM" helpers over any ParameterCache: each asks GarlaVexManager for the selected
 * VTM and passes its key to the subclass's load or save. The fallbacks differ when nothing is
 * selected. Customization falls back to the stored LastProgramKey preference and crew types to the
 * manager's last program key. The remaining helpers return null or do nothing.
 */
package cache.store;

import com.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;
import com.zenrenix.taxophone.provider.customization_provider.models.Customization;
import com.zenrenix.taxophone.provider.requirements_provider.models.ListRequirements;
import com.zenrenix.taxophone.provider.taxi_company_provider.models.TaxiCompanyTimestamped;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;

import app.prefs.PreferencesStore;
import app.garlavex.GarlaVexManager;

public abstract class ParameterCacheBase implements ParameterCache {
    private String readLastProgramKey() {
        return PreferencesStore.getString("LastProgramKey");
    }

    private String currentSessionKey() {
        return GarlaVexManager.getInstance().getLastProgramKey();
    }

    /**
     * The VTM's own key is used only when it is non-null and non-empty; otherwise the stored
     * preference is returned, which may itself be null or empty.
     */
    private String resolveVtmKey(VtmInfo vtm) {
        if (vtm != null && vtm.getKey() != null && !vtm.getKey().isEmpty()) {
            return vtm.getKey();
        }
        return readLastProgramKey();
    }

    private boolean hasSessionKey() {
        // True only when the manager reports a non-null, non-empty last program key.
        return currentSessionKey() != null && !currentSessionKey().isEmpty();
    }

    /**
     * Get customization for currently selected VTM.
     */
    public Customization currentCustomization() {
        VtmInfo selectedVtm = GarlaVexManager.getInstance().findSelectedVtm();
        String vtmKey = resolveVtmKey(selectedVtm);
        // A null or empty key from both sources ends the lookup without touching storage.
        if (vtmKey == null || vtmKey.isEmpty()) {
            return null;
        }
        return getCustomization(vtmKey);
    }

    /**
     * Get crew types for currently selected VTM.
     */
    public ListCrewTypes currentCrewTypes() {
        VtmInfo selectedVtm = GarlaVexManager.getInstance().findSelectedVtm();
        String vtmKey;
        // Unlike currentCustomization, a selected VTM's key is passed on as is, even if null or
        // empty; the manager's key is used only when no VTM is selected.
        if (selectedVtm != null) {
            vtmKey = selectedVtm.getKey();
        } else {
            if (!hasSessionKey()) {
                return null;
            }
            vtmKey = currentSessionKey();
        }
        return loadCrewTypes(vtmKey);
    }

    /**
     * Get requirements for currently selected VTM.
     */
    public ListRequirements currentRequirements() {
        VtmInfo selectedVtm = GarlaVexManager.getInstance().findSelectedVtm();
        // There is no fallback key here: without a selected VTM the result is null.
        if (selectedVtm != null) {
            return loadRequirements(selectedVtm.getKey());
        }
        return null;
    }

    /**
     * Get taxi company info for currently selected VTM.
     */
    public TaxiCompanyTimestamped currentTaxiCompany() {
        VtmInfo selectedVtm = GarlaVexManager.getInstance().findSelectedVtm();
        if (selectedVtm != null) {
            return loadTaxiCompany(selectedVtm.getKey());
        }
        return null;
    }

    /**
     * Save customization for currently selected VTM.
     */
    public void saveCurrentCustomization(Customization customization) {
        VtmInfo selectedVtm = GarlaVexManager.getInstance().findSelectedVtm();
        // With no selected VTM the save is skipped and nothing reports it; the same holds for the
        // other two save helpers below.
        if (selectedVtm != null) {
            saveCustomization(customization, selectedVtm.getKey());
        }
    }

    /**
     * Save crew types for currently selected VTM.
     */
    public void saveCurrentCrewTypes(ListCrewTypes crewTypes) {
        VtmInfo selectedVtm = GarlaVexManager.getInstance().findSelectedVtm();
        if (selectedVtm != null) {
            saveCrewTypes(crewTypes, selectedVtm.getKey());
        }
    }

    /**
     * Save requirements for currently selected VTM.
     */
    public void saveCurrentRequirements(ListRequirements requirements) {
        VtmInfo selectedVtm = GarlaVexManager.getInstance().findSelectedVtm();
        if (selectedVtm != null) {
            saveRequirements(requirements, selectedVtm.getKey());
        }
    }
}
