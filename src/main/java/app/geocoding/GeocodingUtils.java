/*
 * Reverse geocodes a position with the Yandex API, and checks whether a position lies near the
 * current map center. geocodeYandex builds a "longitude,latitude" query, sends it through
 * GeocoderApi and hands the JSON body to one shared parser. Failed or empty responses reach the
 * parser as null. isInsideMapArea compares the position against a rectangle around the map center.
 * The rectangle's half-sizes come from AddressSearchManager's latitude and longitude offsets.
 */
package app.geocoding;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.provider.geocoding_provider.models.GeoPosition;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import java.util.ArrayList;

import retrofit2.Response;

import app.log.AppLogger;

import app.map.MapSettings;

import app.search2.AddressSearchManager;

import app.geocode2.GeocoderApi;

public abstract class GeocodingUtils
{
	/**
	 * One parser instance is shared by every geocodeYandex call.
	 */
	private static final YandexAddressParser yandexParser = new YandexAddressParser();

	public static ArrayList geocodeYandex(GeoPosition position)
	{
		JsonElement response = requestYandexGeocode(position);

		return yandexParser.parseFirst(response);
	}

	private static JsonElement requestYandexGeocode(GeoPosition position)
	{
		// Longitude comes first, then latitude. For example, latitude 55.75 and longitude 37.62
		// give "37.62,55.75".
		String latLng = String.format("%1$s,%2$s", position.getLongitude(), position.getLatitude());

		Response<JsonObject> response = GeocoderApi.getInstance().forwardGeocode(latLng);

		// A null response, an empty body or a non-success status all return null, with a debug log
		// line.
		if (response == null || response.body() == null || !response.isSuccessful())
		{
			AppLogger.getInstance().debugTagged(GeocodingUtils.class, "YANDEX_API", "response is null");
			return null;
		}

		return response.body();
	}

	public static boolean isInsideMapArea(GeoPosition geoPosition)
	{
		boolean result = false;

		// Positions without coordinates, and a map center without coordinates, both count as
		// outside.
		if (geoPosition == null || !geoPosition.withCoordinates())
		{
			return false;
		}

		MapGeoPosition mapCenter = MapSettings.getInstance().getPosition();
		if (mapCenter == null || !mapCenter.withCoordinates())
		{
			return false;
		}

		double latDelta = AddressSearchManager.getInstance().getYandexLatOffset();
		double lngDelta = AddressSearchManager.getInstance().getYandexLonOffset();

		double maxLat = mapCenter.getLatitude() + latDelta;
		double minLat = mapCenter.getLatitude() - latDelta;
		double minLng = mapCenter.getLongitude() - lngDelta;
		double maxLng = mapCenter.getLongitude() + lngDelta;

		double latitude = geoPosition.getLatitude();
		double longitude = geoPosition.getLongitude();

		// The bounds are strict, so a point exactly on an edge is outside. For example, center
		// latitude 50 with offset 0.5 accepts only latitudes between 49.5 and 50.5, exclusive.
		if (latitude < maxLat && latitude > minLat && longitude > minLng && longitude < maxLng)
		{
			result = true;
		}

		return result;
	}
}
