/*
 * Holds one Gson with custom deserializers registered for four model types; each parse method
 * hands a JsonObject to fromJson for its type. GarlaVexInfo has no registered deserializer and
 * goes through Gson's reflective mapping. Gson gives null for a null JsonElement, which is how a
 * missing cache entry comes back as null.
 */
package app.parser;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.zenrenix.taxophone.provider.crew_types_provider.internal.ListCrewTypesDeserializer;
import com.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;
import com.zenrenix.taxophone.provider.customization_provider.models.Customization;
import com.zenrenix.taxophone.provider.requirements_provider.internal.ListRequirementsDeserializer;
import com.zenrenix.taxophone.provider.requirements_provider.models.ListRequirements;
import com.zenrenix.taxophone.provider.taxi_company_provider.models.TaxiCompanyTimestamped;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.GarlaVexInfo;

import java.lang.reflect.Modifier;

import company.TaxiCompanyTimestampedDeserializer;
import customization.CustomizationDeserializer;

/**
 * Reads the server's start-up answers, and the cache files written in the same shape, into their
 * models: {"timestamp": ..., "data": {...}}, where data holds "crew_groups" for crew types,
 * "crew_props" for requirements, the options for customization and the company for taxi info.
 * A null object (nothing cached) gives null.
 */
public class CrewTypesParser {

    /**
     * This replaces Gson's default exclusions, so final fields are skipped as well as transient
     * and static ones; a model read by reflection needs non-final fields to be filled.
     */
    private final Gson gson = new GsonBuilder()
            .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
            .registerTypeAdapter(ListCrewTypes.class, new ListCrewTypesDeserializer())
            .registerTypeAdapter(ListRequirements.class, new ListRequirementsDeserializer())
            .registerTypeAdapter(Customization.class, new CustomizationDeserializer())
            .registerTypeAdapter(TaxiCompanyTimestamped.class, new TaxiCompanyTimestampedDeserializer())
            .create();

    public ListCrewTypes parseCrewTypes(JsonObject json) {
        return gson.fromJson(json, ListCrewTypes.class);
    }

    public ListRequirements parseRequirements(JsonObject json) {
        return gson.fromJson(json, ListRequirements.class);
    }

    public Customization parseCustomization(JsonObject json) {
        return gson.fromJson(json, Customization.class);
    }

    public TaxiCompanyTimestamped parseTaxiCompany(JsonObject json) {
        return gson.fromJson(json, TaxiCompanyTimestamped.class);
    }

    /**
     * Reads the group as FileParameterCache.saveGroupInfo writes it: the GarlaVexInfo fields
     * themselves.
     */
    public GarlaVexInfo parseGroupInfo(JsonObject json) {
        // Read by reflection, so the JSON keys must match the GarlaVexInfo field names, or any
        // serialized names they declare.
        return gson.fromJson(json, GarlaVexInfo.class);
    }
}
