/*
 * Stores per-key parameter sets (crew types, requirements, customization, taxi company, group
 * info) as JSON files in the app's private files directory, one file per kind and key, named by a
 * fixed prefix plus the key. Saves serialize through one shared Gson instance with custom
 * adapters. Loads read the saved file, or a bundled asset of the same name when none exists, parse
 * it to a JsonObject and hand it to one shared parser. Crew types, requirements and customization
 * loaded this way are then marked CACHE_UNCHECKED. Read errors print a stack trace and pass null
 * to the parser; write errors print a stack trace and are otherwise ignored.
 */
package cache.store;

import company.TaxiCompanyTimestampedSerializer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.provider.cached_parameters_repository.model.CacheableData;
import com.zenrenix.taxophone.provider.crew_types_provider.internal.CrewTypesJsonSerializer;
import com.zenrenix.taxophone.provider.crew_types_provider.models.ListCrewTypes;
import com.zenrenix.taxophone.provider.customization_provider.models.Customization;
import com.zenrenix.taxophone.provider.requirements_provider.internal.ListRequirementsSerializer;
import com.zenrenix.taxophone.provider.requirements_provider.models.ListRequirements;
import com.zenrenix.taxophone.provider.taxi_company_provider.models.TaxiCompanyTimestamped;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.GarlaVexInfo;

import customization.CustomizationSerializer;
import app.parser.CrewTypesParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Modifier;

public class FileParameterCache extends ParameterCacheBase {
    /**
     * Final, transient and static fields are left out, so only mutable instance fields reach the
     * file and anything else is absent after a reload. The four registered adapters decide the
     * JSON for their exact types; group info is written by Gson's default reflective mapping.
     */
    private static final Gson gson = new GsonBuilder()
            .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
            .registerTypeAdapter(TaxiCompanyTimestamped.class, new TaxiCompanyTimestampedSerializer())
            .registerTypeAdapter(ListRequirements.class, new ListRequirementsSerializer())
            .registerTypeAdapter(ListCrewTypes.class, new CrewTypesJsonSerializer())
            .registerTypeAdapter(Customization.class, new CustomizationSerializer())
            .create();
    /**
     * One parser instance, shared by every load, turns the read JsonObject back into model
     * objects.
     */
    private static final CrewTypesParser jsonMapper = new CrewTypesParser();

    /**
     * The options file holds Customization data; for key "abc" the name is "get_options-abc.json",
     * and the other name helpers follow the same prefix-key-suffix pattern.
     */
    private static String optionsFileName(String str) {
        return "get_options-" + str + ".json";
    }

    private static String requirementsFileName(String str) {
        return "get_requirements-" + str + ".json";
    }

    private static String taxiInfoFileName(String str) {
        return "get_taxi_info-" + str + ".json";
    }

    private static String crewGroupsFileName(String str) {
        return "get_crew_groups-" + str + ".json";
    }

    private static String groupFileName(String str) {
        return "get_group-" + str + ".json";
    }

    /**
     * Marking the result CACHE_UNCHECKED tags it as coming from disk or assets rather than fresh
     * data; a null result is returned as is.
     */
    private static ListRequirements readRequirementsFile(String str) {
        JsonObject readJsonFile = readJsonFile(requirementsFileName(str));
        ListRequirements parseRequirements = jsonMapper.parseRequirements(readJsonFile);
        if (parseRequirements != null) {
            parseRequirements.setCacheType(CacheableData.CacheDataType.CACHE_UNCHECKED);
        }
        return parseRequirements;
    }

    // Reads the cached file if present, otherwise the bundled asset of the same name.
    private static JsonObject readJsonFile(String str) {
        try {
            InputStream open;
            // Saved files go into this same directory, so once a key has been saved its file
            // shadows the bundled asset of the same name.
            File file = new File(TaxophoneApplication.instance().getFilesDir(), str);
            if (file.exists()) {
                open = new FileInputStream(file);
            } else {
                // When neither a saved file nor an asset exists, open throws an IOException and
                // the method returns null.
                open = TaxophoneApplication.instance().getAssets().open(str);
            }
            // The buffer is sized from the stream's available() count and filled with one read
            // call before the stream is closed.
            byte[] buffer = new byte[open.available()];
            open.read(buffer);
            open.close();
            // getAsJsonObject throws IllegalStateException when the top-level JSON value is not an
            // object; the catch turns that, malformed JSON and I/O errors into null.
            return JsonParser.parseString(new String(buffer, "UTF-8")).getAsJsonObject();
        } catch (IOException | IllegalStateException | JsonParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static ListCrewTypes readCrewTypesFile(String str) {
        JsonObject readJsonFile = readJsonFile(crewGroupsFileName(str));
        ListCrewTypes parseCrewTypes = jsonMapper.parseCrewTypes(readJsonFile);
        if (parseCrewTypes != null) {
            parseCrewTypes.setCacheType(CacheableData.CacheDataType.CACHE_UNCHECKED);
        }
        return parseCrewTypes;
    }

    private static Customization readCustomizationFile(String str) {
        JsonObject readJsonFile = readJsonFile(optionsFileName(str));
        Customization parseCustomization = jsonMapper.parseCustomization(readJsonFile);
        if (parseCustomization != null) {
            parseCustomization.setCacheType(CacheableData.CacheDataType.CACHE_UNCHECKED);
        }
        return parseCustomization;
    }

    /**
     * Unlike the other three loaders, taxi company data is returned without setting a cache type.
     */
    private static TaxiCompanyTimestamped readTaxiCompanyFile(String str) {
        JsonObject readJsonFile = readJsonFile(taxiInfoFileName(str));
        return jsonMapper.parseTaxiCompany(readJsonFile);
    }

    /**
     * Writes the whole content into the named file, replacing any earlier content, and prints but
     * swallows any exception, so a failed save is invisible to callers.
     */
    private static void writeFile(String str, String content) {
        try {
            File file = new File(TaxophoneApplication.instance().getFilesDir(), str);
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            if (!file.exists()) {
                file.createNewFile();
            }
            fileOutputStream.write(content.getBytes());
            fileOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void writeCrewTypesFile(ListCrewTypes listCrewTypes, String str) {
        writeFile(crewGroupsFileName(str), gson.toJson(listCrewTypes));
    }

    private static void writeCustomizationFile(Customization customization, String str) {
        writeFile(optionsFileName(str), gson.toJson(customization));
    }

    private static void writeRequirementsFile(ListRequirements listRequirements, String str) {
        writeFile(requirementsFileName(str), gson.toJson(listRequirements));
    }

    private static void writeTaxiCompanyFile(TaxiCompanyTimestamped taxiCompanyTimestamped, String str) {
        writeFile(taxiInfoFileName(str), gson.toJson(taxiCompanyTimestamped));
    }

    /**
     * Removes all five kinds of files for the key, skipping any that do not exist. Later loads for
     * that key then fall back to bundled assets, or return parser output for null when no asset
     * exists.
     */
    public void deleteCachedFiles(String str) {
        File file = new File(TaxophoneApplication.instance().getFilesDir(), requirementsFileName(str));
        if (file.exists()) {
            file.delete();
        }
        File file2 = new File(TaxophoneApplication.instance().getFilesDir(), crewGroupsFileName(str));
        if (file2.exists()) {
            file2.delete();
        }
        File file3 = new File(TaxophoneApplication.instance().getFilesDir(), taxiInfoFileName(str));
        if (file3.exists()) {
            file3.delete();
        }
        File file4 = new File(TaxophoneApplication.instance().getFilesDir(), optionsFileName(str));
        if (file4.exists()) {
            file4.delete();
        }
        File file5 = new File(TaxophoneApplication.instance().getFilesDir(), groupFileName(str));
        if (file5.exists()) {
            file5.delete();
        }
    }

    /**
     * Group info is not part of ParameterCache; it is read like the others but no cache type is
     * set.
     */
    public GarlaVexInfo loadGroupInfo(String str) {
        return jsonMapper.parseGroupInfo(readJsonFile(groupFileName(str)));
    }

    public void saveGroupInfo(GarlaVexInfo garlaVexInfo, String str) {
        writeFile(groupFileName(str), gson.toJson(garlaVexInfo));
    }

    @Override
    public TaxiCompanyTimestamped loadTaxiCompany(String str) {
        return readTaxiCompanyFile(str);
    }

    /**
     * Not declared in ParameterCache, which only loads taxi company data; this pairs with
     * loadTaxiCompany for the same file.
     */
    public void saveTaxiCompany(TaxiCompanyTimestamped taxiCompanyTimestamped, String str) {
        writeTaxiCompanyFile(taxiCompanyTimestamped, str);
    }

    @Override
    public ListCrewTypes loadCrewTypes(String str) {
        return readCrewTypesFile(str);
    }

    @Override
    public ListRequirements loadRequirements(String str) {
        return readRequirementsFile(str);
    }

    @Override
    public void saveCustomization(Customization customization, String str) {
        writeCustomizationFile(customization, str);
    }

    @Override
    public Customization getCustomization(String str) {
        return readCustomizationFile(str);
    }

    @Override
    public void saveCrewTypes(ListCrewTypes listCrewTypes, String str) {
        writeCrewTypesFile(listCrewTypes, str);
    }

    @Override
    public void saveRequirements(ListRequirements listRequirements, String str) {
        writeRequirementsFile(listRequirements, str);
    }
}
