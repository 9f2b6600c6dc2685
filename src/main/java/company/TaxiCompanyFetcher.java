/*
 * Downloads taxi company data for a company key through ApiClient and parses it with
 * CrewTypesParser when the server reports code 0. A null or unsuccessful response, a null body or
 * any other code raises IOException, so callers get either a parsed company or an exception.
 */
package company;

import com.google.gson.JsonObject;
import com.zenrenix.taxophone.provider.taxi_company_provider.models.TaxiCompanyTimestamped;

import java.io.IOException;

import retrofit2.Response;

import api.ApiClient;

import app.parser.CrewTypesParser;

public abstract class TaxiCompanyFetcher {

    public static TaxiCompanyTimestamped fetchTaxiCompany(String companyKey) throws IOException {

        Response<JsonObject> response = ApiClient.getInstance().fetchTaxiInfo(companyKey);

        if (response != null && response.isSuccessful()) {
            JsonObject body = response.body();

            if (body == null) {
                throw new IOException();
            }

            int responseCode = body.get("code").getAsInt();

            if (responseCode == 0) {
                return new CrewTypesParser().parseTaxiCompany(body);
            }
        }

        throw new IOException();
    }
}
