/*
 * Helpers for taxi company data. They map the chats links JSON to ChatsLinks with Gson, pick a
 * contact phone with a fallback, read the tariffs text, and decide whether an address lies inside
 * the city circle. A null company, links object or address yields null or a default instead of an
 * exception.
 */
package company;

import android.location.Location;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.taxi_company_provider.models.ChatsLinks;
import com.zenrenix.taxophone.provider.taxi_company_provider.models.TaxiCompany;
import com.zenrenix.taxophone.provider.taxi_company_provider.models.TaxiCompanyTimestamped;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import app.geo.GeoUtils;
import app.util3.PhoneDialer;

public class TaxiCompanyHelper {
    /**
     * Gson fills ChatsLinks from matching JSON field names, and a null object gives null.
     */
    public ChatsLinks parseChatsLinks(JsonObject taxiCompanyLinks) {
        ChatsLinks chatsLinks;
        if (taxiCompanyLinks != null && taxiCompanyLinks.isJsonObject()) {
            Gson gson = new Gson();
            chatsLinks = gson.fromJson(taxiCompanyLinks, ChatsLinks.class);
        } else {
            chatsLinks = null;
        }
        return chatsLinks;
    }

    /**
     * Парсит массив с телефонами и возвращает первый
     */
    public String getContactPhone(TaxiCompanyTimestamped taxiCompany, String defaultPhone) {
        // Order of choice: the first number parsed from the company phone string, then
        // defaultPhone if it is non-empty, else null.
        String result = null;
        if (taxiCompany != null) {
            if (!TextUtils.isEmpty(taxiCompany.getTaxiCompany().getPhone())) {
                String[] phones = PhoneDialer.parsePhoneNumbers(taxiCompany.getTaxiCompany().getPhone());
                if (phones.length > 0) {
                    result = phones[0];
                }
            }
            if (result == null && defaultPhone != null && !defaultPhone.isEmpty()) {
                result = defaultPhone;
            }
        } else {
            if (defaultPhone != null && !defaultPhone.isEmpty()) {
                result = defaultPhone;
            }
        }

        return result;
    }

    public String getTariffInfo(TaxiCompanyTimestamped taxiCompany) {
        if (taxiCompany == null) {
            return null;
        }

        TaxiCompany company = taxiCompany.getTaxiCompany();
        if (company == null) {
            return null;
        }

        return company.getTariffs();
    }

    /**
     * Returns true unless the address has coordinates and a city circle exists that GeoUtils
     * reports the address is outside of.
     */
    public boolean isAddressInCity(AddressBeforeCreating address, CityInfo cityInfo, MapGeoPosition defaultPosition,
                                   int radius) {
        boolean isInCity = true;
        if (address != null && address.withCoordinates()) {
            // Without city info, a circle of the given radius is built around defaultPosition. If
            // that position also lacks coordinates, no circle is set and the address counts as
            // inside.
            if (cityInfo == null) {
                cityInfo = new CityInfo();

                if (defaultPosition != null && defaultPosition.withCoordinates()) {
                    cityInfo.setCityCircle(
                            new CityInfo.CityCircle(defaultPosition.getLatitude(),
                                    defaultPosition.getLongitude(), 0, radius)
                    );
                }
            }
            CityInfo.CityCircle cityCircle = cityInfo.getCityCircle();
            if (cityCircle != null) {
                Location location = new Location("");
                location.setLatitude(address.getLatitude());
                location.setLongitude(address.getLongitude());
                isInCity = GeoUtils.isInsideCompanyRadius(location, cityCircle);
            }
        }
        return isInCity;
    }
}
