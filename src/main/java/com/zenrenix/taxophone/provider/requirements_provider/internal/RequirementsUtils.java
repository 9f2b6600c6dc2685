/*
 * Static helpers that adjust requirements for the current order. restoreAccelerations snapshots
 * the repository's requirements, clears the pending ones, and re-adds copies of the acceleration
 * requirements that belong to the given crew type. forEachOtherCrewType clears the store's
 * requirements for every other crew type of the same delivery kind. The last two helpers apply
 * trial-mode rules based on OrderController's amount options.
 */
package com.zenrenix.taxophone.provider.requirements_provider.internal;

import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

import java.util.ArrayList;
import java.util.List;

import crewtypes.CrewTypeManager;
import app.order.OrderController;
import requirements.RequirementsRepository;

public abstract class RequirementsUtils
{
  public static void restoreAccelerations(RequirementsStore store, CrewType crewType)
  {
    if (store == null || crewType == null)
      return;
    List<Requirement> crewRequirements
        = RequirementsRepository.getInstance().loadForCrewType(crewType);
    List<Requirement> cached = RequirementsRepository.getInstance().getRequirements(false);
    List<Requirement> clonedCached = new ArrayList<>();

    if (cached != null && !cached.isEmpty())
    {
      for (Requirement requirement : cached)
      {
        if (requirement == null)
        {
          continue;
        }
        // Copies are taken before clearPending below, so the filtering works from the
        // contents as they were before the clear.
        clonedCached.add(new Requirement(requirement));
      }
    }

    RequirementsRepository.getInstance().clearPending();
    List<Requirement> acceleration = new ArrayList<>();
    if (!clonedCached.isEmpty())
    {
      for (Requirement requirement : clonedCached)
      {
        if (requirement == null || !requirement.isAcceleration())
        {
          continue;
        }
        // Membership is decided by Requirement's equals.
        if (crewRequirements.contains(requirement))
          acceleration.add(requirement);
      }
    }
    // When nothing qualifies, the pending requirements stay cleared.
    if (!acceleration.isEmpty())
      RequirementsRepository.getInstance().addPendingRequirements(acceleration);
  }

  public static void forEachOtherCrewType(RequirementsStore store, CrewType crewType)
  {
    // Nothing is cleared unless an updated order exists.
    UpdatedOrder order = OrderController.getInstance().getUpdatedOrder();
    if (order == null)
      return;
    if (crewType == null)
      return;
    List<CrewType> filteredCrewTypes
        = CrewTypeManager.getInstance().getFilteredCrewTypes(false, crewType.isDeliveryType());
    if (filteredCrewTypes == null || filteredCrewTypes.isEmpty())
      return;
    for (CrewType t : filteredCrewTypes)
    {
      if (t == null)
        continue;
      Integer first = t.getCrewTypeId();
      Integer second = crewType.getCrewTypeId();
      // equals compares the boxed ids by value. Comparing them with == could fail for ids above
      // 127.
      if (first.equals(second))
        continue;
      // store must be non-null once a crew type reaches this call.
      store.clearCrewRequirements(t);
    }
  }

  public static List<Requirement> excludeBlockedRequirements(List<Requirement> requirements)
  {
    List<Requirement> filteredRequirements = new ArrayList<>();
    boolean isTrialMode = OrderController.getInstance().isTrialMode();
    List<?> allowedEnabledRequirements = OrderController.getInstance().getAmountOptions();

    // Outside trial mode, or with no amount options, the same list instance is returned
    // unfiltered.
    if (!isTrialMode || allowedEnabledRequirements == null || allowedEnabledRequirements.isEmpty())
    {
      return requirements;
    }

    for (Requirement requirement : requirements)
    {
      // The boxed int id is compared through equals, so only Integer options match. For example,
      // options [3, 7] remove the requirements with ids 3 and 7.
      if (allowedEnabledRequirements.contains(requirement.getRequirementId()))
      {
        continue;
      }

      filteredRequirements.add(requirement);
    }

    return filteredRequirements;
  }

  /**
   * Returns true only in trial mode with amount options present, when the relevant order reports
   * that no stops exist. The active order's updated form is checked, or the uncreated order when
   * there is none. A missing order gives false.
   */
  public static boolean isOrderWithoutStops()
  {
    boolean isTrialMode = OrderController.getInstance().isTrialMode();

    if (!isTrialMode)
    {
      return false;
    }

    List<?> allowedEnabledRequirements = OrderController.getInstance().getAmountOptions();
    if (allowedEnabledRequirements == null || allowedEnabledRequirements.isEmpty())
    {
      return false;
    }

    OrderController orderController = OrderController.getInstance();
    if (orderController.hasActiveOrder())
    {
      UpdatedOrder updatedOrder = orderController.getUpdatedOrder();
      if (updatedOrder != null)
        return !updatedOrder.isStopsExists();
    }
    else
    {
      UncreatedOrder uncreatedOrder = orderController.getUncreatedOrder();
      if (uncreatedOrder != null)
        return !uncreatedOrder.isStopsExists();
    }
    return false;
  }
}
