/*
 * Keeps one hash set of requirements per CrewType, plus a separate pool of pending requirements
 * that have not been sent. putRequirement stores copies and replaces any equal entry, while
 * setRequirements swaps in a whole set. moveRequirements carries values edited under one crew type
 * over to a new list. The getters return filtered lists, or null when nothing is stored.
 * Requirement equality, used by the sets and by contains, decides what counts as the same
 * requirement.
 */
package com.zenrenix.taxophone.provider.requirements_provider.internal

import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement
import java.util.HashMap
import java.util.HashSet

class RequirementsStore {

    /**
     * Both maps stay null until the first write; each reader treats null like empty.
     */
    private var requirementsByCrew: HashMap<CrewType, HashSet<Requirement>>? = null
    private var pendingRequirements: HashSet<Requirement>? = null


    // поиск уже измененного значения требование, если его нет вернуть значение с сервера
    private fun resolveValue(
        requirements: HashSet<Requirement>?,
        newReq: Requirement
    ): Requirement.Value {
        if (requirements.isNullOrEmpty()) {
            return newReq.value
        }

        // A linear scan by equality returns the stored instance, whose value may already be
        // edited.
        requirements.forEach { req ->
            if (req == newReq) {
                return req.value
            }
        }

        return newReq.value
    }

    // кладет (или замещает) требование для определенной опции
    fun putRequirement(crewType: CrewType, requirement: Requirement) {
        if (requirementsByCrew == null) {
            requirementsByCrew = HashMap()
        }

        val foundCrewRequirements = requirementsByCrew!![crewType]
        if (foundCrewRequirements == null) {
            val crewRequirements = HashSet<Requirement>()
            // Stores a new Requirement built from the argument, not the caller's instance.
            crewRequirements.add(Requirement(requirement))
            requirementsByCrew!![crewType] = crewRequirements

        } else {
            // HashSet.add keeps an existing equal element, so without this removal the old entry
            // and its value would stay.
            foundCrewRequirements.remove(requirement)
            foundCrewRequirements.add(Requirement(requirement))
        }
    }

    // кладет (или замещает) каждое требование списка для определенной опции
    fun putRequirements(crewType: CrewType, requirements: List<Requirement>) {
        requirements.forEach { putRequirement(crewType, it) }
    }

    // записывает требования для опции в полном формате
    fun setRequirements(crewType: CrewType, requirements: List<Requirement>?) {
        if (requirementsByCrew == null) {
            requirementsByCrew = HashMap()
        }

        if (requirementsByCrew!![crewType] != null) {
            requirementsByCrew!!.remove(crewType)
        }

        // A null list leaves the crew type with no entry, so getRequirements then returns null for
        // it.
        if (requirements != null) {
            requirementsByCrew!![crewType] = HashSet<Requirement>(requirements)
        }
    }

    // чистит все неотправленные требования к заказу
    fun clearPending() {
        pendingRequirements?.clear()
    }

    /**
     * A null crewType clears the requirements of every crew type.
     */
    fun clearCrewRequirements(crewType: CrewType?) {
        if (crewType != null) {
            requirementsByCrew?.remove(crewType)
        } else {
            requirementsByCrew?.clear()
        }
    }

    // Перемещает требования с одной опции на другую
    fun moveRequirements(oldCrewType: CrewType?,
                         newCrewType: CrewType?,
                         requirements: List<Requirement>?) {

        if (requirementsByCrew == null ||
            oldCrewType == null || newCrewType == null) {
            return
        }

        if (!requirements.isNullOrEmpty()) {
            val oldCrewRequirements: HashSet<Requirement>? = requirementsByCrew!![oldCrewType]

            if (!oldCrewRequirements.isNullOrEmpty()) {
                requirements.forEach { req ->
                    if (oldCrewRequirements.contains(req)) {
                        // Mutates the caller's objects. If the old set holds an equal requirement
                        // with an edited value, the incoming one takes that value in place of the
                        // server value.
                        req.value = resolveValue(oldCrewRequirements, req)
                    }
                }
            }

            // The caller's instances are stored directly and replace any set already held for
            // newCrewType.
            requirementsByCrew!![newCrewType] = HashSet(requirements)
        }

        // The old entry is dropped even when requirements is null or empty, in which case
        // newCrewType gets nothing.
        requirementsByCrew!!.remove(oldCrewType)
    }

    fun getPendingRequirements(onlyChanged: Boolean): List<Requirement>? {
        if (!pendingRequirements.isNullOrEmpty()) {

            return pendingRequirements
                ?.toMutableList()
                ?.filter {
                    // With onlyChanged, only entries whose value reports a change are kept; the
                    // result can be an empty list rather than null.
                    if (onlyChanged) it.value.isValueChanged()
                    else true
                }
        }

        return null
    }

    fun getRequirements(crewType: CrewType?, onlyChanged: Boolean): List<Requirement>? {
        if (requirementsByCrew == null) {
            return null
        }

        // A null crewType is looked up as a null key, which HashMap allows.
        val crewRequirements: HashSet<Requirement>? = requirementsByCrew!![crewType]
        if (!crewRequirements.isNullOrEmpty()) {

            return crewRequirements
                .toMutableList()
                .filter { it.requirementId > 0 }
                .filter {
                    if (onlyChanged) it.value.isValueChanged()
                    else true
                }
        }

        return null
    }

    fun restoreDefaults(crewTypeSelected: CrewType?, restoreRequirements: List<Requirement>?) {
        if (restoreRequirements.isNullOrEmpty()) {
            return
        }

        if (requirementsByCrew != null && !requirementsByCrew!!.isEmpty()) {
            // Resets in place each stored requirement of the selected crew type that equals one in
            // the list; the result of map is discarded.
            requirementsByCrew!![crewTypeSelected]?.map { requirement: Requirement ->
                if (restoreRequirements.contains(requirement)) {
                    requirement.restoreDefault()
                }
            }
        }
    }

    // Добавляет список требований
    fun addPendingRequirements(list: List<Requirement>) {
        if (pendingRequirements == null) {
            pendingRequirements = HashSet()
        }

        if (list.isNotEmpty()) {
            // addAll keeps a pending requirement already present, so an equal newcomer does not
            // replace it.
            pendingRequirements!!.addAll(list)
        }
    }
}
