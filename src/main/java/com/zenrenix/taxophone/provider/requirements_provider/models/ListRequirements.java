/*
 * Pairs a list of Requirement entries with a long timestamp as CacheableData. Values go in through
 * the two-argument constructor or the setters and come back unchanged from the getters.
 */
package com.zenrenix.taxophone.provider.requirements_provider.models;

import androidx.annotation.Keep;

import com.zenrenix.taxophone.provider.cached_parameters_repository.model.CacheableData;

import java.util.List;

@Keep
public class ListRequirements extends CacheableData {
    private List<Requirement> requirements;
    private long timestamp;

    public ListRequirements() {
    }

    /**
     * The boxed Long is unboxed into the primitive field, so passing a null timestamp throws
     * NullPointerException.
     */
    public ListRequirements(Long timestamp, List<Requirement> requirements) {
        this.timestamp = timestamp;
        this.requirements = requirements;
    }

    public List<Requirement> getRequirements() {
        return requirements;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setRequirements(List<Requirement> requirements) {
        this.requirements = requirements;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
