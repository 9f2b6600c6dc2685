/*
 * Sends road event requests through the ApiClient singleton and turns the JSON replies into model
 * lists. Each call checks the reply in the same order: HTTP success, then a non-null body, then
 * the integer code field, where 0 means success. Lists are read from data.road_events and
 * data.road_event_types with Gson and wrapped into RoadEvent and RoadEventType objects. Create
 * requests are built and checked first by VelvaDexUtils.createRequestJson, which relies on event
 * types already held by VelvaDexRepository.
 */
package com.zenrenix.taxophone.provider.road_events_provider.internal;

import android.text.TextUtils;

import api.ApiClient;

import app.tls.WrongAuthTokenException;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.zenrenix.taxophone.provider.road_events_provider.models.RoadEvent;
import com.zenrenix.taxophone.provider.road_events_provider.models.RoadEventCreateRequest;
import com.zenrenix.taxophone.provider.road_events_provider.models.RoadEventResponse;
import com.zenrenix.taxophone.provider.road_events_provider.models.RoadEventType;
import com.zenrenix.taxophone.provider.road_events_provider.models.RoadEventTypeResponse;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

public abstract class VelvaDexLoader {

    /**
     * Returns true only when the reply code is 0; every other outcome throws, so callers never get
     * false. The two IllegalStateException cases are unchecked and pass through a catch that
     * handles only IOException.
     */
    public static boolean createRoadEvent(RoadEventCreateRequest roadEvent, String authToken, String networkUuid) throws IOException {
        // Throws IllegalArgumentException before any network call if the request is null, its type
        // id is not among the cached types, or it lacks coordinates.
        JsonObject jsonPostLoadRequestBody = VelvaDexUtils.createRequestJson(roadEvent);

        Response<JsonObject> response = ApiClient.getInstance()
                .createRoadEvent(authToken, networkUuid, jsonPostLoadRequestBody);

        if (response == null || !response.isSuccessful()) {
            throw new IOException("unsuccessful request");
        }

        JsonObject body = response.body();

        if (body == null) {
            throw new IOException("request body = null");
        }

        // A body without a code field makes get return null, so this line throws
        // NullPointerException instead of one of the exceptions below.
        final int code = body.get("code").getAsInt();
        if (0 == code) {
            return true;
        } else if (127 == code) {
            throw new IllegalStateException("road events not used");
        } else if (128 == code) {
            throw new IllegalStateException("road type not found");
        } else {
            throw new IOException("unsuccessful request");
        }
    }

    /**
     * Rejects a null or empty token with IllegalArgumentException before any request is made; on
     * success returns RoadEventType objects built from data.road_event_types.
     */
    public static List loadRoadEventTypes(String authToken, String networkUuid) throws IOException {
        if (TextUtils.isEmpty(authToken)) {
            throw new IllegalArgumentException("authorized users only");
        }

        Response<JsonObject> response = ApiClient.getInstance()
                .fetchRoadEventTypes(authToken, networkUuid);

        if (response == null || !response.isSuccessful()) {
            throw new IOException("unsuccessful request");
        }

        JsonObject body = response.body();

        if (body == null) {
            throw new IOException("request body = null");
        }

        // Unlike loadVelvaDex, a wrong-token code is not singled out here and ends as
        // IOException.
        final int code = body.get("code").getAsInt();
        if (0 == code) {
            JsonArray eventTypesArray = body
                    .get("data").getAsJsonObject()
                    .get("road_event_types").getAsJsonArray();

            // This Gson skips final, transient and static fields, so only the plain instance
            // fields of the response class are filled, by their SerializedName keys.
            Gson gson = new GsonBuilder().excludeFieldsWithModifiers(
                    Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create();

            // The anonymous TypeToken subclass keeps the ArrayList element type at runtime, which
            // a plain class literal would lose to erasure.
            Type listType = new TypeToken<ArrayList<RoadEventTypeResponse>>() {
            }.getType();

            return toRoadEventTypes(gson.fromJson(eventTypesArray, listType));
        }

        throw new IOException("unsuccessful request");
    }

    /**
     * Follows the same flow as loadRoadEventTypes but reads data.road_events, and a code
     * recognised by WrongAuthTokenException is raised as that exception rather than as
     * IOException.
     */
    public static List loadVelvaDex(String authToken, String networkUuid) throws IOException {
        if (TextUtils.isEmpty(authToken)) {
            throw new IllegalArgumentException("authorized users only");
        }

        Response<JsonObject> response = ApiClient.getInstance()
                .fetchVelvaDex(authToken, networkUuid);

        if (response == null || !response.isSuccessful()) {
            throw new IOException("unsuccessful request");
        }

        JsonObject body = response.body();

        if (body == null) {
            throw new IOException("request body = null");
        }

        final int code = body.get("code").getAsInt();
        if (0 == code) {
            JsonArray eventsArray = body
                    .get("data").getAsJsonObject()
                    .get("road_events").getAsJsonArray();

            Gson gson = new GsonBuilder().excludeFieldsWithModifiers(
                    Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create();

            Type listType = new TypeToken<ArrayList<RoadEventResponse>>() {
            }.getType();

            // Each RoadEvent looks up its type in VelvaDexRepository at this point, so the types
            // held there decide the type every event gets.
            return toVelvaDex(gson.fromJson(eventsArray, listType));

        } else if (WrongAuthTokenException.isWrongAuthToken(code)) {
            throw new WrongAuthTokenException();
        }

        throw new IOException("unsuccessful request");
    }

    /**
     * Never returns null: a null or empty input gives an empty list, and null entries are dropped,
     * so the result can be shorter than the JSON array.
     */
    private static List toVelvaDex(ArrayList<RoadEventResponse> eventsResponse) {
        List<RoadEvent> events = new ArrayList<>();

        if (eventsResponse != null && !eventsResponse.isEmpty()) {
            for (RoadEventResponse event : eventsResponse) {
                if (event != null) {
                    events.add(new RoadEvent(event));
                }
            }
        }

        return events;
    }

    /**
     * Same null handling as toVelvaDex: never returns null and skips null entries.
     */
    private static List toRoadEventTypes(ArrayList<RoadEventTypeResponse> eventTypesResponse) {
        List<RoadEventType> eventTypes = new ArrayList<>();

        if (eventTypesResponse != null && !eventTypesResponse.isEmpty()) {
            for (RoadEventTypeResponse type : eventTypesResponse) {
                if (type != null) {
                    eventTypes.add(new RoadEventType(type));
                }
            }
        }
        return eventTypes;
    }
}
