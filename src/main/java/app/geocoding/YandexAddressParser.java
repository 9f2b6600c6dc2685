/*
 * Turns a Yandex geocoder JSON response into SuggestedAddressYandex objects. parseAll and
 * parseFirst walk response, then GeoObjectCollection, then the featureMember array, and pass each
 * element to parseGeoObject. parseGeoObject reads the coordinates and the kind, then descends the
 * Country, AdministrativeArea, SubAdministrativeArea and Locality nesting to fill street, house,
 * city and display name. The small getters return a default instead of failing when an object or
 * key is missing. The parser keeps no state between calls.
 */
package app.geocoding;

import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.zenrenix.taxophone.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddressYandex;

import java.util.ArrayList;
import java.util.Iterator;

import app.address3.GeocodingManager;
import app.log.AppLogger;

/**
 * Парсер
 */
class YandexAddressParser {

    /**
     * парсит объект GeoObject из ответа геокодера яндекса
     *
     * @param element объект из массива featureMember
     * @return разобранный объект
     */
    private SuggestedAddressYandex parseGeoObject(JsonElement element) {
        // Each featureMember entry wraps the actual data in a "GeoObject" key; everything below
        // reads from that inner object.
        JsonObject geoObject = element.getAsJsonObject() != null ? element.getAsJsonObject().getAsJsonObject("GeoObject") : null;
        GeoPosition point = parsePoint(geoObject);
        String description = getStringOr(geoObject, "description", null);
        JsonObject metaData = geoObject != null ? (
                geoObject
                        .getAsJsonObject("metaDataProperty")
                        .getAsJsonObject("GeocoderMetaData")
        ) : null;
        String kind = metaData != null ? metaData.get("kind").getAsString() : null;
        // A missing metadata block gives UNKNOWN, which lands in the default branch of both
        // switches below.
        SuggestedAddress.AddressType addressType = (kind != null) ? (toAddressType(kind)) : SuggestedAddress.AddressType.UNKNOWN;
        String streetName = null;
        String cityName;
        String houseNumber;
        String fullName;
        try {
            // Locality can sit at three depths: under SubAdministrativeArea, directly under
            // AdministrativeArea, or directly under Country; the branches below pick whichever
            // applies.
            JsonObject country = metaData != null ? metaData.getAsJsonObject("AddressDetails").getAsJsonObject("Country") : null;
            String addressLine = country != null ? country.get("AddressLine").getAsString() : null;
            JsonObject administrativeArea = country != null ? country.getAsJsonObject("AdministrativeArea") : null;
            // These start as "" rather than null so the city fallback below can test them with
            // isEmpty.
            String areaName = "";
            String subAreaName = "";
            JsonElement localityElement;
            if (administrativeArea != null) {
                areaName = administrativeArea.get("AdministrativeAreaName").getAsString();
                JsonObject subAdministrativeArea = administrativeArea.getAsJsonObject("SubAdministrativeArea");
                if (subAdministrativeArea != null) {
                    localityElement = subAdministrativeArea.get("Locality");
                    subAreaName = subAdministrativeArea.get("SubAdministrativeAreaName").getAsString();
                } else {
                    localityElement = administrativeArea.get("Locality");
                }
            } else {
                localityElement = country != null ? country.get("Locality") : null;
            }
            // без населённого пункта возвращаем только название
            if (!(localityElement instanceof JsonObject)) {
                String title = (!TextUtils.isEmpty(subAreaName)) ? (subAreaName) : addressLine;
                return new SuggestedAddressYandex(null, null, null, title, title != null ? title : "", description, point, addressType, GeocodingManager.GeocodingSource.YANDEX);
            }
            JsonObject locality = (JsonObject) localityElement;
            JsonObject dependentLocality = locality.getAsJsonObject("DependentLocality");
            String localityName = getStringOrEmpty(locality, "LocalityName");
            String dependentLocalityName = dependentLocality != null ? dependentLocality.get("DependentLocalityName").getAsString() : null;
            // POINT and STREET fall through to default when LocalityName is non-empty. Otherwise
            // city becomes the sub-area name, or the area name if that is empty too. For example,
            // a street with LocalityName "" and SubAdministrativeAreaName "X" gets city "X".
            switch (addressType) {
                case POINT:
                case STREET:
                    if (TextUtils.isEmpty(localityName)) {
                        cityName = !TextUtils.isEmpty(subAreaName) ? subAreaName : areaName;
                        break;
                    }
                default:
                    cityName = localityName;
                    break;
            }
            //всё что можно вытаскиваем из тела ответа
            streetName = getNestedString(locality, new String[]{"Thoroughfare", "ThoroughfareName"});
            if (streetName == null) {
                streetName = getNestedString(dependentLocality, new String[]{"Thoroughfare", "ThoroughfareName"});
            }
            houseNumber = getNestedString(locality, new String[]{"Thoroughfare", "Premise", "PremiseNumber"});
            if (houseNumber == null) {
                houseNumber = getNestedString(dependentLocality, new String[]{"Thoroughfare", "Premise", "PremiseNumber"});
            }
            String name = geoObject.get("name").getAsString();
            fullName = !TextUtils.isEmpty(name) ? name : addressLine;
            // Fallbacks per type: STREET tries the dependent locality name and then the object
            // name. HOUSE also looks for a Premise directly under DependentLocality and ends with
            // "" for a missing house number. Other types keep whatever was found.
            switch (addressType) {
                case STREET:
                    if (streetName == null) {
                        streetName = dependentLocalityName;
                    }
                    if (streetName == null) {
                        streetName = name;
                    }
                    break;
                case HOUSE:
                    if (streetName == null) {
                        streetName = dependentLocalityName;
                    }
                    if (houseNumber == null) {
                        houseNumber = getNestedString(dependentLocality, new String[]{"Premise", "PremiseNumber"});
                    }
                    if (streetName == null) {
                        streetName = name;
                    }
                    if (houseNumber == null) {
                        houseNumber = "";
                    }
                    break;
                default:
                    break;
            }
            // On the success path the city is never null, only possibly "".
            cityName = !TextUtils.isEmpty(cityName) ? cityName : "";
        } catch (JsonParseException e) {
            AppLogger.getInstance().logException(e);
            fullName = geoObject.get("name").getAsString();
            houseNumber = null;
            cityName = null;
        }
        String name2 = getStringOr(geoObject, "name", null);
        // Street results drop their coordinates. The early return for results without a Locality
        // keeps the point.
        if (addressType == SuggestedAddress.AddressType.STREET) {
            point = null;
        }
        return new SuggestedAddressYandex(streetName, houseNumber, cityName, fullName, name2, description, point, addressType, GeocodingManager.GeocodingSource.YANDEX);
    }

    /**
     * Only "street" and "route" map to STREET and only "house" maps to HOUSE; every other kind,
     * listed or not, becomes POINT. So UNKNOWN comes only from a missing kind.
     */
    private SuggestedAddress.AddressType toAddressType(String str) {
        switch (str) {
            case "locality":
            case "district":
            case "other":
            case "province":
            case "vegetation":
            case "hydro":
            case "airport":
            case "railway":
            case "metro":
            case "km":
            case "poi":
            case "country":
            case "area":
            case "cemetery":
            case "bridge":
                return SuggestedAddress.AddressType.POINT;
            case "street":
                return SuggestedAddress.AddressType.STREET;
            case "route":
                return SuggestedAddress.AddressType.STREET;
            case "house":
                return SuggestedAddress.AddressType.HOUSE;
            default:
                return SuggestedAddress.AddressType.POINT;
        }
    }

    /**
     * "pos" holds two space-separated numbers, and the second one is passed to GeoPosition first.
     * For example, "37.6 55.7" gives GeoPosition(55.7, 37.6). Returns null when the object, Point
     * or pos is missing or pos is empty.
     */
    private GeoPosition parsePoint(JsonObject jsonObject) {
        if (jsonObject != null && jsonObject.has("Point")) {
            JsonElement jsonElement = jsonObject.getAsJsonObject("Point").get("pos");
            if (jsonElement != null) {
                String asString = jsonElement.getAsString();
                if (asString != null && !asString.isEmpty()) {
                    String[] split = asString.split(" ");
                    double parseDouble = Double.parseDouble(split[1]);
                    return new GeoPosition(parseDouble, Double.parseDouble(split[0]));
                }
            }
        }
        return null;
    }

    private String getStringOrEmpty(JsonObject jsonObject, String str) {
        return getStringOr(jsonObject, str, "");
    }

    /**
     * Falls back to defVal when the object is null, the key is null, or the key is absent; a
     * present key is read with getAsString.
     */
    private String getStringOr(JsonObject jsonObject, String str, String defVal) {
        if (jsonObject != null && str != null && jsonObject.has(str)) {
            return jsonObject.get(str).getAsString();
        }
        return defVal;
    }

    /**
     * Every key but the last names a nested object to descend into, and the last one is read as a
     * string; any missing step gives null. For example, {"Thoroughfare","Premise","PremiseNumber"}
     * enters Thoroughfare, then the loop runs once for Premise, then PremiseNumber is read.
     */
    private String getNestedString(JsonObject jsonObject, String[] strings) {
        if (jsonObject == null || strings.length < 1) {
            return null;
        }
        if (strings.length == 1) {
            return getStringOr(jsonObject, strings[0], null);
        }
        if (!jsonObject.has(strings[0])) {
            return null;
        }
        JsonObject jsonObject2 = jsonObject.getAsJsonObject(strings[0]);
        for (int i = 1; i < strings.length - 1; i++) {
            if (!jsonObject2.has(strings[i])) {
                return null;
            }
            jsonObject2 = jsonObject2.getAsJsonObject(strings[i]);
        }
        return getStringOr(jsonObject2, strings[strings.length - 1], null);
    }

    /**
     * Parses only featureMember[0]. A null input, or a failure such as an empty array, yields an
     * empty list, with the failure logged.
     */
    ArrayList parseFirst(JsonElement jsonElement) {
        ArrayList arrayList = new ArrayList();
        if (jsonElement == null) {
            return arrayList;
        }
        try {
            arrayList.add(
                    parseGeoObject(jsonElement.getAsJsonObject().getAsJsonObject("response").getAsJsonObject("GeoObjectCollection").getAsJsonArray("featureMember").get(0))
            );
        } catch (Exception e) {
            AppLogger.getInstance().logException(e);
        }
        return arrayList;
    }

    /**
     * Parses every featureMember entry in order. If one throws, the error is logged and the
     * entries parsed before it are still returned.
     */
    ArrayList parseAll(JsonElement jsonElement) {
        ArrayList arrayList = new ArrayList();
        if (jsonElement == null) {
            return arrayList;
        }
        try {
            Iterator it = jsonElement.getAsJsonObject().getAsJsonObject("response").getAsJsonObject("GeoObjectCollection").getAsJsonArray("featureMember").iterator();
            while (it.hasNext()) {
                arrayList.add(parseGeoObject((JsonElement) it.next()));
            }
        } catch (Exception e) {
            AppLogger.getInstance().logException(e);
        }
        return arrayList;
    }

}
