/*
 * A process-wide singleton that filters requirement lists by crew type. It remembers the
 * switched-on requirements in a map keyed by id and kept in switch-on order. The select methods
 * only read the lists passed in and always return new lists. Only setEnabled, clearSelections and
 * resetSelections change the shared state, which every caller reaches through getInstance.
 */
package selector;

import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Picks the order requirements (attributes) that apply to a crew type, and keeps the ones the
 * client switched on. A requirement applies to the crew groups it names; one naming none applies
 * to every group.
 */
public class RequirementsSelector {

    private static RequirementsSelector instance;

    // The requirements switched on, by requirement id.
    private final Map<Long, Requirement> enabled = new LinkedHashMap<>();

    public static synchronized RequirementsSelector getInstance() {
        if (instance == null) {
            instance = new RequirementsSelector();
        }
        return instance;
    }

    /**
     * Example: groups [2, 5] apply to crew type id 5 but not to id 3 or to a null crew type; null
     * or empty groups apply to everything, even a null crew type.
     */
    private static boolean appliesTo(Requirement requirement, CrewType crewType) {
        List<Integer> groups = requirement.getCrewGroups();
        return groups == null || groups.isEmpty()
                || (crewType != null && groups.contains(crewType.getCrewTypeId()));
    }

    /**
     * The order requirements of the crew type; none without a crew type.
     */
    public List<Requirement> selectByCrewType(List<Requirement> all, CrewType crewType) {
        List<Requirement> result = new ArrayList<>();
        // A null list also gives an empty result; the returned list is always a new one that the
        // caller may modify.
        if (all == null || crewType == null) {
            return result;
        }
        for (Requirement requirement : all) {
            // Null entries and requirements that cannot be used in orders are skipped.
            if (requirement != null && requirement.isCanUseInOrders() && appliesTo(requirement, crewType)) {
                result.add(requirement);
            }
        }
        return result;
    }

    /**
     * As selectByCrewType; without a crew type, the requirements of any of the crew types. With
     * withSelectedOnly only the ones switched on.
     */
    public List<Requirement> selectAvailable(List<Requirement> all, List<CrewType> crewTypes, CrewType crewType,
                                             boolean withSelectedOnly) {
        List<Requirement> result = new ArrayList<>();
        if (crewType != null) {
            result.addAll(selectByCrewType(all, crewType));
        } else if (crewTypes != null) {
            for (CrewType type : crewTypes) {
                for (Requirement requirement : selectByCrewType(all, type)) {
                    // contains relies on Requirement equality, so a requirement found under
                    // several crew types appears once, at the place it was first found.
                    if (!result.contains(requirement)) {
                        result.add(requirement);
                    }
                }
            }
        }
        if (withSelectedOnly) {
            // The match is by id, so a different object that carries a switched-on id still passes
            // the filter.
            result.removeIf(requirement -> !enabled.containsKey(requirement.getRequirementId()));
        }
        return result;
    }

    /**
     * The switched-on requirements that apply to the crew type; never null.
     */
    public List getCrewTypeRequirements(CrewType crewType) {
        List<Requirement> result = new ArrayList<>();
        // Iteration follows switch-on order; with a null crew type only requirements that name no
        // groups are returned.
        for (Requirement requirement : enabled.values()) {
            if (appliesTo(requirement, crewType)) {
                result.add(requirement);
            }
        }
        return result;
    }

    public Requirement findRequirement(List<Requirement> all, CrewType crewType) {
        List<Requirement> requirements = selectByCrewType(all, crewType);
        // The first match in list order, or null when nothing matches or the crew type is null.
        return requirements.isEmpty() ? null : requirements.get(0);
    }

    public void setEnabled(Requirement requirement, boolean isEnabled) {
        if (requirement == null) {
            return;
        }
        if (isEnabled) {
            // Enabling an id again replaces the stored object but keeps its original place in the
            // order.
            enabled.put(requirement.getRequirementId(), requirement);
        } else {
            enabled.remove(requirement.getRequirementId());
        }
    }

    public void clearSelections() {
        // Forgets the selections only; the Requirement objects keep whatever values they hold.
        enabled.clear();
    }

    /**
     * Also puts the switched-on requirements back to their default values.
     */
    public void resetSelections() {
        for (Requirement requirement : enabled.values()) {
            requirement.restoreDefault();
        }
        enabled.clear();
    }
}
