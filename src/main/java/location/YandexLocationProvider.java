/*
 * Turns nearby cell and Wi-Fi data into a Location. YandexLocatorRequest builds the JSON request
 * and GeocoderApi sends it synchronously. parseLocation then reads latitude, longitude and an
 * optional altitude from the response's position object. getLocationAsync wraps the whole chain in
 * a Single, so the blocking work runs only on subscription, on whatever scheduler the caller
 * chooses.
 */
package location;

import android.content.Context;
import android.location.Location;

import androidx.annotation.Nullable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.TaxophoneApplication;

import app.log.AppLogger;
import app.geocoding.GeocodingUtils;
import app.geocode2.GeocoderApi;
import io.reactivex.Single;

import retrofit2.Response;

public abstract class YandexLocationProvider {

  @Nullable
  public static Location requestLocation(JsonObject map) {

    Response<JsonObject> response = GeocoderApi.getInstance().locate(map);
    // A body is required as well as a 2xx status; any other outcome is logged and yields null.
    if (response != null && response.body() != null && response.isSuccessful()) {
      return parseLocation(response.body());
    }

    AppLogger.getInstance().debugTagged(GeocodingUtils.class, "YANDEX_API", "response is null");
    return null;
  }

  private static Location fetchLocation(Context context) throws Exception {

    JsonObject map = YandexLocatorRequest.buildRequest(context);
    Location location = requestLocation(map);
    if (location != null) {
      return location;
    }

    // A blank Location stands in for a failed lookup because an RxJava 2 Single built from a
    // callable that returns null fails with an error instead.
    return new Location("");
  }

  private static Location parseLocation(JsonObject yandexLocation) {
    if (yandexLocation != null) {
      JsonObject position = yandexLocation.getAsJsonObject("position");
      if (position != null) {
        JsonElement jLatitude = position.get("latitude");
        JsonElement jLongitude = position.get("longitude");
        JsonElement jAltitude = position.get("altitude");

        // Both coordinates must be present; altitude is applied only when the response includes
        // it.
        if (jLatitude != null && jLongitude != null) {
          Location locationResult = new Location("");

          double latitude = jLatitude.getAsDouble();
          double longitude = jLongitude.getAsDouble();

          locationResult.setLatitude(latitude);
          locationResult.setLongitude(longitude);
          if (jAltitude != null) {
            locationResult.setAltitude(jAltitude.getAsDouble());
          }

          return locationResult;
        }
      }
    }

    return null;
  }

  public static Single getLocationAsync() {
    Context context = TaxophoneApplication.instance();
    return Single.fromCallable(() -> fetchLocation(context));
  }

}
