/*
 * Helpers for the special-transport booking flow. They build the JSON body that asks for cars for
 * the pending order, look up crew types, bundles and orders by id, and keep a map from order
 * bundles to their order lists in step with fresh server data. The request builder takes its
 * inputs from shared singletons: the selected work type, the uncreated order, the departure time
 * zone, the current client and the stored cars bundle. It fails with IllegalStateException when a
 * required input is absent. The map helpers take and return ConcurrentHashMap instances keyed by
 * OrderBundle, so callers should keep the returned map: syncBundles builds a new map, while
 * updateBundleOrders writes into the map it is given.
 */
package com.zenrenix.taxophone.provider.special_transport_provider.internal;

import app.departure.DepartureTimeManager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import com.zenrenix.taxophone.provider.special_transport_provider.models.CarsForOrderBundle;
import com.zenrenix.taxophone.provider.special_transport_provider.models.CarsForOrderBundleRequest;
import com.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import com.zenrenix.taxophone.provider.special_transport_provider.models.RequestedGroup;
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder;
import com.zenrenix.taxophone.provider.special_transport_provider.models.TransportItem;
import com.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import app.client.ClientInfoRepository;

import app.log.AppLogger;

import app.order.OrderController;

import app.util3.DateUtils2;

import crewtypes.CrewTypeManager;

import settings2.JaldaToRepository;

/**
 * Holds only static methods and is declared abstract, so it is used without creating instances.
 */
public abstract class CrewTypeLookup {

    /**
     * The work type, order, departure time, a non-empty address list and the time zone must all be
     * present, or IllegalStateException is thrown. The client is optional and is sent as null when
     * no client is current. The request is serialized with Gson to a string and parsed back, so
     * the caller gets a JsonObject tree. A parse failure is logged and rethrown as the same
     * IllegalStateException.
     */
    static JsonObject buildCarsForOrderRequest() {
        WorkType currentWorkType = JaldaToRepository.getInstance().getSelectedWorkType();
        if (currentWorkType == null) {
            throw new IllegalStateException("required parameter not exists");
        }
        com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder order = OrderController.getInstance().getUncreatedOrder();
        if (order == null) {
            throw  new IllegalStateException("required parameter not exists");
        }
        Date departureTime = order.getDepartureTimeInDateFormat();
        if (departureTime == null) {
            throw  new IllegalStateException("required parameter not exists");
        }
        List<AddressBeforeCreating> addresses = order.getAddresses();
        if (addresses == null || addresses.isEmpty()) {
            throw  new IllegalStateException("required parameter not exists");
        }
        TaxophoneTimeZone timeZone = DepartureTimeManager.getInstance().getOffsetTimeZone();
        if (timeZone == null) {
            throw  new IllegalStateException("required parameter not exists");
        }
        CarsForOrderBundleRequest request;
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        Integer clientId = clientInfo != null ? clientInfo.getId() : null;

        // Departure time is formatted as an ISO date-time in the departure offset zone. Duration
        // falls back to the default when the chosen duration is 0: duration 0 with default 120
        // sends 120, while duration 90 sends 90. Requested groups may be null when no bundle is
        // stored or the repository flag is unset.
        request = new CarsForOrderBundleRequest(currentWorkType.getId(),
                DateUtils2.formatIsoDateTime(departureTime, timeZone),
                currentWorkType.getDuration() != 0 ? currentWorkType.getDuration() : currentWorkType.getDefaultDuration(),
                convertAddresses(addresses),
                buildRequestedGroups(),
                clientId,
                getWorkTypeRequirements()
        );

        Gson gson = new Gson();
        String json = gson.toJson(request);
        try {
            return  (JsonObject)new JsonParser().parse(json);
        } catch (JsonParseException err) {
            AppLogger.getInstance().logException(err);
            throw new IllegalStateException("required parameter not exists");
        }
    }

    /**
     * Scans the crew type list from CrewTypeManager and returns the first entry whose id matches.
     * A non-positive id, a null list or no match gives null.
     */
    public static CrewType findCrewTypeById(int crewTypeId) {
        if (crewTypeId <= 0) {
            return null;
        }
        List crewTypes = CrewTypeManager.getInstance().getCrewTypeList(false);
        if (crewTypes == null) {
            return null;
        }
        Iterator<CrewType> it = crewTypes.iterator();
        while (it.hasNext()) {
            CrewType crewType = it.next();
            if (crewType != null && crewType.getCrewTypeId() == crewTypeId) {
                return crewType;
            }
        }
        return null;
    }

    /**
     * Re-reads the selected work type from the repository and returns its requirements, or null
     * when no work type is selected.
     */
    private static List getWorkTypeRequirements() {
        WorkType currentWorkType = JaldaToRepository.getInstance().getSelectedWorkType();
        return currentWorkType != null ? currentWorkType.getRequirements() : null;
    }

    /**
     * Turns each item of the stored cars bundle that has a crew type into a RequestedGroup holding
     * the crew type id and the ISO start and finish times; either time stays null when absent.
     * Returns null when there is no bundle or the repository flag is unset, and an empty list when
     * the bundle has no items. Items without a crew type are skipped.
     */
    private static List buildRequestedGroups() {
        List<RequestedGroup> requestedGroups = new ArrayList<>();
        final JaldaToRepository repository = JaldaToRepository.getInstance();
        final CarsForOrderBundle bundle = repository.getCarsBundle();
        if (bundle == null || !repository.isFlagSet()) {
            return null;
        }
        List<TransportItem> items = bundle.getTransportItems();

        if (items.isEmpty()) {
            return new ArrayList<>();
        }

        // The time zone is fetched only after the empty check, so a bundle with no items does not
        // require it.
        TaxophoneTimeZone timeZone = DepartureTimeManager.getInstance().getOffsetTimeZone();
        if (timeZone == null) {
            throw new IllegalStateException("required parameter not exists");
        }

        for(TransportItem item : items) {
            if (item != null && item.crewType != null) {
                String startTime = null;
                String finishTime = null;
                if(item.startTime!=null) {
                    startTime = DateUtils2.formatIsoDateTime(item.startTime, timeZone);
                }
                if(item.finishTime!=null) {
                    finishTime = DateUtils2.formatIsoDateTime(item.finishTime, timeZone);
                }
                requestedGroups.add(new RequestedGroup(item.crewType.getCrewTypeId(), startTime, finishTime));
            }
        }
        return requestedGroups;
    }

    /**
     * Reports whether the work type duration or the departure time differs from what the stored
     * bundle was built for. Both times are cut to whole minutes before comparing, so a departure
     * of 10:15:42 against a bundle start of 10:15:00 counts as unchanged. A bundle duration of 0
     * skips the duration check, and a missing bundle start time skips the time check. Any null
     * argument returns false.
     */
    public static boolean isOrderChanged(CarsForOrderBundle carsBundle, com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder uncreatedOrder, WorkType workType) {
        if (carsBundle == null || uncreatedOrder == null || workType == null) {
            return false;
        }

        boolean isOrderChanged = false;

        Calendar departureTime = Calendar.getInstance();
        departureTime.setTime(uncreatedOrder.getDepartureTimeInDateFormat());
        departureTime.set(Calendar.SECOND, 0);
        departureTime.set(Calendar.MILLISECOND, 0);
        int duration = workType.getDuration();

        Calendar startTime = carsBundle.getStartTimeFromTM()!=null ? DateUtils2.parseIsoDateTime(carsBundle.getStartTimeFromTM()) : null;
        if (startTime!= null) {
            startTime.set(Calendar.SECOND, 0);
            startTime.set(Calendar.MILLISECOND, 0);
        }
        if ((carsBundle.getDuration() != 0 && duration != carsBundle.getDuration()) || (startTime != null && !startTime.equals(departureTime))) {
            isOrderChanged = true;
        }
        return isOrderChanged;
    }

    /**
     * Sets each requirement's current value back to its default wherever the value reports a
     * change; null work types, requirements and values are skipped. For requirements parsed by
     * WorkTypeDeserializer, the default is the value the server sent.
     */
    public static void resetRequirementValues(List workTypes) {
        if (workTypes == null || workTypes.isEmpty()) {
            return;
        }
        WorkType workType;
        for (Object workTypeObj: workTypes) {
            workType = (WorkType) workTypeObj;
            if (workType == null) {
                continue;
            }
            final List<Requirement> requirements = workType.getRequirements();
            if (requirements == null || requirements.isEmpty()) {
                continue;
            }
            for (Requirement req : requirements) {
                if (req == null) {
                    continue;
                }
                final Requirement.Value value = req.getValue();
                if (value != null && value.isValueChanged()) {
                    value.setCurrentValue(value.getDefaultValue());
                }
            }
        }
    }

    /**
     * Bundles are the map's keys, so this scans the key set for the first bundle with the given
     * id. A null map, a non-positive id or no match gives null.
     */
    public static OrderBundle findBundleById(long bundleId, Map bundles) {
        if (bundles == null || bundleId <= 0) {
            return null;
        }
        Set<OrderBundle> keys = bundles.keySet();
        if (keys.isEmpty()) {
            return null;
        }
        for (OrderBundle bundle: keys) {
            if (bundle != null && bundle.getId() == bundleId) {
                return bundle;
            }
        }
        return null;
    }

    /**
     * Wraps each pre-creation address in an AddressAfterCreating and keeps their order. The list
     * must be non-null, which the request builder checks before calling.
     */
    private static List convertAddresses(List<AddressBeforeCreating> addresses) {
        final List<AddressAfterCreating> list = new ArrayList<>();
        for (AddressBeforeCreating address : addresses) {
            list.add(new AddressAfterCreating(address, true));
        }
        return list;
    }

    /**
     * Replaces the order list stored under the bundle whose id is bundleId, mutating and returning
     * the same map. Before replacing, photos already held for orders in the repository's bundle
     * list are carried onto the new orders, so a refresh keeps them. An empty or null map is
     * returned unchanged, and an unknown id leaves the map as it was.
     */
    public static ConcurrentHashMap updateBundleOrders(List bundleOrders, ConcurrentHashMap bundleOrderMap, long bundleId) {
        if (bundleOrderMap == null || bundleOrderMap.isEmpty()) {
            return bundleOrderMap;
        }
        OrderBundle keyBundle = null;
        for(Object obj : bundleOrderMap.keySet()) {
            if (((OrderBundle)obj).getId() == bundleId) {
                keyBundle = (OrderBundle)obj;
                break;
            }
        }
        if (keyBundle != null) {
            if (bundleOrders != null && !bundleOrders.isEmpty()) {
                List<JaldaToOrder> orderList = JaldaToRepository.getInstance().getBundleList();

                int orderListSize = orderList.size();

                // Orders are paired by position, not searched by id: entry ii of the repository
                // list is matched only with entry ii of the new list, and only when their ids
                // agree. The car photo is copied when both crews share a car id, and the driver
                // photo when they share a driver id; the two checks are independent.
                for (int ii = 0; ii < orderListSize; ++ii) {
                    try {
                        JaldaToOrder orderFromRepository = orderList.get(ii);
                        JaldaToOrder orderFromNew = (JaldaToOrder) bundleOrders.get(ii);
                        if (orderFromRepository != null && orderFromNew != null && orderFromRepository.getId() == orderFromNew.getId()) {
                            CrewInfo crewFromRepository = orderFromRepository.getCrewInfo();
                            CrewInfo crewFromNew = orderFromNew.getCrewInfo();
                            if (crewFromRepository != null && crewFromNew != null) {
                                if (crewFromRepository.getCarId() == crewFromNew.getCarId()) {
                                    crewFromNew.setCarPhoto(crewFromRepository.getCarPhoto());
                                }
                                if (crewFromRepository.getDriverId() == crewFromNew.getDriverId()) {
                                    crewFromNew.setDriverPhoto(crewFromRepository.getDriverPhoto());
                                }
                            }
                        }
                    } catch (IndexOutOfBoundsException | NullPointerException ignore) {
                        // The stored and the new lists may differ; such entries are skipped
                    }
                }
            }
            bundleOrderMap.put(keyBundle, bundleOrders);
        }
        return bundleOrderMap;
    }

    /**
     * Rebuilds the bundle map to match the latest bundle list: new bundles get an empty order
     * list, existing bundles keep their orders, and bundles missing from the list are dropped.
     * Keys are matched through OrderBundle equality and hashing. A null or empty list clears the
     * given map in place and returns it. Otherwise a new map is returned, and the given map keeps
     * its entries, though its bundle objects get updated fields.
     */
    public static ConcurrentHashMap syncBundles(List bundles, ConcurrentHashMap bundleOrderMap) {
        if (bundles == null || bundles.isEmpty()) {
            bundleOrderMap.clear();
            return bundleOrderMap;
        }

        ConcurrentHashMap newMap = new ConcurrentHashMap(bundleOrderMap);

        for(Object newBundleObj : bundles) {
            OrderBundle newBundle = (OrderBundle) newBundleObj;
            if (newBundle != null) {
                List bundleList = (List)newMap.get(newBundle);
                if (bundleList == null) {
                    newMap.put(newBundle, new ArrayList<>());
                }
            }
        }

        Set<OrderBundle> bundleOrderMapKeys = newMap.keySet();

        // Removing while iterating works here because ConcurrentHashMap key-set iterators are
        // weakly consistent and do not throw ConcurrentModificationException.
        for(OrderBundle currentBundle : bundleOrderMapKeys) {
            if (currentBundle != null && !bundles.contains(currentBundle)) {
                newMap.remove(currentBundle);
            }
        }

        // Keys equal to a new bundle are updated in place with that bundle's state, duration,
        // start time, addresses, type id and requirements. The new map was copied from
        // bundleOrderMap and keeps an existing key when an equal bundle arrives, so it holds these
        // same objects and sees the updates.
        final List<OrderBundle> currentKeys = new ArrayList<>(bundleOrderMap.keySet());

        for(OrderBundle currentBundle : currentKeys) {
            for(Object newBundleObj : bundles) {
                OrderBundle newBundle = (OrderBundle)newBundleObj;
                if (currentBundle != null && currentBundle.equals(newBundle)) {
                    currentBundle.setState(newBundle.getState());
                    currentBundle.setDuration(newBundle.getDuration());
                    currentBundle.setStartTime(newBundle.getStartTime());
                    currentBundle.setAddresses(newBundle.getAddresses());
                    currentBundle.setTypeId(newBundle.getTypeId());
                    currentBundle.setRequirements(newBundle.getRequirements());
                    break;
                }
            }
        }

        return newMap;
    }

    /**
     * Looks up the selected order by id in the selected bundle's current order list and returns
     * that instance, so callers hold the refreshed object. The passed order comes back as given
     * when the map is empty, no bundle or order is selected, or no id matches. Null comes back
     * when the selected bundle has no orders in the map, even if an order was selected.
     */
    public static JaldaToOrder findMatchingOrder(Map bundleOrders, OrderBundle selectedBundle, JaldaToOrder selectedOrder) {
        if (bundleOrders == null || bundleOrders.isEmpty()) {
            return selectedOrder;
        }
        if (selectedBundle == null) {
            return selectedOrder;
        }
        List bundleList = (List)bundleOrders.get(selectedBundle);
        if (bundleList == null || bundleList.isEmpty()) {
            return null;
        }
        if (selectedOrder == null) {
            return selectedOrder;
        }
        final List orders = (List)bundleOrders.get(selectedBundle);
        if (orders != null) {
            for(Object obj : orders) {
                JaldaToOrder order = (JaldaToOrder) obj;
                if (order.getId() == selectedOrder.getId()) {
                    return order;
                }
            }
        }
        return selectedOrder;
    }
}
