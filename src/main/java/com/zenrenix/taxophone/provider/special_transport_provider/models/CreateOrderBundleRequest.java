/*
 * Builds the Gson-serialized body for creating an order bundle from an UncreatedOrder and the
 * CarsForOrderBundle result of the earlier vehicle query. The comment and addresses come from the
 * order. Duration and type id come from the work type currently selected in JaldaToRepository,
 * while priority and the vehicle list come from the query result. Times are written as ISO 8601
 * strings in the offset zone from DepartureTimeManager, which must be available whenever there are
 * transport items.
 */
package com.zenrenix.taxophone.provider.special_transport_provider.models;

import androidx.annotation.Keep;

import app.departure.DepartureTimeManager;

import com.google.gson.annotations.SerializedName;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import settings2.JaldaToRepository;

import app.util3.DateUtils2;

/**
 * Запрос на создание заказа
 */
@Keep
public class CreateOrderBundleRequest {
    /**
     * JSON key names for requirement entries, the same ones RequestRequirement in
     * CarsForOrderBundleRequest uses.
     */
    public static final String ID_FIELD = "id";
    public static final String STR_FIELD = "str_value";
    public static final String NUM_FIELD = "num_value";
    public static final String BOOL_FIELD = "bool_value";

    public static final String NULL_VALUE = null;

    @SerializedName("priority")
    private int priority;
    @SerializedName("comment")
    private String comment;
    @SerializedName("duration")
    private int duration;
    @SerializedName("order_bundle_type_id")
    private int workTypeId;
    @SerializedName("addresses")
    private List<AddressAfterCreating> addresses;
    @SerializedName("vehicles")
    private List<RequestedGroupForCreateBundle> vehicles;
    @SerializedName("start_time_iso8601")
    private String startTime;

    /**
     * Duration comes from the selected work type, not from carsForOrderBundle.getDuration(). With
     * no selected work type, both duration and workTypeId stay 0.
     */
    public CreateOrderBundleRequest(UncreatedOrder uncreatedOrder, CarsForOrderBundle carsForOrderBundle) {
        comment = uncreatedOrder.getComment();

        JaldaToRepository jaldaToRepository = JaldaToRepository.getInstance();
        WorkType selectedWorkType = jaldaToRepository.getSelectedWorkType();

        if (selectedWorkType != null) {
            duration = selectedWorkType.getDuration();
            workTypeId = selectedWorkType.getId();
        }

        priority = carsForOrderBundle.getPriority();
        startTime = convertTimeToIso8601(uncreatedOrder);
        vehicles = initTransportItemGroups(carsForOrderBundle);
        addresses = new ArrayList<>();

        // Each address has its POI cleared in place before it is wrapped, so the caller's
        // UncreatedOrder addresses lose their POI as well; null addresses are skipped.
        for (AddressBeforeCreating address : uncreatedOrder.getAddresses()) {
            if (address == null) continue;
            address.setPoi(null);
            addresses.add(new AddressAfterCreating(address, true));
        }
    }

    /**
     * Expects formatUncreatedOrderTime to return 14 digits laid out as year, month, day, hour,
     * minute and second. The fields are set on a Calendar in the device's default zone and then
     * formatted with the offset zone. A string that does not match leaves the Calendar at the
     * current moment.
     */
    private String convertTimeToIso8601(UncreatedOrder order) {
        String timeStr = DepartureTimeManager.getInstance().formatUncreatedOrderTime(order, false);

        Pattern p = Pattern.compile("^(\\d{4})(\\d{2})(\\d{2})(\\d{2})(\\d{2})(\\d{2})$");
        Matcher matcher = p.matcher(timeStr);
        Calendar calendar = Calendar.getInstance();

        TaxophoneTimeZone taxTimeZone = DepartureTimeManager.getInstance().getOffsetTimeZone();

        if (matcher.matches()) {
            if (matcher.groupCount() == 6) {
                calendar.set(Calendar.YEAR, Integer.parseInt(matcher.group(1))); //year
                // Calendar months count from 0, so a month group of "03" is stored as 2.
                calendar.set(Calendar.MONTH, Integer.parseInt(matcher.group(2)) - 1); //month
                calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(matcher.group(3))); //day
                calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(matcher.group(4))); //hour
                calendar.set(Calendar.MINUTE, Integer.parseInt(matcher.group(5))); //minutes
                calendar.set(Calendar.SECOND, Integer.parseInt(matcher.group(6))); //second
            }
        }

        return DateUtils2.formatIsoDateTime(calendar.getTime(), taxTimeZone);
    }

    /**
     * Returns null rather than an empty list when the query produced no transport items, so the
     * vehicles field is then null. Throws IllegalStateException when items exist but no offset
     * zone is set. A missing busy time stays null in its group.
     */
    private List<RequestedGroupForCreateBundle> initTransportItemGroups(CarsForOrderBundle carsForOrderBundle) {
        List<RequestedGroupForCreateBundle> list = new ArrayList<>();

        List<TransportItem> transportItems = carsForOrderBundle.getTransportItems();

        if (transportItems.isEmpty()) return null;

        TaxophoneTimeZone taxTimeZone = DepartureTimeManager.getInstance().getOffsetTimeZone();

        if (taxTimeZone == null)
            throw new IllegalStateException("required parameter not exists");

        // Items with a null crew type are skipped; a missing crewInfo sends the crew ids as 0.
        for (TransportItem crewForOrder : transportItems) {
            if (crewForOrder == null || crewForOrder.crewType == null) continue;

            String isoStartTime = null;
            if (crewForOrder.startTime != null){
                isoStartTime = DateUtils2.formatIsoDateTime(crewForOrder.startTime, taxTimeZone);
            }
            String isoFinishTime = null;
            if (crewForOrder.finishTime != null){
                isoFinishTime = DateUtils2.formatIsoDateTime(crewForOrder.finishTime, taxTimeZone);
            }

            RequestedGroupForCreateBundle group = new RequestedGroupForCreateBundle(crewForOrder.crewType.getCrewTypeId(),
                    isoStartTime,
                    isoFinishTime,
                    crewForOrder.crewInfo != null ? crewForOrder.crewInfo.getCarId() : 0,
                    crewForOrder.crewInfo != null ? crewForOrder.crewInfo.getDriverId() : 0,
                    crewForOrder.crewInfo != null ? crewForOrder.crewInfo.getId() : 0);

            list.add(group);
        }

        return list;
    }
}
