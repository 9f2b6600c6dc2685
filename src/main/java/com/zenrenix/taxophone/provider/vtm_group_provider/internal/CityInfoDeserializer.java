/*
 * Builds a CityInfo from one JSON city object and is registered for CityInfo on the Gson instance
 * that GarlaVexLoader uses. The id, name and visible fields are read directly, so a missing one
 * throws out of deserialize. The circle and the polygon are read by helpers that turn malformed
 * input into null instead. The list position is optional.
 */
package com.zenrenix.taxophone.provider.vtm_group_provider.internal;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;

import polygon.LatLng2;
import polygon.Polygon2;

import java.lang.reflect.Type;

class CityInfoDeserializer implements JsonDeserializer<CityInfo> {

    @Override
    public CityInfo deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)  {
        JsonObject jCity =  json.getAsJsonObject();
        CityInfo city  = new CityInfo();
        // A missing key makes get return null, and the following getAs call then throws.
        city.setGeoObjectId(jCity.get("id").getAsInt());
        city.setName(jCity.get("name").getAsString());
        city.setVisible(jCity.get("visible").getAsBoolean());
        city.setCityCircle(parseCityCircle(jCity));

        city.setPolygon(parsePolygon(jCity.getAsJsonArray("ranges")));

        final JsonElement positionInList = jCity.get("position_in_list");
        // The position is set only when the field is present and is a primitive; a JSON null or a
        // nested value leaves CityInfo's default in place.
        if (positionInList != null && positionInList.isJsonPrimitive()) {
            city.setPosition(positionInList.getAsInt());
        }

        return city;
    }

    /**
     * Absent fields fall back to 0.0 or 0, so a city with no circle data gets a circle at 0,0 with
     * radius 0. A field that is present but cannot be read as a number makes the whole circle null
     * rather than partly filled.
     */
    private CityInfo.CityCircle parseCityCircle(JsonObject jCity) {
        try {
            final JsonElement latitude = jCity.get("latitude");
            final JsonElement longitude = jCity.get("longitude");
            final JsonElement radius = jCity.get("radius");
            final JsonElement companyRadius = jCity.get("company_radius");

            return new CityInfo.CityCircle(
                    latitude != null ? latitude.getAsDouble() : 0.0,
                    longitude != null ? longitude.getAsDouble() : 0.0,
                    radius != null ? radius.getAsInt() : 0,
                    companyRadius != null ? companyRadius.getAsInt() : 0
            );
        } catch (JsonParseException | NullPointerException | UnsupportedOperationException | NumberFormatException e) {
            return null;
        }
    }

    /**
     * Points keep the order of the "ranges" array. A point without "lat" or "lon", or a non-object
     * entry, discards the whole polygon and returns null. A missing "ranges" array arrives here as
     * null and also ends in null through the caught NullPointerException.
     */
    private Polygon2 parsePolygon(JsonArray jPoints) {
        try {
            LatLng2 [] points = new LatLng2[jPoints.size()];
            for(int i=0;i<jPoints.size();i++){
                final JsonObject jPoint = jPoints.get(i).getAsJsonObject();
                double lat = jPoint.get("lat").getAsDouble();
                double lon = jPoint.get("lon").getAsDouble();
                points[i] = new LatLng2(lat,lon);
            }
            return new Polygon2(points);

        } catch (JsonParseException | NullPointerException | UnsupportedOperationException | NumberFormatException e) {return null;}
    }
}
