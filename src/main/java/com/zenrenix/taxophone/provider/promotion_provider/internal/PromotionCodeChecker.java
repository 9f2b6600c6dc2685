/*
 * Checks a promo or referral code against the server and records the result. checkCode wraps the
 * blocking chain requestCode, then parseResponse, in a Single, so the call runs only on
 * subscription and on the subscribing thread. Server failures come back as an IOException whose
 * message is the server error code, or -1 for a bad HTTP response, an empty body or a Gson type
 * error. A code that is not yet activated updates the stored promo or invite code and is added to
 * PromotionRepository by saveCode.
 */
package com.zenrenix.taxophone.provider.promotion_provider.internal;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.promotion_provider.models.CodeResponse;
import com.zenrenix.taxophone.provider.promotion_provider.models.PromoCode;

import app.client.ClientInfoRepository;

import app.promotion.PromotionRepository;

import app.referral.ReferralStorage;

import io.reactivex.Single;

import app.startup.SessionDataLoader;

import api.ApiClient;

import auth.AuthProvider;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.List;

import retrofit2.Response;

public class PromotionCodeChecker {

    private void saveCode(CodeResponse codeResponse) {
        if (codeResponse == null || TextUtils.isEmpty(codeResponse.getKind())) {
            return;
        }

        PromotionRepository promotionRepo = PromotionRepository.getInstance();

        List<PromoCode> codes = promotionRepo.getPromoCodes();
        // The new id equals the current list size. For example, 3 stored codes give id 3, and a
        // null or empty list gives 0.
        int id = (codes == null || codes.isEmpty()) ? 0 : codes.size();

        PromoCode newPromoCode = new PromoCode(codeResponse, id);

        // Referral codes take the repository's promo message as their value.
        if (codeResponse.getKind().equals("referral")) {
            String promoMessage = promotionRepo.getPromoMessage();
            newPromoCode.setValue(promoMessage);
        }

        // The code is saved only when the stored list is non-null and holds no equal PromoCode.
        if (codes != null && !codes.contains(newPromoCode)) {
            promotionRepo.savePromoCode(newPromoCode);
        }
    }

    private CodeResponse executeCheck(String code) throws IOException {
        return requestCode(code);
    }

    public Single<CodeResponse> checkCode(final String code) {
        return Single.fromCallable(() -> executeCheck(code));
    }

    private CodeResponse parseResponse(JsonObject responseBody, String code) throws IOException {

        try {

            if (responseBody == null) throw new IOException(String.valueOf(-1));

            int errorCode = responseBody.get("code").getAsInt();

            // Any non-zero server code becomes the exception message, so callers can parse it back
            // as a number.
            if (errorCode != 0) {
                // обработка кода ошибки
                throw new IOException(String.valueOf(errorCode));
            }

            // успешный ответ
            JsonElement dataElement = responseBody.get("data");

            // A success with no data object is reported as the unknown response, not as an error.
            if (!(dataElement != null && dataElement.isJsonObject())) {
                return CodeResponse.getUnknown();
            }

            JsonObject data = dataElement.getAsJsonObject();

            // Final, transient and static fields of CodeResponse are left out of deserialization.
            Gson gson = new GsonBuilder()
                    .excludeFieldsWithModifiers(
                            Modifier.FINAL,
                            Modifier.TRANSIENT,
                            Modifier.STATIC)
                    .create();
            Type type = new TypeToken<CodeResponse>() {
            }.getType();
            CodeResponse response = gson.fromJson(data, type);
            // The checked code is attached from the request argument.
            response.setCode(code);

            if (TextUtils.isEmpty(response.getKind())) {
                return CodeResponse.getUnknown();
            }

            switch (response.getKind()) {
                case "promo":
                    // An already activated code is returned as is, leaving ReferralStorage and the
                    // repository unchanged.
                    if (response.isActivated()) return response;
                    // Promo and invite codes are kept mutually exclusive: storing one clears the
                    // other.
                    ReferralStorage.setPromoCode(code);
                    ReferralStorage.setInvitePromoCode("");
                    saveCode(response);
                    break;
                case "referral":
                    if (response.isActivated()) return response;
                    ReferralStorage.setInvitePromoCode(code);
                    ReferralStorage.setPromoCode("");
                    saveCode(response);
                    break;
                // Any other kind clears both stored codes but still returns the response.
                default:
                    ReferralStorage.setInvitePromoCode("");
                    ReferralStorage.setPromoCode("");
                    break;
            }

            return response;
        } catch (IllegalStateException | JsonParseException ignored) {
            throw new IOException(String.valueOf(-1));
        }
    }

    private CodeResponse requestCode(String code) throws IOException {

        ClientInfoRepository clientsRepository = ClientInfoRepository.getInstance();
        ClientInfo currentClient = clientsRepository.getCurrentClient();
        // Without a current client, the check fails before any network call.
        if (currentClient == null) {
            throw new IOException("client not registerer");
        }

        AuthProvider authProvider = AuthProvider.getInstance();
        String authToken = authProvider.getAccessToken();

        String hash = SessionDataLoader.getInstance().getAppId();

        int clientId = currentClient.getId();

        Response<JsonObject> response = ApiClient.getInstance()
                .checkPromotionCode(authToken, hash, code, clientId);

        // A null response or a status outside 2xx is reported as -1. The body is parsed only after
        // this check.
        if (response == null || !response.isSuccessful()) {
            throw new IOException(String.valueOf(-1));
        }


        return parseResponse(response.body(), code);
    }
}
