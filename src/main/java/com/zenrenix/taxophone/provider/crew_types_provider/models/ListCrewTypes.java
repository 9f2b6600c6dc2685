/*
 * Pairs a list of crew types with a timestamp as cacheable data. Two instances are equal when
 * their timestamps match and each list contains every element of the other.
 */
package com.zenrenix.taxophone.provider.crew_types_provider.models;

import androidx.annotation.Keep;

import com.zenrenix.taxophone.provider.cached_parameters_repository.model.CacheableData;

import java.util.List;

@Keep
public class ListCrewTypes extends CacheableData {

    private final long timestamp;
    private List<CrewType> crewTypes;

    /**
     * The Long argument is unboxed into a long field, so it must not be null.
     */
    public ListCrewTypes(Long timestamp, List<CrewType> crewTypes) {
        this.timestamp = timestamp;
        this.crewTypes = crewTypes;
    }

    private void setCrewTypes(List<CrewType> crewTypes) {
        this.crewTypes = crewTypes;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ListCrewTypes listCrewTypes = (ListCrewTypes) o;
        // Two null lists compare by timestamp alone, and a single null list is unequal. Otherwise
        // containsAll runs in both directions using CrewType.equals (id and name), so order and
        // duplicates are ignored: [A, B] equals [B, A, A] at the same timestamp.
        if (crewTypes == null && listCrewTypes.crewTypes == null) {
            return timestamp == listCrewTypes.timestamp;
        }
        return crewTypes != null && listCrewTypes.crewTypes != null && timestamp == listCrewTypes.timestamp &&
                crewTypes.containsAll(listCrewTypes.crewTypes) && listCrewTypes.crewTypes.containsAll(crewTypes);
    }

    public List<CrewType> getCrewTypes() {
        return crewTypes;
    }

    public long getTimestamp() {
        return timestamp;
    }

}
