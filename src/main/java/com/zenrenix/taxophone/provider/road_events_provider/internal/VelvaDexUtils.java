/*
 * Builds the JSON body for creating a road event and filters loaded events down to those active
 * now. createRequestJson checks the request against the event types cached in VelvaDexRepository,
 * so those types have to be loaded before any event can be created. filterActiveEvents compares
 * the offset current time from DepartureTimeManager with each event's start and finish dates.
 */
package com.zenrenix.taxophone.provider.road_events_provider.internal;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.zenrenix.taxophone.provider.road_events_provider.models.RoadEvent;
import com.zenrenix.taxophone.provider.road_events_provider.models.RoadEventCreateRequest;
import com.zenrenix.taxophone.provider.road_events_provider.models.RoadEventType;

import app.util3.DateUtils2;

import app.departure.DepartureTimeManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.log.AppLogger;

import velvadex.VelvaDexRepository;

public abstract class VelvaDexUtils {

    static JsonObject createRequestJson(RoadEventCreateRequest roadEvent) {
        if (null == roadEvent) {
            throw new IllegalArgumentException("object for creating road event is null");
        }

        // The type id counts as valid only if it equals the id of some non-null cached type; a
        // null or empty cache rejects every request.
        List<RoadEventType> eventTypes = VelvaDexRepository.getInstance().getEventTypes();
        boolean isCorrectId = false;

        if (eventTypes != null && !eventTypes.isEmpty()) {
            for (RoadEventType type : eventTypes) {
                if (type != null && type.getId() == roadEvent.getTypeId()) {
                    isCorrectId = true;
                    break;
                }
            }
        }

        if (!isCorrectId) {
            throw new IllegalArgumentException("event types list error");
        }

        // withCoordinates is false when either latitude or longitude is exactly 0, so such a point
        // is rejected here as well.
        if (!roadEvent.withCoordinates()) {
            throw new IllegalArgumentException("event coordinates not exists");
        }

        // Serializing with Gson and parsing the result back gives a JsonObject keyed
        // road_event_type_id, lat, lon and comment; under Gson's default settings a null comment
        // is left out.
        String jsonBodyParam = new Gson().toJson(roadEvent);
        try {
            return (JsonObject) JsonParser.parseString(jsonBodyParam);
        } catch (JsonParseException e) {
            AppLogger.getInstance().logException(e);
            throw new IllegalStateException("road event param error");
        }
    }

    /*ФИЛЬТРАЦИЯ ОТОБРАЖАЕМЫХ НА ИНТЕРФЕЙСЕ С КАРТОЙ ИВЕНТОВ ДОРОЖНОЙ ОБСТАНОВКИ*/
    public static List filterActiveEvents(List events) {
        List<RoadEvent> activeEvents = new ArrayList<>();

        // Null entries are skipped, and any element that is not a RoadEvent makes the cast throw
        // ClassCastException.
        for (Object eventApi : events) {
            RoadEvent event = (RoadEvent) eventApi;

            if (event != null) {
                // The current time is shifted by addOffsetHours before the range check, and a
                // fresh Date is made for each event.
                if (DateUtils2.isDateInRange(DepartureTimeManager.getInstance().addOffsetHours(new Date()),
                        event.getStartTime(), event.getFinishTime())) {
                    activeEvents.add(event);
                }
            }
        }
        return activeEvents;
    }
}
