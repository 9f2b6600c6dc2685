/*
 * Writes TaxiCompanyTimestamped as a JSON object with a numeric "timestamp" and the company under
 * "data", the layout that TaxiCompanyTimestampedDeserializer reads back.
 */
package company;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.zenrenix.taxophone.provider.taxi_company_provider.models.TaxiCompanyTimestamped;

import java.lang.reflect.Type;

public class TaxiCompanyTimestampedSerializer implements JsonSerializer<TaxiCompanyTimestamped> {
    public JsonElement serializeTaxiCompany(TaxiCompanyTimestamped taxiCompanyTimestamped, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("timestamp", taxiCompanyTimestamped.getTimestamp());
        // Serializing through the context lets adapters registered on the calling Gson handle
        // TaxiCompany.
        jsonObject.add("data", context.serialize(taxiCompanyTimestamped.getTaxiCompany()));
        return jsonObject;
    }

    @Override
    public JsonElement serialize(TaxiCompanyTimestamped taxiCompanyTimestamped, Type typeOfSrc, JsonSerializationContext context) {
        // serialize only delegates, so both entry points produce the same output.
        return serializeTaxiCompany(taxiCompanyTimestamped, typeOfSrc, context);
    }
}
