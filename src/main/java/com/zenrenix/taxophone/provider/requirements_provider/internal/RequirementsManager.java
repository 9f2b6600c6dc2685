/*
 * Gives access to the requirements cached by CacheProvider under the key from GarlaVexManager's
 * getSelectedVtmKey, and passes selection work to RequirementsSelector. Each read reloads from the
 * cache, so it follows the key selected at that moment rather than a copy held here. The
 * constructor and updateRequirements also push requirements into AppSettings. The static
 * saveRequirements writes only the cache.
 */
package com.zenrenix.taxophone.provider.requirements_provider.internal;

import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;
import com.zenrenix.taxophone.provider.requirements_provider.models.ListRequirements;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

import java.util.ArrayList;
import java.util.List;

import app.garlavex.GarlaVexManager;
import app.storage.CacheProvider;
import crewtypes.CrewTypeManager;
import selector.RequirementsSelector;
import settings.AppSettings;

public class RequirementsManager
{
  private final RequirementsSelector selector;
  private final AppSettings storage;

  public RequirementsManager()
  {
    selector = RequirementsSelector.getInstance();
    storage = AppSettings.getInstance();

    // A cache miss leaves AppSettings as it was.
    ListRequirements cachedRequirements = CacheProvider.getInstance().loadRequirements(GarlaVexManager.getInstance().getSelectedVtmKey());
    if (cachedRequirements != null)
      storage.setRequirements(cachedRequirements);
  }

  /**
   * Unlike updateRequirements, this does not update AppSettings.
   */
  public static void saveRequirements(ListRequirements requirements)
  {
    CacheProvider.getInstance().saveRequirements(requirements, GarlaVexManager.getInstance().getSelectedVtmKey());
  }

  public List<Requirement> getRequirementsByType(CrewType crewType)
  {
    // With no cache this returns null, whereas getAvailableRequirements and
    // getDisplayedRequirements return an empty list.
    if (getCachedRequirements() == null)
      return null;

    return selector.selectByCrewType(getCachedRequirements().getRequirements(), crewType);
  }

  public List<Requirement> getAvailableRequirements(CrewType crewType, boolean withSelectedOnly)
  {
    if (getCachedRequirements() == null)
      return new ArrayList<>();

    ListCrewTypes listCrewTypes = CrewTypeManager.getInstance().getCrewTypes();
    // A missing crew-type list is passed on to the selector as null.
    List<CrewType> crewTypes = (listCrewTypes == null) ? null : listCrewTypes.getCrewTypes();
    return selector.selectAvailable(getCachedRequirements().getRequirements(), crewTypes, crewType, withSelectedOnly);
  }

  public Requirement getRequirementById(int id)
  {
    if (getCachedRequirements() == null)
      return null;

    List<Requirement> allRequirements = getCachedRequirements().getRequirements();
    if (allRequirements == null || allRequirements.isEmpty())
      return null;

    for (Requirement requirement : allRequirements)
    {
      // Only requirements usable for order bundles match. The first match is returned as a new
      // Requirement built from it, not the cached instance.
      if (requirement != null && requirement.getRequirementId() == id
          && requirement.isCanUseForOrderBundles())
      {
        return new Requirement(requirement);
      }
    }
    return null;
  }

  public ListRequirements getCachedRequirements()
  {
    return CacheProvider.getInstance().loadRequirements(GarlaVexManager.getInstance().getSelectedVtmKey());
  }

  public AppSettings getStorage()
  {
    return storage;
  }

  /**
   * Computes the same result as getAvailableRequirements.
   */
  public List<Requirement> getDisplayedRequirements(CrewType crewType, boolean withSelectedOnly)
  {
    if (getCachedRequirements() == null)
      return new ArrayList<>();

    ListCrewTypes listCrewTypes = CrewTypeManager.getInstance().getCrewTypes();
    List<CrewType> crewTypes = (listCrewTypes == null) ? null : listCrewTypes.getCrewTypes();
    return selector.selectAvailable(getCachedRequirements().getRequirements(), crewTypes, crewType, withSelectedOnly);
  }

  public List getCrewRequirements(CrewType crewType)
  {
    return selector.getCrewTypeRequirements(crewType);
  }

  public Requirement getFirstRequirement(CrewType crewType)
  {
    if (getCachedRequirements() == null)
      return null;

    return selector.findRequirement(getCachedRequirements().getRequirements(), crewType);
  }

  /**
   * Restores each current value to its default. Every element, and its value, must be non-null.
   */
  public void resetRequirementValues(List<Requirement> requirementList)
  {
    if (requirementList == null || requirementList.isEmpty())
      return;

    for (Requirement requirement : requirementList)
      requirement.getValue().setCurrentValue(requirement.getValue().getDefaultValue());
  }

  /**
   * Writes the cache first and then AppSettings.
   */
  public void updateRequirements(ListRequirements requirements)
  {
    CacheProvider.getInstance().saveRequirements(requirements, GarlaVexManager.getInstance().getSelectedVtmKey());
    storage.setRequirements(requirements);
  }

  public void setRequirementEnabled(Requirement requirement, boolean isEnabled)
  {
    selector.setEnabled(requirement, isEnabled);
  }

  public void clearSelections()
  {
    selector.clearSelections();
  }

  public void resetSelections()
  {
    selector.resetSelections();
  }
}
