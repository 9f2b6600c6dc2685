/*
 * Looks up address suggestions on a geocoding server and turns the JSON reply into
 * SuggestedAddress objects. searchAddresses is the only public entry point. It takes the search
 * center and radius from the selected city, or else the first visible city, passes them with the
 * query flags to requestAddresses, and hands the reply body to parseAddresses. For point, street
 * and house entries, parseAddresses fills in a missing city, street or house by splitting one
 * combined string around the current city name or around its first digit run. A null reply or a
 * parse failure gives an empty or partial list, never an exception.
 */
package app.address2;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddressZenreNix;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;

import app.address3.AddressHeuristics;
import app.address3.GeocodingManager;
import api.ApiClient;
import app.log.AppLogger;
import app.util3.StringUtils;
import app.garlavex.GarlaVexManager;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit2.Response;

/**
 * Выполняет поиск адресов через API геокодирования
 */
public abstract class ZenreNixGeocoder {

    /**
     * Паттерн для извлечения номера дома из конца строки.
     * Примеры: "ул. Ленина, дом 10" → "10", "пр. Мира 5" → "5"
     */
    private static final Pattern trailingNumberPattern = Pattern.compile(".*?(\\d+)$");

    /**
     * Паттерн для разделения номера дома на группы: нецифровой префикс, цифры, остаток.
     * Примеры: "10 корпус 2" → ["", "10", " корпус 2"]
     */
    private static final Pattern numberPattern = Pattern.compile("(\\D*)(\\d+)(.*)");


    /**
     * Resolves the search-center latitude from the selected city, or from the first visible city
     * when none is selected. It returns null when there is no city, the city has no circle, or the
     * latitude is not positive, and the caller passes that null on to the request.
     */
    private static Double cityLatitude () {
        CityInfo city = GarlaVexManager.getInstance().findSelectedCity();
        if (city == null) {
            // Falls back to the first entry of getVisibleCities(false). An empty list leaves city
            // null and ends the lookup.
            List<CityInfo> visibleCities = GarlaVexManager.getInstance().getVisibleCities(false);
            city = (!visibleCities.isEmpty()) ? visibleCities.get(0) : null;
            if (city == null){
                return null;
            }
        }

        final CityInfo.CityCircle circle = city.getCityCircle();
        if (circle == null){
            return null;
        }

        // Only a value above zero is used, so a latitude of 0 also yields null.
        return (circle.getLatitude() > 0) ? circle.getLatitude() : null;
    }

    /**
     * Same city resolution as cityLatitude, applied to the circle's longitude. A missing city or
     * circle, or a longitude that is not positive, gives null.
     */
    private static Double cityLongitude () {
        CityInfo city = GarlaVexManager.getInstance().findSelectedCity();
        if (city == null) {
            List<CityInfo> visibleCities = GarlaVexManager.getInstance().getVisibleCities(false);
            city = (!visibleCities.isEmpty()) ? visibleCities.get(0) : null;
            if (city == null){
                return null;
            }
        }

        final CityInfo.CityCircle circle = city.getCityCircle();
        if (circle == null){
            return null;
        }

        // Only a longitude above zero is used; 0 or a negative value gives null.
        return (circle.getLongitude() > 0) ? circle.getLongitude() : null;
    }

    /**
     * Same city resolution as cityLatitude, applied to the circle's radius. Each of the three
     * helpers does its own lookup, so any one of them can be null on its own.
     */
    private static Double cityRadius () {
        CityInfo city = GarlaVexManager.getInstance().findSelectedCity();
        if (city == null) {
            List<CityInfo> visibleCities = GarlaVexManager.getInstance().getVisibleCities(false);
            city = (!visibleCities.isEmpty()) ? visibleCities.get(0) : null;
            if (city == null){
                return null;
            }
        }

        final CityInfo.CityCircle circle = city.getCityCircle();
        if (circle == null){
            return null;
        }

        // The cast makes the positive radius a Double for the conditional. A radius of 0 or below
        // yields null.
        return (circle.getRadius() > 0) ? (double)circle.getRadius() : null;
    }

    /**
     * Выполняет запрос к серверу для поиска адресов
     * @param types_only_in_radius - если true, cityName и query передаются раздельно, иначе склеиваются через пробел
     * @param lat - широта центра поиска
     * @param lon - долгота центра поиска
     * @param radius - радиус поиска
     *
     * @return тело ответа или null, если ответ или его тело отсутствуют
     */
    private static JsonObject requestAddresses(String cityName, String query, String address_point,
        String language, boolean use_firm_address_names, boolean types_only_in_city,
        boolean types_only_in_radius, boolean include_municipal_districts,
        boolean include_okrugs, Double lat, Double lon, Double radius, String user_lang) {

        final ApiClient api = ApiClient.getInstance();

        // In radius mode, the server gets the city name alone and the query separately. Otherwise
        // the two are joined: cityName "Казань" with query "Мира 5" becomes "Казань Мира 5", and
        // an empty or null query leaves just "Казань".
        final String requestString = (types_only_in_radius) ? cityName : cityName + (TextUtils.isEmpty(query) ? "" : " " + query);
        // Only set in radius mode; in the joined mode the query is already part of requestString.
        final String advancedQuery = types_only_in_radius ? (query) : null;

        final Response<JsonObject> response = api.reverseGeocode(true, true, types_only_in_radius, requestString, advancedQuery,
                address_point, language, use_firm_address_names, types_only_in_city, include_municipal_districts, include_okrugs,
                lat, lon, radius, user_lang);
        // A missing reply or body is logged and turned into null, which parseAddresses maps to an
        // empty list.
        if (response == null || response.body() == null) {
            AppLogger.getInstance().debugTagged(ZenreNixGeocoder.class, "TAXI_MASTER", "response или response.body null");
            return null;
        }

        return response.body();
    }

    /**
     * Разбирает JsonObject с ответом сервера и возвращает список адресов
     * @param  root - ответ сервера с полем data, содержащим массив addresses, или null
     * @return ArrayList<SuggestedAddress> с адресами.
     */
    static ArrayList<SuggestedAddress> parseAddresses (JsonObject root) {
        // This list is returned in every case, so callers never get null. On failure it holds
        // whatever was added before the error.
        ArrayList<SuggestedAddress> addresses = new ArrayList<>();
        if (root != null)  {
            try {
                // If "data" is present but not an object, Gson throws ClassCastException. The
                // catch at the end of the method handles it and returns the list as it stands.
                final JsonObject data = root.getAsJsonObject("data");
                if (data == null) {
                    return addresses;
                }
                final JsonArray addressesJson = data.getAsJsonArray("addresses");
                if (addressesJson == null) {
                    return addresses;
                }

                for (JsonElement addressJsonElement : addressesJson) {
                    // A non-object element in "addresses" makes this cast throw. The outer catch
                    // then stops the loop, and the addresses already added are kept.
                    final JsonObject addressJson = (JsonObject) addressJsonElement;
                    String point = "";
                    String house = "";
                    String name = "";
                    String street = "";
                    GeoPosition geo = null;
                    SuggestedAddress.AddressType addressType = null;

                    final JsonElement placeIdElement = addressJson.get("place_id");
                    // place_id is optional; when the field is absent, the address is built with a
                    // null id.
                    final String placeId = placeIdElement != null ? placeIdElement.getAsString() : null;
                    final JsonElement kindElement = addressJson.get("kind");

                    // Без kind адрес добавляется с пустыми полями
                    if (kindElement != null && kindElement.getAsString() != null) {
                        // A kind other than point, street or house leaves addressType null. Such
                        // an entry gets empty strings, no coordinates and no further parsing, but
                        // is still added to the list.
                        switch (kindElement.getAsString()) {
                            case "point":
                                addressType = SuggestedAddress.AddressType.POINT;
                                break;
                            case "street":
                                addressType = SuggestedAddress.AddressType.STREET;
                                break;
                            case "house":
                                addressType = SuggestedAddress.AddressType.HOUSE;
                                break;
                        }

                        if (kindElement.getAsString().equals("point")) {
                            // Gson's get returns null for an absent field, so a point missing any
                            // of these four fields throws here. That exception goes to the outer
                            // catch, not the inner one, and ends the whole loop.
                            name = addressJson.get("city").getAsString(); // city
                            street = addressJson.get("street").getAsString(); // street
                            house = addressJson.get("house").getAsString(); // house
                            point = addressJson.get("point").getAsString(); // point

                            // Если нет города или дома, данные разбираются из строки улицы
                            if ((name == null || name.isEmpty() || house == null || house.isEmpty()) && street != null && !street.isEmpty()) {
                                // An empty house starts as the whole street string. It stays that
                                // way only if the parsing below finds no digits. A house that was
                                // sent is kept, unless the street ends in a number before the
                                // city name.
                                final boolean houseSent = house != null && !house.isEmpty();
                                if (!houseSent) {
                                    house = street;
                                }
                                try {
                                    String streetHouse = street;

                                    // Looks for the current city name inside the street string.
                                    // When it is found, the text before it holds the street and
                                    // house number, and the text from it onward holds the city.
                                    int streetType = streetHouse.indexOf(AddressHeuristics.getCurrentCityName());
                                    if (streetType != -1) {
                                        // Takes the part before the city name and strips one
                                        // leading and one trailing comma. For example, "Ленина 10,
                                        // Казань, Татарстан" gives "Ленина 10".
                                        String streetBuffer = streetHouse.substring(0, streetType).trim();
                                        if (streetBuffer.startsWith(",")) {
                                            streetBuffer = streetBuffer.substring(1);
                                        }
                                        if (streetBuffer.endsWith(",")) {
                                            streetBuffer = streetBuffer.substring(0, streetBuffer.length() - 1);
                                        }
                                        // The lazy prefix makes group 1 the whole trailing digit
                                        // run: "Ленина 10" gives "10". A trailing "0" is
                                        // discarded, so "Ленина 0" leaves number empty.
                                        Matcher trailingNumberMatcher = trailingNumberPattern.matcher(streetBuffer);
                                        String number = "";
                                        if (trailingNumberMatcher.find()) {
                                            String buffer = trailingNumberMatcher.group(1);
                                            if (buffer != null && !buffer.trim().equals("0")) {
                                                number = buffer.trim();
                                            }
                                        }
                                        // From the city name onward, only the text up to the first
                                        // comma is kept. "Казань, Татарстан" becomes "Казань" and
                                        // is stored as the city name.
                                        String cityBuffer = streetHouse.substring(streetType).trim();

                                        // Оставляем часть до первой запятой
                                        int firstCommaIndex = cityBuffer.indexOf(",");
                                        if (firstCommaIndex != -1) {
                                            cityBuffer = cityBuffer.substring(0, firstCommaIndex);
                                        }

                                        name = StringUtils.trimCommas(cityBuffer);
                                        // A house that came from the server is replaced only when
                                        // a trailing number was found. A house filled in from the
                                        // street string is always replaced by the number, even an
                                        // empty one.
                                        if (!houseSent || !number.isEmpty()) {
                                            house = StringUtils.trimCommas(number);
                                        }
                                        if (!number.isEmpty()) {
                                            // Cuts the found number off the street part. "Ленина
                                            // 10" becomes "Ленина", and a comma left before the
                                            // number is removed next.
                                            int index = streetBuffer.lastIndexOf(number);
                                            if (index != -1) {
                                                streetBuffer = streetBuffer.substring(0, index).trim();
                                            }
                                        }

                                        if (streetBuffer.endsWith(",")) {
                                            streetBuffer = streetBuffer.substring(0, streetBuffer.length() - 1);
                                        }

                                        street = StringUtils.trimCommas(streetBuffer);
                                    } else if (!houseSent) {
                                        // Without the city name in the string and with no house
                                        // sent, the first digit run splits it into three parts:
                                        // text before it becomes the street, the digits become the
                                        // house, and the rest becomes the city. For example, "Мира
                                        // 5, Казань" gives "Мира", "5" and ", Казань" before
                                        // trimCommas. A part is only assigned when it is non-empty,
                                        // so empty parts keep the previous values.
                                        Matcher matcher = numberPattern.matcher(streetHouse);
                                        // With no digit anywhere, find fails and nothing is
                                        // reassigned. The house then keeps the whole street string
                                        // set above.
                                        if (matcher.find()) {
                                            String streetPart = StringUtils.trimCommas(matcher.group(1));
                                            String housePart = StringUtils.trimCommas(matcher.group(2));
                                            String restPart = StringUtils.trimCommas(matcher.group(3));

                                            if (streetPart != null && !streetPart.isEmpty()) {
                                                street = streetPart;
                                            }

                                            if (housePart != null && !housePart.isEmpty()) {
                                                house = housePart;
                                            }

                                            if (restPart != null && !restPart.isEmpty()) {
                                                name = restPart;
                                            }
                                        }
                                    }
                                } catch (Throwable e) {
                                    // Any failure while splitting is logged and parsing goes on.
                                    // Fields assigned before the failure keep their new values,
                                    // and the rest keep what the server sent.
                                    AppLogger.getInstance().logException(e);
                                }
                            }

                        } else if (kindElement.getAsString().equals("street") || kindElement.getAsString().equals("house")) {
                            // Same field reads as for points, minus the point field, which stays
                            // "". A missing field throws here and is handled by the outer catch,
                            // as for points.
                            name = addressJson.get("city").getAsString(); // city
                            street = addressJson.get("street").getAsString(); // street
                            house = addressJson.get("house").getAsString(); // house

                            // Если нет города или улицы, данные разбираются из строки дома
                            if ((name == null || name.isEmpty() || street == null || street.isEmpty()) && house != null && !house.isEmpty()) {
                                try {
                                    String streetHouse = house;

                                    // Here the house string is the source to split. It runs the
                                    // same city-name search, comma stripping and trailing-number
                                    // extraction as the point branch.
                                    int streetType = streetHouse.indexOf(AddressHeuristics.getCurrentCityName());
                                    if (streetType != -1) {
                                        String streetBuffer = streetHouse.substring(0, streetType).trim();
                                        if (streetBuffer.startsWith(",")) {
                                            streetBuffer = streetBuffer.substring(1);
                                        }
                                        if (streetBuffer.endsWith(",")) {
                                            streetBuffer = streetBuffer.substring(0, streetBuffer.length() - 1);
                                        }
                                        Matcher trailingNumberMatcher = trailingNumberPattern.matcher(streetBuffer);
                                        String number = "";
                                        if (trailingNumberMatcher.find()) {
                                            String buffer = trailingNumberMatcher.group(1);
                                            if (buffer != null && !buffer.trim().equals("0")) {
                                                number = buffer.trim();
                                            }
                                        }
                                        String cityBuffer = streetHouse.substring(streetType).trim();

                                        // Оставляем часть до первой запятой
                                        int firstCommaIndex = cityBuffer.indexOf(",");
                                        if (firstCommaIndex != -1) {
                                            cityBuffer = cityBuffer.substring(0, firstCommaIndex);
                                        }

                                        name = StringUtils.trimCommas(cityBuffer);
                                        // Unlike the point branch, the house is always overwritten
                                        // with the extracted number. When no usable number is
                                        // found, the house becomes the trimmed empty number.
                                        house = StringUtils.trimCommas(number);
                                        if (!number.isEmpty()) {
                                            int index = streetBuffer.lastIndexOf(number);
                                            if (index != -1) {
                                                streetBuffer = streetBuffer.substring(0, index).trim();
                                            }
                                        }

                                        if (streetBuffer.endsWith(",")) {
                                            streetBuffer = streetBuffer.substring(0, streetBuffer.length() - 1);
                                        }

                                        street = StringUtils.trimCommas(streetBuffer);
                                    } else if (street == null || street.isEmpty()) {
                                        // Split as for points, only when no street was sent: a
                                        // house sent beside a street is not a whole address.
                                        Matcher matcher = numberPattern.matcher(streetHouse);
                                        // When the house string has no digits, find fails and the
                                        // sent house and city stay unchanged.
                                        if (matcher.find()) {
                                            String streetPart = StringUtils.trimCommas(matcher.group(1));
                                            String housePart = StringUtils.trimCommas(matcher.group(2));
                                            String restPart = StringUtils.trimCommas(matcher.group(3));

                                            if (streetPart != null && !streetPart.isEmpty()) {
                                                street = streetPart;
                                            }

                                            if (housePart != null && !housePart.isEmpty()) {
                                                house = housePart;
                                            }

                                            if (restPart != null && !restPart.isEmpty()) {
                                                name = restPart;
                                            }
                                        }
                                    }
                                } catch (Throwable e) {
                                    // Logged and skipped like the point branch, so partially
                                    // updated fields stand.
                                    AppLogger.getInstance().logException(e);
                                }
                            }
                        }
                    }

                    // Координаты читаются только для точек, улиц и домов
                    if (addressType != null) {
                        try {
                            // A missing lat or lon field throws here. The inner catch logs it and
                            // leaves geo null, so the address is still added without coordinates.
                            double latitude = addressJson.get("lat").getAsDouble();
                            double longitude = addressJson.get("lon").getAsDouble();
                            geo = new GeoPosition(latitude, longitude);

                        } catch (Exception e) {
                            AppLogger.getInstance().logException(e);
                        }
                    }

                    // Создаем объект SuggestedAddress и добавляем в список найденных адресов
                    SuggestedAddress newAddress = new SuggestedAddressZenreNix(
                        street,
                        house,
                        name,
                        point,
                        geo,
                        addressType,
                        GeocodingManager.GeocodingSource.TAXI_MASTER,
                        placeId
                    );

                    // Each element that gets this far is added, whatever its kind, in server
                    // order. No de-duplication is done.
                    addresses.add(newAddress);
                }

            } catch (Exception e) {
                // Catches failures outside the inner try blocks, such as a non-object element or a
                // missing point or city field. It ends the loop, and the list built so far is
                // returned.
                AppLogger.getInstance().logException(e);
            }
        }
        // A null root (no reply body) skips parsing and returns the empty list.
        return addresses;
    }

    /**
     * Отправляет запрос к серверу для поиска адресов и возвращает список найденных адресов.
     * Центр и радиус поиска берутся из выбранного города или первого из видимых городов
     * @param types_only_in_radius - если true, cityName и query передаются раздельно, иначе склеиваются через пробел
     *
     * @return ArrayList с найденными адресами
     */
    public static ArrayList<SuggestedAddress> searchAddresses(String cityName, String query,
        String address_point, String language, boolean use_firm_address_names,
        boolean types_only_in_city, boolean types_only_in_radius, boolean include_municipal_districts,
        boolean include_okrugs, String user_lang) {

        // The three city helpers are evaluated here in argument order. Any of them may be null,
        // and requestAddresses passes a null center or radius straight to reverseGeocode.
        final JsonObject responseJson = requestAddresses(cityName, query, address_point, language,
            use_firm_address_names, types_only_in_city, types_only_in_radius, include_municipal_districts, include_okrugs,
            cityLatitude(), cityLongitude(), cityRadius(), user_lang);
        // A null response body becomes an empty list, so this method never returns null.
        return parseAddresses(responseJson);
    }

}
