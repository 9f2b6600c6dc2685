/*
 * Turns a geocoding search response into a list of SuggestedAddressAllaLin items. parseItems first
 * gates on isSuccess and then walks result.items one by one. For each item, adm_div supplies the
 * city and district, and the item type decides which of street, house number and name get filled.
 * Coordinates come from the item's geometry, from the first platform for stations, or from a plain
 * lat/lon point for branches. parsePoint turns a geometry selection string into a GeoPosition, and
 * toAddressType maps the raw type to the model's enum; the only field is a compiled regex, so
 * calls share no mutable state.
 */
package app.allalin;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddressAllaLin;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.address3.GeocodingManager;
import app.address3.GeocodingSettings;
import app.log.AppLogger;
import app.util3.StringUtils;

/**
 * Turns 2GIS JSON responses into SuggestedAddressAllaLin items; it holds no state, so one
 * instance is shared.
 */
class AllaLinParser {

    /**
     * Captures everything between "POINT(" and the last ")" of a selection string; for "POINT(37.6
     * 55.7)" group 1 is "37.6 55.7".
     */
    private static final Pattern POINT_PATTERN = Pattern.compile("POINT\\((.*)\\)");

    /**
     * Replaces each no-break space (U+00A0) with an ordinary space in admin-division names.
     */
    private String normalizeSpaces(String s) {
        return s.replaceAll("\u00A0", " ");
    }

    /**
     * Matching is exact and case-sensitive. Null or empty gives UNKNOWN, "branch" gives COMPANY,
     * and the three station kinds give STATION. Any other string, including "Branch", gives
     * ORDINAL.
     */
    SuggestedAddressAllaLin.AllaLinAddressType toAddressType(String s) {
        if (s == null || s.equals("")) {
            return SuggestedAddressAllaLin.AllaLinAddressType.UNKNOWN;
        }
        switch (s) {
            case "branch":
                return SuggestedAddressAllaLin.AllaLinAddressType.COMPANY;
            case "station":
                return SuggestedAddressAllaLin.AllaLinAddressType.STATION;
            case "station_platform":
                return SuggestedAddressAllaLin.AllaLinAddressType.STATION;
            case "station_entrance":
                return SuggestedAddressAllaLin.AllaLinAddressType.STATION;
        }
        return SuggestedAddressAllaLin.AllaLinAddressType.ORDINAL;
    }

    /**
     * Reads the "selection" string, takes the part inside POINT(...) and splits it on single
     * spaces; the first number is longitude and the second is latitude. A null point, a string
     * without that form, or fewer than two parts leaves both at 0, so the result is never null. A
     * missing "selection" member throws here and is left to the caller.
     */
    GeoPosition parsePoint(JsonObject point) {
        double latitude = 0;
        double longitude = 0;
        if (point != null) {
            String str = point.get("selection").getAsString();
            if (str != null && !str.isEmpty()) {
                Matcher m = POINT_PATTERN.matcher(str);
                if (m.find() && m.groupCount() > 0) {
                    String strPoint = m.group(1);
                    if (strPoint != null) {
                        // Splitting on one space means doubled spaces yield empty parts.
                        // "POINT(37.6  55.7)" gives ["37.6", "", "55.7"], so longitude becomes
                        // 37.6, parsing "" fails and is logged, and latitude stays 0.
                        String[] coords = strPoint.split(" ");
                        if (coords.length > 1) {
                            try {
                                longitude = Double.parseDouble(coords[0]);
                                latitude = Double.parseDouble(coords[1]);
                            } catch (NullPointerException | NumberFormatException e) {
                                AppLogger.getInstance().logException(e);
                            }
                        }
                    }
                }
            }
        }
        return new GeoPosition(latitude, longitude);
    }

    /**
     * True only when the root has a "result" object and "meta.code" equals 200. The cast assumes
     * json is an object, so a JSON array here throws ClassCastException.
     */
    boolean isSuccess(JsonElement json) {
        JsonObject parsedObject = (JsonObject) json;
        JsonObject result = parsedObject.getAsJsonObject("result");
        if (result == null) {
            return false;
        }
        JsonObject meta = parsedObject.getAsJsonObject("meta");
        if (meta == null) {
            return false;
        }
        JsonElement code = meta.get("code");
        if (code == null) {
            return false;
        }
        return (code.getAsInt() == 200);
    }

    /**
     * Returns an empty list for null input or an unsuccessful response. Each item is parsed inside
     * its own try, so an item with a missing required member or a wrong JSON type is logged and
     * dropped while the rest still come through, in response order. Items for which no coordinate
     * source is found are skipped.
     */
    ArrayList parseItems(JsonElement json) {
        ArrayList<SuggestedAddressAllaLin> items = new ArrayList<>();
        if (json == null || !isSuccess(json)) {
            return items;
        }

        JsonObject parsedObject = (JsonObject) json;
        JsonObject result = parsedObject.getAsJsonObject("result");
        // Removes "ads" from the caller's own JSON object, so the response is changed after this
        // call.
        result.remove("ads");
        // A success response without an "items" array makes this null, and the loop then throws
        // outside the per-item try, so the exception reaches the caller.
        JsonArray jsonItems = result.getAsJsonArray("items");
        for (JsonElement element : jsonItems) {
            try {
                JsonObject item = (JsonObject) element;
                String city = null;
                String district = null;
                boolean isDistrict = false;

                String street = null;
                String housenumber = null;
                String name = null;

                SuggestedAddressAllaLin suggestedAddress;
                String comment = null;

                JsonArray adm = item.getAsJsonArray("adm_div");
                if (adm != null) {
                    // Later city or settlement entries overwrite earlier ones, and the same holds
                    // for district and district_area, so the last match of each kind wins.
                    for (JsonElement admElement : adm) {
                        JsonObject admItem = (JsonObject) admElement;
                        String admType = admItem.get("type").getAsString();
                        if (admType.equalsIgnoreCase("city")
                                || admType.equalsIgnoreCase("settlement")) {
                            city = normalizeSpaces(admItem.get("name").getAsString());
                        } else if (admType.equalsIgnoreCase("district")
                                || admType.equalsIgnoreCase("district_area")) {
                            district = normalizeSpaces(admItem.get("name").getAsString());
                        }
                    }
                }

                String type = item.get("type").getAsString();
                List<String> transport = new ArrayList<>();
                if (type.equalsIgnoreCase("building")
                        || type.equalsIgnoreCase("branch")) {
                    JsonObject address = item.getAsJsonObject("address");
                    if (address != null) {
                        JsonArray components = address.getAsJsonArray("components");
                        // Only the first address component is read. "street_number" yields both
                        // street and house number, "number" yields just the number, and other
                        // component types leave both null.
                        if (components != null && components.size() >= 1) {
                            JsonObject component = components.get(0).getAsJsonObject();
                            String componentType = component.get("type").getAsString();
                            if (componentType.equalsIgnoreCase("street_number")) {
                                street = component.get("street").getAsString();
                                housenumber = component.get("number").getAsString();
                            } else if (componentType.equalsIgnoreCase("number")) {
                                housenumber = component.get("number").getAsString();
                            }
                        }
                    }
                    if (type.equalsIgnoreCase("branch")) {
                        // Branches prefer "name" and fall back to "full_name", which must then
                        // exist; the city also goes into the comment.
                        name = item.has("name") ? item.get("name").getAsString() :
                                item.get("full_name").getAsString();
                        comment = city;
                    }
                } else if (type.equalsIgnoreCase("street")) {
                    street = item.has("name") ? item.get("name").getAsString() :
                            item.get("full_name").getAsString();
                } else if (item.has("subtype") && item.get("subtype").getAsString().equalsIgnoreCase("district")) {
                    isDistrict = true;
                    name = item.has("name") ? item.get("name").getAsString() :
                            item.get("full_name").getAsString();
                } else if (type.equalsIgnoreCase("parking")) {
                    name = TaxophoneApplication.instance().getResources()
                            .getString(R.string.gis_parking_object);
                } else {
                    // Unlike the other cases, missing "name" and "full_name" here give an empty
                    // name rather than an exception.
                    name = item.has("name") ? item.get("name").getAsString() :
                            item.has("full_name") ? item.get("full_name").getAsString() : "";
                    comment = city;
                }

                // When adm_div gave neither city nor district and the item has a name, the
                // configured region name is used as the city; streets and bare addresses keep a
                // null city.
                if (city == null && district == null && name != null) {
                    city = GeocodingSettings.getTwoGisRegionName();
                }

                // Coordinates come from the first source present: the item's own geometry; else,
                // for station and station_platform, the first platform's geometry; else, for
                // branches, a plain lat/lon "point".
                JsonObject point = null;
                JsonElement geometry = item.get("geometry");
                if (geometry != null) {
                    point = geometry.getAsJsonObject();
                } else if (type.equalsIgnoreCase("station")
                        || type.equalsIgnoreCase("station_platform")) {
                    JsonElement platformsElement = item.get("platforms");
                    if (platformsElement != null) {
                        JsonArray platforms = platformsElement.getAsJsonArray();
                        if (platforms != null && platforms.size() >= 1) {
                            JsonObject platform = platforms.get(0).getAsJsonObject();
                            if (platform != null) {
                                // A platform without "geometry" makes this throw, and the item is
                                // dropped by the per-item catch.
                                geometry = platform.get("geometry");
                                point = geometry.getAsJsonObject();

                                JsonElement routeTypesElement = platform.get("route_types");
                                if (routeTypesElement != null) {
                                    JsonArray routeTypes = routeTypesElement.getAsJsonArray();
                                    if (routeTypes != null) {
                                        for (JsonElement routeTypeElement : routeTypes) {
                                            String routeType = routeTypeElement.getAsString();
                                            if (!TextUtils.isEmpty(routeType)) {
                                                routeType = routeType.trim();
                                                // Each route type is trimmed and converted; blank
                                                // input or blank output is skipped, so transport
                                                // holds only non-empty labels.
                                                routeType = StringUtils.getTransportString(routeType);
                                                if (!TextUtils.isEmpty(routeType)) {
                                                    transport.add(routeType);
                                                }
                                            }
                                        }
                                    }
                                }

                            }
                        }
                    }
                } else if (type.equalsIgnoreCase("branch")) {
                    JsonElement pointElement = item.get("point");
                    // A branch with a lat/lon point is built right here and the loop continues, so
                    // it skips parsePoint and the building-name step further down.
                    if (pointElement != null && pointElement instanceof JsonObject) {
                        point = pointElement.getAsJsonObject();
                        if (point != null) {
                            double lat = point.get("lat").getAsDouble();
                            double lon = point.get("lon").getAsDouble();
                            GeoPosition pos = new GeoPosition(lat, lon);
                            // Name wins over house number. A named item is POINT, and an unnamed
                            // building with street_number "Main", "5" is HOUSE. Anything else is
                            // STREET.
                            SuggestedAddress.AddressType addressType = name != null ?
                                    SuggestedAddress.AddressType.POINT : housenumber != null
                                    ? SuggestedAddress.AddressType.HOUSE : SuggestedAddress.AddressType.STREET;

                            suggestedAddress = new SuggestedAddressAllaLin(
                                    street, housenumber, city, name,
                                    district, comment, isDistrict,
                                    pos, addressType,
                                    GeocodingManager.GeocodingSource.DOUBLE_GIS,
                                    toAddressType(type)
                            );
                            if (!transport.isEmpty()) {
                                suggestedAddress.setTransport(transport);
                            }
                            items.add(suggestedAddress);
                            continue;
                        }
                    }
                }

                GeoPosition position = null;
                if (point != null) {
                    position = parsePoint(point);
                }
                // parsePoint never returns null, so this skips only items where no geometry source
                // was found; unparsable geometry still produces a 0,0 position.
                if (position == null) {
                    continue;
                }
                SuggestedAddress.AddressType addressType = name != null ?
                        SuggestedAddress.AddressType.POINT : housenumber != null
                        ? SuggestedAddress.AddressType.HOUSE : SuggestedAddress.AddressType.STREET;
                // addressType was fixed above, so a building that only gets its name here stays
                // STREET. If neither "name" nor "full_name" exists, the item is dropped by the
                // catch.
                if (street == null && housenumber == null && name == null) {
                    if (type.equalsIgnoreCase("building")) {
                        name = item.has("name") ? item.get("name").getAsString() : item.get("full_name").getAsString();
                    }
                }
                suggestedAddress = new SuggestedAddressAllaLin(
                        street, housenumber, city, name,
                        district, comment, isDistrict,
                        position, addressType,
                        GeocodingManager.GeocodingSource.DOUBLE_GIS,
                        toAddressType(type)
                );
                if (!transport.isEmpty()) {
                    suggestedAddress.setTransport(transport);
                }
                items.add(suggestedAddress);
            } catch (Exception e) {
                AppLogger.getInstance().logException(e);
            }
        }
        return items;
    }

}
