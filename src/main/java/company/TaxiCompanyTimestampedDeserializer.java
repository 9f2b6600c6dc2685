/*
 * Reads back the JSON written by TaxiCompanyTimestampedSerializer, an object with "timestamp" and
 * "data", into a TaxiCompanyTimestamped.
 */
package company;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.provider.taxi_company_provider.models.TaxiCompany;
import com.zenrenix.taxophone.provider.taxi_company_provider.models.TaxiCompanyTimestamped;

import java.lang.reflect.Modifier;
import java.lang.reflect.Type;

public class TaxiCompanyTimestampedDeserializer implements JsonDeserializer<TaxiCompanyTimestamped> {
    @Override
    public TaxiCompanyTimestamped deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        JsonObject jsonObject = json.getAsJsonObject();
        // -1 stands for a missing timestamp.
        long timestamp = -1;

        if (jsonObject.get("timestamp") != null) {
            timestamp = jsonObject.get("timestamp").getAsLong();
        }

        // This Gson skips final fields as well as transient and static ones, replacing Gson's
        // default exclusion set.
        Gson gson = new GsonBuilder()
                .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                .create();

        // A missing "data" makes get return null and this call throw NullPointerException. A value
        // that is not an object throws IllegalStateException.
        TaxiCompany taxiCompany = gson.fromJson(jsonObject.get("data").getAsJsonObject(), TaxiCompany.class);

        return new TaxiCompanyTimestamped(timestamp, taxiCompany);
    }
}
