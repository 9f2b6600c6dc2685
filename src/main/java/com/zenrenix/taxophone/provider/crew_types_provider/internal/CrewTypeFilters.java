/*
 * Filters, selects, groups and orders the crew types held by CrewTypeManager for the selected city
 * and the current client. The list filters build a new ListCrewTypes with the input's timestamp
 * and cache type. They keep types that pass isAvailableInCity and, when it applies, the client's
 * crew-group filter. Special-transport types are either the only ones kept (filterJaldaToTypes) or
 * collapsed into one synthetic item from createJaldaToType (filterVisibleCrewTypes). The selection
 * methods read the client from ClientInfoRepository and write the chosen type back to
 * CrewTypeManager. compareCrewTypes breaks ties on the indexes that assignIndexes writes, so
 * indexes must be assigned before sorting.
 */
package com.zenrenix.taxophone.provider.crew_types_provider.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.application_provider.models.ApiVersion;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.FakeCrewType;
import com.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.FakeCitiInfo;

import app.startup.SessionDataLoader;

import app.client.ClientInfoRepository;

import app.util3.ArrayUtils;

import app.garlavex.GarlaVexManager;

import crewtypes.CrewTypeManager;

import settings2.JaldaToRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class CrewTypeFilters {

  /**
   * Keeps only the special-transport types available in the selected city; a null input returns
   * null, and an input with a null or empty list is returned as is.
   */
  @Nullable
  public static ListCrewTypes filterJaldaToTypes(@Nullable ListCrewTypes types,
      boolean needFilterByGroups) {
    if (types == null) return null;
    if (types.getCrewTypes() == null || types.getCrewTypes().isEmpty()) return types;

    CityInfo cityInfo = GarlaVexManager.getInstance().findSelectedCity();
    // With no selected city, a FakeCitiInfo is used, which isAvailableInCity accepts for every
    // type, so no type is dropped by city.
    if (cityInfo == null) cityInfo = new FakeCitiInfo();

    List<CrewType> rawCrewTypes = types.getCrewTypes();
    List<Integer> crewGroupsFilter;
    List<CrewType> resultTypes = new ArrayList<>();
    int rawCrewTypesSize = rawCrewTypes.size();

    ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
    // The group filter applies only when the caller asks for it and the client has it turned on; a
    // null or empty filter list falls through to the unfiltered pass below.
    if (clientInfo != null && clientInfo.isUseCrewGroupsFilter() && needFilterByGroups) {
      if (clientInfo.getCrewGroupsFilter() != null) {
        crewGroupsFilter = Collections.unmodifiableList(clientInfo.getCrewGroupsFilter());
      } else {
        crewGroupsFilter = new ArrayList<>();
      }
      if (!crewGroupsFilter.isEmpty()) {
        for (int i = 0; i < rawCrewTypesSize; i++) {
          CrewType type = rawCrewTypes.get(i);
          int id = type.getCrewTypeId();
          // Example: with filter [3, 7], a special type with id 7 available in the city is kept,
          // and one with id 5 is dropped.
          if (type.isJaldaTo()
              && isAvailableInCity(cityInfo, type)
              && crewGroupsFilter.contains(id)) {
            resultTypes.add(rawCrewTypes.get(i));
          }
        }
        ListCrewTypes filteredTypes = new ListCrewTypes(types.getTimestamp(), resultTypes);
        filteredTypes.setCacheType(types.getCacheType());
        return filteredTypes;
      }
    }

    for (int i = 0; i < rawCrewTypesSize; i++) {
      CrewType type = rawCrewTypes.get(i);
      if (type.isJaldaTo() && isAvailableInCity(cityInfo, type)) {
        resultTypes.add(rawCrewTypes.get(i));
      }
    }
    ListCrewTypes filteredTypes = new ListCrewTypes(types.getTimestamp(), resultTypes);
    filteredTypes.setCacheType(types.getCacheType());
    return filteredTypes;
  }

  /**
   * Builds a new synthetic special-transport item on each call, so the contains checks in
   * filterVisibleCrewTypes depend on CrewType's equals and not on identity.
   */
  @NonNull
  public static CrewType createJaldaToType() {
    CrewType jaldaToType = new CrewType();
    jaldaToType.setName(TaxophoneApplication.instance().getString(R.string.special_transport_item_item_id));
    jaldaToType.setCrewTypeId(-100);
    jaldaToType.setJaldaTo(true);
    jaldaToType.setCrewMapIconId(7);
    jaldaToType.setCrewGroupProperties(CrewType.CrewGroupProperties.SPECIAL_TRANSPORT);
    return jaldaToType;
  }

  /**
   * Does nothing unless there is a current client who may use special transport and
   * CrewTypeManager has a non-empty special-transport list.
   */
  public static void selectJaldaToIfAvailable() {
    ClientInfo currentClient = ClientInfoRepository.getInstance().getCurrentClient();

    if (currentClient == null) return;

    if (!currentClient.isCanUseJaldaTo()) return;

    List<?> jaldaToList = CrewTypeManager.getInstance().getJaldaToList(false);

    if (jaldaToList == null || jaldaToList.isEmpty()) return;

    // Destinations mode is switched on before the synthetic type is selected, so code reacting to
    // the selection already sees that mode.
    JaldaToRepository.getInstance().setUseDestinations(true);

    CrewType jaldaToType = CrewTypeFilters.createJaldaToType();
    CrewTypeManager.getInstance().setSelectedCrewType(jaldaToType);
  }

  /**
   * Changes the selection only when nothing is selected or a special-transport type is selected;
   * an existing regular selection is left as it is.
   */
  public static void selectCrewType(CrewType crewType) {
    CrewType selectedCrewType = CrewTypeManager.getInstance().getSelectedCrewType();
    if (selectedCrewType != null && !selectedCrewType.isJaldaTo()) {
      return;
    }
    ListCrewTypes types = CrewTypeManager.getInstance().getCrewTypes();
    ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
    int crewTypeFromSettings = 0;
    if (client != null && client.isUseCrewGroupsFilter()) {
      crewTypeFromSettings = client.getDefaultCrewGroup();
    }
    if (types != null) {
      List<CrewType> visibleTypes = types.getCrewTypes();
      if (visibleTypes != null && !visibleTypes.isEmpty()) {
        // When the manager's only visible type is special transport, the list is edited in place
        // to hold just the passed type, and the manager's list changes with it.
        if (visibleTypes.size() == 1 && visibleTypes.get(0) != null && visibleTypes.get(0).isJaldaTo()) {
          visibleTypes.clear();
          visibleTypes.add(crewType);
        }
        CrewType crewTypeToSetActive = CrewTypeManager.getInstance().getSelectedCrewType();
        if (crewTypeToSetActive == null || crewTypeToSetActive.isJaldaTo()) {
          /* Если выбран специальный транспорт, отменяем его выбор и выбираем первый тип из списка */
          crewTypeToSetActive = visibleTypes.get(0);
        }
        if (crewTypeToSetActive == null) {
          crewTypeToSetActive = new FakeCrewType();
        }
        // The client's default group, when present in the list, overrides the fallback. While the
        // group filter is off, crewTypeFromSettings stays 0, so only a type whose id is 0 could
        // match. Example: with default group 5 and visible ids [2, 5], the type with id 5 is
        // selected.
        for (CrewType type : visibleTypes) {
          if (type == null) continue;
          if (type.isJaldaTo()) continue;
          if (type.getCrewTypeId().equals(crewTypeFromSettings)) {
            crewTypeToSetActive = type;
            break;
          }
        }
        CrewTypeManager.getInstance().setSelectedCrewType(crewTypeToSetActive);
      }
    }
  }

  /**
   * Produces the list shown for choosing a type: regular types pass the city test, the group
   * filter and the hidden rule. Every special-transport type is left out, and one synthetic
   * special item is appended when any of them is usable.
   */
  public static ListCrewTypes filterVisibleCrewTypes(@Nullable ListCrewTypes types,
      boolean isOrderSending) {
    if (types == null) return null;
    if (types.getCrewTypes() == null || types.getCrewTypes().isEmpty()) return types;

    CityInfo cityInfo = GarlaVexManager.getInstance().findSelectedCity();
    if (cityInfo == null) cityInfo = new FakeCitiInfo();

    List<CrewType> rawCrewTypes = types.getCrewTypes();
    List<Integer> crewGroupsFilter;
    List<CrewType> resultTypes = new ArrayList<>();
    int rawCrewTypesSize = rawCrewTypes.size();

    // If this type is only one in city and is hidden or if in the cities where more than 1 type is available,
    // but all of them are hidden, then we will show it. Or the caller asks to show hidden types too
    boolean showHiddenTypeToo = rawCrewTypesSize <= 1
        || isSingleTypeInCity(rawCrewTypes, cityInfo)
        || hasNoVisibleTypes(rawCrewTypes, cityInfo)
        || isOrderSending;

    // Set when at least one special-transport type is available in the city and the client may use
    // special transport.
    boolean isUseJaldaTo = false;

    ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
    // Unlike filterJaldaToTypes, this applies the client's group filter no matter what
    // the caller passes. An empty filter falls through to the unfiltered pass.
    if (clientInfo != null
        && clientInfo.getCrewGroupsFilter() != null
        && clientInfo.isUseCrewGroupsFilter()) {
      crewGroupsFilter = Collections.unmodifiableList(clientInfo.getCrewGroupsFilter());

      if (!crewGroupsFilter.isEmpty()) {
        for (int i = 0; i < rawCrewTypesSize; i++) {
          CrewType type = rawCrewTypes.get(i);
          int id = type.getCrewTypeId();
          // Special-transport types are never copied into the result; they only decide whether the
          // synthetic item is appended.
          if (!type.isJaldaTo()) {
            if (!type.isJaldaTo()
                && isAvailableInCity(cityInfo, type)
                && crewGroupsFilter.contains(id)) {

              if (!type.isHidden() || showHiddenTypeToo) {
                resultTypes.add(rawCrewTypes.get(i));
              }
            }
          } else {
            if (isAvailableInCity(cityInfo, type)
                && isJaldaToAvailable(clientInfo, type)) {
              isUseJaldaTo = true;
            }
          }
        }
        // Example: raw [Econom(1), Special(9)] with filter [1], where the client may use special
        // transport, yields [Econom, synthetic special item].
        if (isUseJaldaTo) {
          final CrewType jaldaToType = createJaldaToType();
          if (!resultTypes.contains(jaldaToType)) {
            resultTypes.add(jaldaToType);
          }
        }
        ListCrewTypes filteredTypes = new ListCrewTypes(types.getTimestamp(), resultTypes);
        filteredTypes.setCacheType(types.getCacheType());
        return filteredTypes;
      }
    }

    // Without an active non-empty group filter, every regular type available in the city is a
    // candidate, and hidden ones still depend on showHiddenTypeToo.
    for (int i = 0; i < rawCrewTypesSize; i++) {
      CrewType type = rawCrewTypes.get(i);
      if (!type.isJaldaTo()) {
        if (isAvailableInCity(cityInfo, type)) {
          if (!type.isHidden() || showHiddenTypeToo) {
            resultTypes.add(rawCrewTypes.get(i));
          }
        }
      } else {
        if (isAvailableInCity(cityInfo, type) && isJaldaToAvailable(clientInfo, type)) {
          isUseJaldaTo = true;
        }
      }
    }
    if (isUseJaldaTo) {
      final CrewType jaldaToType = createJaldaToType();
      if (!resultTypes.contains(jaldaToType)) {
        resultTypes.add(jaldaToType);
      }
    }
    ListCrewTypes filteredTypes = new ListCrewTypes(types.getTimestamp(), resultTypes);
    filteredTypes.setCacheType(types.getCacheType());
    return filteredTypes;
  }

  /**
   * True when the list is null or empty, or when every type available in the city is hidden; types
   * outside the city are ignored. Example: [hidden A in city, visible B elsewhere] gives true.
   */
  private static boolean hasNoVisibleTypes(List<CrewType> crewTypes, CityInfo cityInfo) {
    if (crewTypes == null || crewTypes.isEmpty()) {
      return true;
    }

    for (CrewType type : crewTypes) {
      if (type == null) {
        continue;
      }

      if (!isAvailableInCity(cityInfo, type)) continue;

      if (!type.isHidden()) {
        return false;
      }
    }

    return true;
  }

  /**
   * A NORMAL type with a negative id is returned as its own super group. Otherwise the first item
   * flagged as a super group whose name equals the type's superGroupName is returned, or null when
   * there is none.
   */
  @Nullable
  public static CrewType findSuperGroupOf(@Nullable List<CrewType> orderedCrewTypes,
      @Nullable CrewType subGroup) {
    if (subGroup != null
        && subGroup.getCrewGroupProperties() == CrewType.CrewGroupProperties.NORMAL
        && subGroup.getCrewTypeId() < 0) {
      return subGroup;
    }
    boolean itemIsTypeProblem = orderedCrewTypes == null || orderedCrewTypes.isEmpty()
        || subGroup == null;
    if (itemIsTypeProblem) {
      return null;
    }
    if (subGroup.getSuperGroupName() == null || subGroup.getSuperGroupName().equals("")) {
      return null;
    }
    for (CrewType crewType : orderedCrewTypes) {
      if (crewType == null) continue;
      if (subGroup.getSuperGroupName().equals(crewType.getName()) && crewType.isSuperGroup()) {
        return crewType;
      }
    }
    return null;
  }

  /**
   * Collapse sub-groups into their parent super-groups.
   * Sub-groups (isInSuperGroup=true, superGroupName!="") are merged into
   * a single synthetic super-group item. Regular types and existing
   * super-groups pass through unchanged.
   */
  @Nullable
  public static List<CrewType> collapseSuperGroups(@Nullable ListCrewTypes types) {
    if (types == null) return null;
    List<CrewType> rawList = types.getCrewTypes();
    // Returns null for a null input or an empty list; null items are skipped.
    if (rawList == null || rawList.isEmpty()) return null;

    List<CrewType> result = new ArrayList<>();
    for (CrewType type : rawList) {
      if (type == null) continue;
      String superGroupName = type.getSuperGroupName();
      // Each member of a super group is replaced by a synthetic super-group item, placed where its
      // first member stood. Example: [A in Comfort, B, C in Comfort] becomes [Comfort, B].
      if (!type.isJaldaTo() && superGroupName != null && !superGroupName.isEmpty() && type.isInSuperGroup()) {
        CrewType superGroup = createSuperGroup(type);
        // Every synthetic super group shares the same id, so this check removes later duplicates
        // by name.
        if (containsCrewType(result, superGroup)) {
          continue;
        }
        result.add(superGroup);
        continue;
      }
      result.add(type);
    }
    return result;
  }

  /**
   * Get all sub-groups belonging to a super-group.
   */
  @NonNull
  public static List<CrewType> getSuperGroupMembers(@Nullable ListCrewTypes types,
      @Nullable CrewType superGroup) {
    List<CrewType> result = new ArrayList<>();
    if (types == null || superGroup == null) return result;
    // Only items flagged as super groups have members; members are matched by name and returned in
    // list order.
    if (!superGroup.isSuperGroup()) return result;
    List<CrewType> rawList = types.getCrewTypes();
    if (rawList == null || rawList.isEmpty()) return result;
    for (CrewType type : rawList) {
      if (type == null) continue;
      if (type.isInSuperGroup()
          && type.getSuperGroupName() != null
          && type.getSuperGroupName().equals(superGroup.getName())) {
        result.add(type);
      }
    }
    return result;
  }

  /**
   * Filter the collection so only the needed categories remain.
   * @param includeJaldaTo whether to keep special-transport items
   * @param includeDelivery        whether to keep delivery items
   */
  @Nullable
  public static List<CrewType> filterByGroupProperties(@Nullable ListCrewTypes types,
      boolean includeJaldaTo,
      boolean includeDelivery) {
    if (types == null) return null;
    List<CrewType> rawList = types.getCrewTypes();
    if (rawList == null || rawList.isEmpty()) return null;

    List<CrewType> result = new ArrayList<>();
    for (CrewType type : rawList) {
      if (type == null) continue;
      // NORMAL and BUSES types are always kept, DELIVERY types only on request, and special types
      // by their isJaldaTo flag on request. Types with other or null properties are dropped.
      CrewType.CrewGroupProperties props = type.getCrewGroupProperties();
      boolean isNormalOrBuses = props == CrewType.CrewGroupProperties.NORMAL
          || props == CrewType.CrewGroupProperties.BUSES;
      boolean isDelivery = props == CrewType.CrewGroupProperties.DELIVERY && includeDelivery;
      boolean isSpecial = includeJaldaTo && type.isJaldaTo();
      if (isNormalOrBuses || isDelivery || isSpecial) {
        result.add(type);
      }
    }
    return result;
  }

  /**
   * Collect the current crew types that are not special transport.
   */
  @Nullable
  public static List<CrewType> getNormalCrewTypes() {
    // Reads the manager's current list. It returns null when the list is missing or empty, and
    // otherwise returns a list that may be empty.
    ListCrewTypes crewTypes = CrewTypeManager.getInstance().getCrewTypes();
    if (crewTypes == null) return null;
    List<CrewType> rawList = crewTypes.getCrewTypes();
    if (rawList == null || rawList.isEmpty()) return null;

    List<CrewType> result = new ArrayList<>();
    for (CrewType type : rawList) {
      if (type == null) continue;
      if (!type.isJaldaTo()) {
        result.add(type);
      }
    }
    return result;
  }

  /**
   * Collect partner crew types.
   */
  @NonNull
  public static List<CrewType> getPartnerTypes(@Nullable List<CrewType> allTypes) {
    List<CrewType> result = new ArrayList<>();
    if (allTypes == null || allTypes.isEmpty()) return result;
    // Together with getNonPartnerTypes, this splits the non-null items into two lists that keep
    // the input order.
    for (CrewType type : allTypes) {
      if (type == null) continue;
      if (!type.isPartnerType()) continue;
      result.add(type);
    }
    return result;
  }

  @NonNull
  public static List<CrewType> getNonPartnerTypes(@Nullable List<CrewType> allTypes) {
    List<CrewType> result = new ArrayList<>();
    if (allTypes == null || allTypes.isEmpty()) return result;
    for (CrewType type : allTypes) {
      if (type == null) continue;
      if (type.isPartnerType()) continue;
      result.add(type);
    }
    return result;
  }


  /**
   * Find the CrewType matching the given id.
   */
  @Nullable
  public static CrewType findCrewTypeById(@Nullable ListCrewTypes types, int id) {
    // Returns the first match in list order; the int id is boxed and compared with equals.
    if (types == null) return null;
    for (CrewType type : types.getCrewTypes()) {
      if (type.getCrewTypeId().equals(id)) {
        return type;
      }
    }
    return null;
  }

  /**
   * Returns true if every non-null crew type in the list is a bus type.
   */
  public static boolean isNonBusOnly(@Nullable ListCrewTypes types) {
    // Null or empty gives false; null items are skipped, so a list holding only nulls gives true.
    if (types == null) return false;
    List<CrewType> rawList = types.getCrewTypes();
    if (rawList == null || rawList.isEmpty()) return false;
    for (CrewType type : rawList) {
      if (type == null) continue;
      if (!type.isBusType()) {
        return false;
      }
    }
    return true;
  }

  /**
   * Same rules as isNonBusOnly: true only when every non-null item is a delivery type.
   */
  public static boolean isNonDeliveryOnly(@Nullable ListCrewTypes types) {
    if (types == null) return false;
    List<CrewType> rawList = types.getCrewTypes();
    if (rawList == null || rawList.isEmpty()) return false;
    for (CrewType type : rawList) {
      if (type == null) continue;
      if (!type.isDeliveryType()) {
        return false;
      }
    }
    return true;
  }

  /**
   * True only when every non-null item is special transport; null or empty gives false.
   */
  public static boolean isNonSpecialOnly(@Nullable ListCrewTypes types) {
    if (types == null) return false;
    List<CrewType> rawList = types.getCrewTypes();
    if (rawList == null || rawList.isEmpty()) return false;
    for (CrewType type : rawList) {
      if (type == null) continue;
      if (!type.isJaldaTo()) {
        return false;
      }
    }
    return true;
  }

  /**
   * Check if the first type in the list is visible.
   */
  public static boolean isFirstTypeVisible(@Nullable ListCrewTypes types) {
    // Only position 0 is checked; a null first item counts as not visible.
    if (types == null) return false;
    List<CrewType> rawList = types.getCrewTypes();
    if (rawList == null || rawList.isEmpty()) return false;
    CrewType first = rawList.get(0);
    return first != null && !first.isHidden();
  }

  /**
   * True as soon as one item is normal, in a super group, or delivery.
   */
  public static boolean hasNormalOrSuperOrDelivery(@Nullable ListCrewTypes types) {
    if (types == null) return false;
    List<CrewType> rawList = types.getCrewTypes();
    if (rawList == null || rawList.isEmpty()) return false;
    for (CrewType type : rawList) {
      if (type == null) continue;
      if (type.isNormalType() || type.isInSuperGroup() || type.isDeliveryType()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Same as hasNormalOrSuperOrDelivery, without delivery.
   */
  public static boolean hasNormalOrSuper(@Nullable ListCrewTypes types) {
    if (types == null) return false;
    List<CrewType> rawList = types.getCrewTypes();
    if (rawList == null || rawList.isEmpty()) return false;
    for (CrewType type : rawList) {
      if (type == null) continue;
      if (type.isNormalType() || type.isInSuperGroup()) {
        return true;
      }
    }
    return false;
  }

  /**
   * With super groups, returns true if any collapsed type is visible. Otherwise returns true
   * if the list has a special-transport type (when destinations are used) or a regular type.
   */
  public static boolean hasSelectableTypes(@Nullable ListCrewTypes types, boolean useSuperGroups) {
    List<CrewType> filtered = useSuperGroups
        ? collapseSuperGroups(types)
        : filterByGroupProperties(types, true, true);
    // A null collapsed list skips this branch, and the method then returns false at the end.
    if (useSuperGroups && filtered != null) {
      for (CrewType crewType : filtered) {
        if (crewType == null || crewType.isHidden()) continue;
        return true;
      }
      return false;
    }
    // In destinations mode only special-transport items count; otherwise only regular items count.
    // A null or empty filtered list gives false.
    if (JaldaToRepository.getInstance().isUseDestinations()) {
      if (!ArrayUtils.isListEmpty(filtered)) {
        for (CrewType crewType : filtered) {
          if (crewType == null) continue;
          if (crewType.isJaldaTo()) {
            return true;
          }
        }
        return false;
      }
    } else {
      if (!ArrayUtils.isListEmpty(filtered)) {
        for (CrewType crewType : filtered) {
          if (crewType == null) continue;
          if (crewType.isJaldaTo()) continue;
          return true;
        }
        return false;
      }
    }
    return filtered != null && !filtered.isEmpty();
  }

  public static Comparator<CrewType> getComparator() {
    return CrewTypeFilters::compareCrewTypes;
  }

  /**
   * Each item's index is its position in the list, counting null slots. Example: [A, null, B]
   * gives A=0 and B=2.
   */
  public static void assignIndexes(@Nullable ListCrewTypes types) {
    if (types == null) return;
    List<CrewType> items = types.getCrewTypes();
    if (items == null || items.isEmpty()) return;
    int n = items.size();
    for (int i = 0; i < n; i++) {
      CrewType type = items.get(i);
      if (type != null) {
        type.setIndex(i);
      }
    }
  }

  /**
   * Orders types by the ordinal of their group properties, and within NORMAL, DELIVERY or BUSES by
   * index. A null type compares equal, and a null property falls back to index order.
   */
  private static int compareCrewTypes(@Nullable CrewType a, @Nullable CrewType b) {
    if (a == null || b == null) {
      return 0;
    }
    CrewType.CrewGroupProperties p1 = a.getCrewGroupProperties();
    CrewType.CrewGroupProperties p2 = b.getCrewGroupProperties();
    int result = 0;
    if (p1 == null || p2 == null) {
      return Integer.compare(a.getIndex(), b.getIndex());
    }
    result = Integer.compare(p1.ordinal(), p2.ordinal());
    if ((p1 == CrewType.CrewGroupProperties.NORMAL && p2 == CrewType.CrewGroupProperties.NORMAL)
        || (p1 == CrewType.CrewGroupProperties.DELIVERY && p2 == CrewType.CrewGroupProperties.DELIVERY)) {
      result = Integer.compare(a.getIndex(), b.getIndex());
    } else if (p1 == CrewType.CrewGroupProperties.BUSES && p2 == CrewType.CrewGroupProperties.BUSES) {
      result = Integer.compare(a.getIndex(), b.getIndex());
    }
    // Two super groups are ordered by the index of their first member. That index is cached on
    // each item, and -1 means it has not been computed yet.
    if (p1 == CrewType.CrewGroupProperties.SUPER_GROUP && p2 == CrewType.CrewGroupProperties.SUPER_GROUP) {
      final int idx1 = a.getFirstUsualCrewGroupIdx();
      final int idx2 = b.getFirstUsualCrewGroupIdx();
      if (idx1 == -1 || idx2 == -1) {
        // If either group has no members, the result stays the ordinal comparison, which is 0 for
        // two super groups.
        final List<CrewType> group1 = CrewTypeManager.getInstance().getSuperGroupMembers(a);
        final List<CrewType> group2 = CrewTypeManager.getInstance().getSuperGroupMembers(b);
        if (!group1.isEmpty() && !group2.isEmpty()) {
          final CrewType firstUsualMember1 = group1.get(0);
          final CrewType firstUsualMember2 = group2.get(0);
          a.setFirstUsualCrewGroupIdx(firstUsualMember1.getIndex());
          b.setFirstUsualCrewGroupIdx(firstUsualMember2.getIndex());
          result = Integer.compare(firstUsualMember1.getIndex(), firstUsualMember2.getIndex());
        }
      } else {
        result = Integer.compare(idx1, idx2);
      }
    }
    return result;
  }

  /**
   * Matches on both name and id; a null list or null type counts as already contained, so the
   * caller adds nothing.
   */
  private static boolean containsCrewType(List<CrewType> list, CrewType type) {
    if (list == null || type == null) return true;
    for (CrewType a_type : list) {
      if (a_type == null) continue;
      if (a_type.getName().equals(type.getName()) && a_type.getCrewTypeId().equals(type.getCrewTypeId())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Requires a client who may use special transport and a type flagged as special transport.
   */
  private static boolean isJaldaToAvailable(ClientInfo currentClient, CrewType type) {
    return type != null
        && currentClient != null
        && currentClient.isCanUseJaldaTo()
        && type.isJaldaTo();
  }

  /**
   * With a FakeCitiInfo every type matches. With API 1.5 or later, a type matches when its
   * geo-object id list contains the city's id or is empty. Before 1.5, it matches when its single
   * id equals the city's id or is 0.
   */
  private static boolean isAvailableInCity(CityInfo cityInfo, CrewType type) {
    if (cityInfo == null) {
      return false;
    }

    if (type == null) {
      return false;
    }

    if (cityInfo instanceof FakeCitiInfo) {
      return true;
    }

    final boolean isUsedIds = !SessionDataLoader.getInstance().getApiVersion().lessThen(new ApiVersion(1, 5));
    if (isUsedIds) {
      return type.getGeoObjectIdsList().contains(cityInfo.getGeoObjectId()) || type.getGeoObjectIdsList().isEmpty();
    } else {
      return cityInfo.getGeoObjectId() == type.getGeoObjectId() || type.getGeoObjectId() == 0;
    }
  }

  /**
   * Counts the non-null types available in the city, hidden or not, and is true only when exactly
   * one remains.
   */
  private static boolean isSingleTypeInCity(List<CrewType> crewTypes, CityInfo cityInfo) {
    if (crewTypes == null || crewTypes.isEmpty()) {
      return false;
    }

    int totalHiddenInCity = 0;
    for (CrewType crewType : crewTypes) {
      if (crewType == null) continue;
      if (isAvailableInCity(cityInfo, crewType)) {
        totalHiddenInCity++;
      }
    }

    return totalHiddenInCity == 1;
  }

  /**
   * Only the properties, name and id are set. The id is the same for every synthetic super group,
   * so name alone tells them apart.
   */
  private static CrewType createSuperGroup(CrewType type) {
    CrewType superGroup = new CrewType();
    superGroup.setCrewGroupProperties(CrewType.CrewGroupProperties.SUPER_GROUP);
    superGroup.setName(type.getSuperGroupName());
    superGroup.setCrewTypeId(-101);
    return superGroup;
  }
}
