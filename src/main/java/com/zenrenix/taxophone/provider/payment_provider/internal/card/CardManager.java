/*
 * Talks to the payment API about bank cards: it starts and confirms card authorization, lists
 * cards for the user or for an owner, polls until more cards appear, changes a card's family flag
 * and sends a delete request in checkCard. Request bodies are JSON objects with "type" and
 * "attributes" nested under "data", and responses are read back from the same "data" key.
 * requestGate and confirmCard form a two-step flow: when requestGate returns an authorization, its
 * CardForGate carries the authorization id that confirmCard later sends in both the call and the
 * body. Both list loaders report their outcome to PaymentManager through setCardsLoaded.
 */
package com.zenrenix.taxophone.provider.payment_provider.internal.card;

import appstate.PaymentManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import com.zenrenix.taxophone.provider.payment_provider.models.CardForStorage;
import com.zenrenix.taxophone.provider.payment_provider.models.CommonCard;

import app.garlavex.GarlaVexManager;

import android.util.Pair;

import app.startup.SessionDataLoader;

import app.language.LanguageManager;

import auth.AuthProvider;

import app.log.AppLogger;

import app.payment3.PaymentApiClient;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Response;

public abstract class CardManager {

    /**
     * JSON keys and fixed values shared by the request builders and the response parsers.
     */
    private static final String DATA = "data";
    private static final String ATTRIBUTES = "attributes";
    private static final String ID = "id";
    private static final String CONFIRMATION = "confirmation";
    private static final String TYPE = "type";
    private static final String ATTRIBUTES_CONFIRM_CODE = "confirm_code";
    private static final String ATTRIBUTES_AUTHORIZATION_PATH = "authorization_path";
    private static final String ATTRIBUTES_APP2APP = "app2app";
    private static final String ATTRIBUTES_LANGUAGE = "language";
    private static final String ATTRIBUTES_APP_OS_TYPE = "app_os_type";
    private static final String ATTRIBUTES_APP_DEEPLINK = "app_deeplink";
    private static final String ATTRIBUTES_PAYMENT_WAY = "payment_way";
    private static final String ATTRIBUTES_PAYMENT_WAY_SBP = "sbp";
    private static final String ATTRIBUTES_FAMILY_AVAILABLE = "family_available";

    /**
     * Produces {"data":{"type":"cards","attributes":{...}}}, where attributes holds the serialized
     * card fields plus the optional extras added below.
     */
    private static JsonObject buildGateBody(CardForGate card, boolean app2app, boolean sbpSupport, String deeplink, String language) throws IOException {
        // Final, transient and static fields of the card are left out of the serialized
        // attributes.
        Gson gSon = new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create();
        JsonElement jsonData;
        try {
            // The card is serialized to text and parsed back into a tree so that extra properties
            // can be added to the same object.
            jsonData = JsonParser.parseString(gSon.toJson(card));

            // The app2app extras always go together: the flag, the fixed OS type "android" and the
            // deeplink, which requestGate has already checked is non-empty.
            if (app2app) {
                JsonObject jsonAttributes = jsonData.getAsJsonObject();
                if (jsonAttributes != null) {
                    jsonAttributes.addProperty(ATTRIBUTES_APP2APP, true);
                    jsonAttributes.addProperty(ATTRIBUTES_APP_OS_TYPE, "android");
                    jsonAttributes.addProperty(ATTRIBUTES_APP_DEEPLINK, deeplink);
                }
            }
            
            if (sbpSupport) {
                jsonData.getAsJsonObject().addProperty(ATTRIBUTES_PAYMENT_WAY, ATTRIBUTES_PAYMENT_WAY_SBP);
            }
            
            // Only the primary language subtag is sent, so a tag of "en-US" is sent as "en".
            if (language != null && !language.isEmpty()) {
                jsonData.getAsJsonObject().addProperty(ATTRIBUTES_LANGUAGE, cutLanguageRegion(language).trim());
            }
        } catch (JsonParseException e) {
            AppLogger.getInstance().logException(e);
            throw new IOException();
        }

        JsonObject jsonRoot = new JsonObject();
        JsonObject jsonMain = new JsonObject();

        jsonMain.addProperty(TYPE, "cards");
        jsonMain.add(ATTRIBUTES, jsonData);
        jsonRoot.add(DATA, jsonMain);

        return jsonRoot;
    }

    /**
     * Produces {"data":{"type":"authorizations","id":<authorization
     * id>,"attributes":{"confirm_code":<code>}}}. The id is only set once applyAuthorization has
     * run on this card.
     */
    private static JsonObject buildConfirmBody(CardForGate card, String confirmCode) {
        JsonObject jsonRoot = new JsonObject();
        JsonObject jsonMain = new JsonObject(),
                jsonAttributes = new JsonObject();

        jsonAttributes.addProperty(ATTRIBUTES_CONFIRM_CODE, confirmCode);

        jsonMain.addProperty(TYPE, "authorizations");
        jsonMain.addProperty(ID, card.getAuthorizationId());
        jsonMain.add(ATTRIBUTES, jsonAttributes);

        jsonRoot.add(DATA, jsonMain);

        return jsonRoot;
    }

    /**
     * Produces {"data":{"type":"card_update","attributes":{"family_available":<flag>}}}. The body
     * carries no card id, so the target card is given only by the id passed next to it in
     * updateFamilyAvailable.
     */
    private static JsonObject buildFamilyUpdateBody(boolean isFamilyAvailable) {
        JsonObject jsonRoot = new JsonObject();
        JsonObject jsonData = new JsonObject();
        JsonObject jsonAttributes = new JsonObject();

        jsonAttributes.addProperty(ATTRIBUTES_FAMILY_AVAILABLE, isFamilyAvailable);

        jsonData.addProperty(TYPE, "card_update");
        jsonData.add(ATTRIBUTES, jsonAttributes);

        jsonRoot.add(DATA, jsonData);

        return jsonRoot;
    }

    /**
     * Expects the object found under "data", not the whole response, and hands its conversion to
     * CardForStorageDeserializer.
     */
    private static CardForStorage parseCard(JsonObject jsonRoot) {
        Gson gSon = new GsonBuilder().registerTypeAdapter(CardForStorage.class, new CardForStorageDeserializer())
                                        .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                                        .create();
        return gSon.fromJson(jsonRoot, CardForStorage.class);
    }

    /**
     * Mutates and returns the same gate card, taking the authorization id from "id" and the
     * authorization type from "attributes"."confirmation".
     */
    private static CardForGate applyAuthorization(JsonObject jsonRoot, CardForGate card) {
        card.setAuthorizationId(jsonRoot.get(ID).getAsString());

        JsonObject jsonAttributes = jsonRoot.get(ATTRIBUTES).getAsJsonObject();
        String confirmation = jsonAttributes.get(CONFIRMATION).getAsString();
        card.setAuthorizationType(confirmation);

        // A path is stored only for "web_form" and "app2app" confirmations with a non-null path.
        // Any other confirmation type leaves the card's existing path untouched.
        if ((confirmation.equals("web_form") || confirmation.equals("app2app")) && (jsonAttributes.get(ATTRIBUTES_AUTHORIZATION_PATH) != null) && !jsonAttributes.get(ATTRIBUTES_AUTHORIZATION_PATH).isJsonNull()) {
            card.setAuthorizationPath(jsonAttributes.get(ATTRIBUTES_AUTHORIZATION_PATH).getAsString());
        }

        return card;
    }

    /**
     * Writes the unnormalized phone passed in onto every card in place and returns the same list.
     * The unchecked cast relies on the list holding only CardForStorage objects.
     */
    private static List assignUserPhone(List resultCards, String userPhone) {
        for (CardForStorage card : (List<CardForStorage>) resultCards) {
            card.setUserPhone(userPhone);
        }

        return resultCards;
    }

    /**
     * Starts card authorization. The result is either the same CardForGate filled with
     * authorization details, to be finished with confirmCard, or a stored card when the server
     * replies with a card right away. Failures surface as IOException.
     */
    public static CommonCard requestGate(CardForGate card, boolean app2app, boolean sbpSupport, String deeplink) throws IOException {
        // The deeplink is validated before any network call, so a missing one fails fast with
        // IllegalArgumentException.
        if (app2app && ((deeplink == null) || deeplink.isEmpty())) {
            throw new IllegalArgumentException("sber deeplink id cannot be empty");
        }

        // With no current locale the language stays null and buildGateBody omits the language
        // attribute.
        Locale appLocale = LanguageManager.getInstance().getCurrentLocale();
        String language = null;

        if (appLocale != null) {
            language = appLocale.toLanguageTag();
        }

        Response<JsonObject> response = PaymentApiClient.getInstance().startAuthorizeCard(buildGateBody(card, app2app, sbpSupport, deeplink, language));

        if (response == null || !response.isSuccessful()) {
            throw new IOException();
        }

        JsonObject jsonRoot = response.body();

        // The IOException thrown for a null body is not one of the caught types, so it leaves the
        // method directly. Parse and shape errors are logged and then fall through to the final
        // throw.
        try {
            if (jsonRoot == null) {
                throw new IOException();
            }

            JsonObject jsonData = jsonRoot.get(DATA).getAsJsonObject();
            String type = jsonData.get(TYPE).getAsString();

            // The reply's "type" chooses how it is read: "authorizations" means a confirmation
            // step is still needed, and any other type is parsed as a finished card.
            if (type.equals("authorizations")) {
                return applyAuthorization(jsonData, card);
            } else {
                return parseCard(jsonData);
            }

        } catch (JsonParseException | IllegalStateException e) {
            AppLogger.getInstance().logException(e);
        }

        throw new IOException();
    }

    /**
     * Second step of authorization: it needs a card whose authorization id was set by requestGate,
     * and it returns the resulting stored card.
     */
    public static CardForStorage confirmCard(CardForGate card, String confirmCode) throws IOException {
        Response<JsonObject> response = PaymentApiClient.getInstance().finishAuthorizeCard(card.getAuthorizationId(), buildConfirmBody(card, confirmCode));

        if (response == null || !response.isSuccessful()) {
            throw new IOException();
        }

        JsonObject jsonRoot = response.body();

        try {
            if (jsonRoot == null) {
                throw new IOException();
            }

            // Unlike requestGate, this method does not check the reply's "type"; the "data" object
            // is always parsed as a card.
            return parseCard(jsonRoot.get(DATA).getAsJsonObject());
        } catch (JsonParseException | IllegalStateException e) {
            AppLogger.getInstance().logException(e);
        }

        throw new IOException();
    }
    
    /**
     * Cuts at the first hyphen: "en-US" gives "en", "en" is returned as is, and null or empty
     * input is returned unchanged.
     */
    private static String cutLanguageRegion(String language) {
        if (language == null || language.isEmpty()) {
            return language;
        }
        
        int delimiterIndex = language.indexOf("-");
        
        if (delimiterIndex == -1) {
            return language;
        }
        
        return language.substring(0, delimiterIndex);
    }

    // Polls the card list every 10 seconds until more than countBy cards are present or the time runs out.
    public static Pair waitForCards(int countBy, long milliseconds, Boolean withSbp)  throws IOException{
        // The list is loaded on every call, with errors not ignored, so a failed load ends polling
        // with an IOException.
        List cards = loadCards(false, false, withSbp);

        // The count is compared only while time remains. Example with 25000 ms: loads happen at
        // 25000, 15000 and 5000, each followed by a 10-second sleep, then the call at -5000 loads
        // once more and returns that list with false even if it has grown.
        if (milliseconds > 0) {
            if (cards.size() > countBy) {
                return Pair.create(cards, true);
            }
            
            try {
                Thread.sleep(10000L);
            } catch (InterruptedException e) {
                // An interrupted sleep ends polling with a null list and false, and the interrupt
                // is not re-raised.
                return Pair.create(null, false);
            }

            // Each 10-second step is a recursive call, so the stack depth grows with milliseconds
            // / 10000.
            return waitForCards(countBy, milliseconds - 10000L, withSbp);
        }
        
        return Pair.create(cards, false);
    }

    /**
     * Loads the current user's cards. With ignoreError set, every failure returns an empty list
     * instead of throwing. Every path that returns or throws after the request first records the
     * outcome through setCardsLoaded.
     */
    public static List loadCards(boolean ignoreError, boolean needUpdate, Boolean withSbp) throws IOException {
        String token = AuthProvider.getInstance().getAccessToken();
        String vtmKey = GarlaVexManager.getInstance().getSelectedVtmKey();

        String userPhone = AuthProvider.getInstance().getPhoneNumber();
        // Every non-digit is removed before the request, so "+1 (234) 56-7" is sent as "1234567",
        // while the cards later receive the original string.
        String strippedPhone = userPhone.replaceAll("[^0-9]", "");
        boolean isReadyToPay = PaymentManager.getInstance().isReadyToPay();


        Response<JsonObject> response = PaymentApiClient.getInstance().getCards(token, vtmKey, strippedPhone, null, isReadyToPay, needUpdate, withSbp);

        JsonObject jsonRoot;
        JsonArray jsonCards;
        List<CardForStorage> resultCards;

        // An unsuccessful or missing response marks cards as not loaded before the ignoreError
        // check, so the flag is false whether or not the method throws.
        if (response == null || !response.isSuccessful()) {
            PaymentManager.getInstance().setCardsLoaded(false);
            
            if (!ignoreError) {
                throw new IOException("card load error");
            }
            
            return new ArrayList<>();
        }

        jsonRoot = response.body();

        try {
            // A null body is treated as a failure only when errors are not ignored. With
            // ignoreError set it counts as a successful load with no cards.
            if (jsonRoot == null) {
                if (!ignoreError) {
                    PaymentManager.getInstance().setCardsLoaded(false);
                    throw new IOException("card load error");
                }

                PaymentManager.getInstance().setCardsLoaded(true);
                return new ArrayList<>();
            }

            jsonCards = jsonRoot.get(DATA).getAsJsonArray();

            // An empty "data" array is a successful load, and the empty list skips
            // deserialization.
            if(jsonCards.isEmpty()) {
                PaymentManager.getInstance().setCardsLoaded(true);
                return new ArrayList<>();
            }

            Gson gSon = new GsonBuilder().registerTypeAdapter(CardForStorage.class, new CardForStorageDeserializer())
                                            .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                                            .create();
            Type listCards = new TypeToken<ArrayList<CardForStorage>>() {}.getType();
            // Each array element is converted by CardForStorageDeserializer through the list type
            // token.
            resultCards = gSon.fromJson(jsonCards, listCards);

            PaymentManager.getInstance().setCardsLoaded(true);

            return assignUserPhone(resultCards, userPhone);
        } catch (JsonParseException | IllegalStateException e) {
            AppLogger.getInstance().logException(e);
        }

        // Reached only after a caught parse or shape error has been logged.
        PaymentManager.getInstance().setCardsLoaded(false);
        
        if (!ignoreError) {
            throw new IOException("card load error");
        }
        
        return new ArrayList<>();
    }

    /**
     * Sends a delete request for the card with the access token and returns true only for a
     * non-null, successful response.
     */
    public static boolean checkCard(String cardId) {
        String token = AuthProvider.getInstance().getAccessToken();
        Response<Void> response = PaymentApiClient.getInstance().deleteCard(token, cardId);
        return (response != null && response.isSuccessful());
    }

    /**
     * Same flow as loadCards but for an owner id. Its argument checks throw
     * IllegalArgumentException before any request, whatever ignoreError says.
     */
    public static List loadCardsForOwner(boolean ignoreError, String ownerId, boolean needUpdate, Boolean withSbp)  throws IOException{
        if (ownerId == null || ownerId.isEmpty()) {
            throw new IllegalArgumentException("owner id cannot be empty");
        }

        String vtmKey = GarlaVexManager.getInstance().getSelectedVtmKey();

        if (vtmKey == null || vtmKey.isEmpty()) {
            throw new IllegalArgumentException("vtm key cannot be empty");
        }

        String userPhone = AuthProvider.getInstance().getPhoneNumber();

        if (userPhone == null || userPhone.isEmpty()) {
            throw new IllegalArgumentException("user phone cannot be empty");
        }

        boolean isReadyToPay = PaymentManager.getInstance().isReadyToPay();

        // The phone is trimmed and passed to normalizePhone instead of being stripped to digits as
        // in loadCards.
        String normalizedPhone = AuthProvider.getInstance().normalizePhone(userPhone.trim());

        // Here the owner id takes the first argument, where loadCards passes the access token, and
        // the fourth argument is false rather than null.
        Response<JsonObject> response = PaymentApiClient.getInstance().getCards(ownerId, vtmKey, normalizedPhone, false, isReadyToPay, needUpdate, withSbp);

        JsonObject jsonRoot;
        JsonArray jsonCards;
        List<CardForStorage> resultCards;

        if (response == null || !response.isSuccessful()) {
            PaymentManager.getInstance().setCardsLoaded(false);
            
            if (!ignoreError) {
                throw new IOException("card load error");
            }
            
            return new ArrayList<>();
        }

        jsonRoot = response.body();

        try {
            if (jsonRoot == null) {
                if (!ignoreError) {
                    PaymentManager.getInstance().setCardsLoaded(false);
                    throw new IOException("card load error");
                }

                PaymentManager.getInstance().setCardsLoaded(true);
                return new ArrayList<>();
            }

            jsonCards = jsonRoot.get(DATA).getAsJsonArray();

            if(jsonCards.isEmpty()) {
                PaymentManager.getInstance().setCardsLoaded(true);
                return new ArrayList<>();
            }

            Gson gSon = new GsonBuilder().registerTypeAdapter(CardForStorage.class, new CardForStorageDeserializer())
                                            .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                                            .create();
            Type listCards = new TypeToken<ArrayList<CardForStorage>>() {}.getType();
            resultCards = gSon.fromJson(jsonCards, listCards);

            // The loaded flag is set before filtering, so a reply holding only cards for which
            // isSberPayCard is true still counts as loaded while returning an empty list.
            PaymentManager.getInstance().setCardsLoaded(true);

            // Cards for which isSberPayCard is true are removed; the survivors are copied back
            // into the same list object that is returned.
            List<CardForStorage> checkedCards = new ArrayList<>();
            for (CardForStorage card : resultCards) {
                if (!card.isSberPayCard()) {
                    checkedCards.add(card);
                }
            }

            resultCards.clear();
            resultCards.addAll(checkedCards);

            return assignUserPhone(resultCards, userPhone);
        } catch (JsonParseException | IllegalStateException e) {
            AppLogger.getInstance().logException(e);
        }

        PaymentManager.getInstance().setCardsLoaded(false);
        
        if (!ignoreError) {
            throw new IOException("card load error");
        }
        
        return new ArrayList<>();
    }

    /**
     * Returns true or throws; it never returns false.
     */
    public static boolean updateFamilyAvailable(String cardId, boolean newState) throws IOException {
        String token = AuthProvider.getInstance().getAccessToken();

        JsonObject body = buildFamilyUpdateBody(newState);

        Response<Void> response = PaymentApiClient.getInstance().updateCardForFamily(cardId, token, body);

        // Only status 204 is accepted, so any other success code such as 200 still raises "card
        // update error".
        if (response == null || !response.isSuccessful() || (response.code() != 204)) {
            throw new IOException("card update error");
        }

        return true;
    }

}
