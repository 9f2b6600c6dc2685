/*
 * Stateless helpers over the VTM list of a group: one picks the selected VTM and one finds the
 * VTMs that list a given city among their visible cities.
 */
package com.zenrenix.taxophone.provider.vtm_group_provider.internal;

import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.GarlaVexInfo;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;

import java.util.ArrayList;
import java.util.List;

public abstract class GarlaVexFilters {

    /**
     * The first VTM flagged as selected becomes the result, and every later entry has its flag
     * cleared, so at most one stays selected. For example, flags false, true, true return the
     * second entry and clear the third. A null group or list gives null.
     */
    public static VtmInfo findSelectedVtm(GarlaVexInfo garlaVex) {
        VtmInfo selectedVtm = null;
        boolean isItemSelected = false;

        if(garlaVex != null && garlaVex.getVtmList() != null) {
            for (VtmInfo vtm : garlaVex.getVtmList()) {
                if (!isItemSelected) {
                    if (vtm != null && vtm.isSelected()) {
                        isItemSelected = true;
                        selectedVtm = vtm;
                    }
                }else {
                    vtm.setSelected(false);
                }
            }
        }

        // When no entry is flagged, the first element is returned as a fallback without setting
        // its flag; that element may itself be null.
        if(selectedVtm == null && garlaVex != null && garlaVex.getVtmList() != null && !garlaVex.getVtmList().isEmpty())
            return garlaVex.getVtmList().get(0);

        return selectedVtm;
    }

    /**
     * Membership is decided by CityInfo.equals against the VTM's visible cities only, so a city
     * hidden in one VTM does not match it. The result keeps the order of vtmList and is empty,
     * never null, when nothing matches.
     */
    public static List<VtmInfo> findVtmsForCity(CityInfo city, List<VtmInfo> vtmList) {
        final List<VtmInfo> result = new ArrayList<>();

        if (city == null || vtmList == null || vtmList.isEmpty()) {
            return result;
        }

        for(final VtmInfo vtmInfo: vtmList) {
            if(vtmInfo != null) {
                final List<CityInfo> cityList = filterVisibleCities(vtmInfo.getCities());
                if (cityList != null && cityList.contains(city)) {
                    result.add(vtmInfo);
                }
            }
        }

        return result;
    }

    /**
     * A null or empty input is returned as it is; otherwise a new list holds only the non-null
     * cities whose visible flag is set.
     */
    private static List<CityInfo> filterVisibleCities(List<CityInfo> cityList) {
        if (cityList == null || cityList.isEmpty()) {
            return cityList;
        }

        final List<CityInfo> visibleList = new ArrayList<>();

        for (CityInfo city: cityList) {
            if (city != null && city.isVisible()) {
                visibleList.add(city);
            }
        }

        return visibleList;
    }
}
