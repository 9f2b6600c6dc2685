/*
 * Runs the authorization calls on ApiClient and turns each reply into an integer result code.
 * Sign-in replies from fastAuth and finishAuth go through handleSignInResponse, which on code 0
 * saves the token, phone and name in AuthStorage and signals AuthProvider; the other calls go
 * through parseResultCode. Both routes call throwIfErrorCode first, so codes 117, 121, 109, 159
 * and 160 leave as exceptions instead of return values.
 */
package com.zenrenix.taxophone.provider.auth_provider.internal;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.zenrenix.taxophone.provider.auth_provider.internal.data_provider.AuthHelper;

import api.ApiClient;

import auth.AuthProvider;

import app.log.AppLogger;

import retrofit2.Response;

import app.startup.SessionDataLoader;

import app.auth.AuthRules;
import app.auth.AuthStorage;

/**
 * Репозиторий авторизации, взаимодействует с сетью и  локальным хранилищем.
 */
public class AuthRepository {

    /**
     * Returns -1 for a failed HTTP status, an empty body or a code that Gson cannot read as int;
     * the catch covers only those parse and state errors, so exceptions from throwIfErrorCode
     * reach the caller.
     */
    private Integer parseResultCode(Response<JsonObject> response) {
        if (response == null || !response.isSuccessful()) {
            return -1;
        }

        JsonObject responseData = response.body();
        if (responseData == null) {
            return -1;
        }

        try {
            int result = responseData.get("code").getAsInt();

            throwIfErrorCode(result);

            return result;
        } catch (JsonParseException | IllegalStateException e) {
            AppLogger.getInstance().logException(e);
        }

        return -1;
    }

    private Integer handleSignInResponse(Response<JsonObject> response, String phone, String name,
                                         boolean isFastAuthFlow) {
        // Transport failures map to 100, the same code as the fast-auth case below that clears the
        // saved token, but here no storage is touched.
        if (response == null || !response.isSuccessful()) {
            return 100;
        }

        JsonObject responseData = response.body();
        if (responseData == null) {
            return 100;
        }

        try {
            int result = responseData.get("code").getAsInt();

            throwIfErrorCode(result);

            // Only code 0 stores credentials; if data is not a JSON object, getAsJsonObject throws
            // IllegalStateException, which lands in the catch and yields 100 before anything is
            // saved.
            if (result == 0) {
                String authToken = responseData.get("data").getAsJsonObject().get("auth_token").getAsString();

                AuthStorage.setAuthToken(authToken);
                AuthStorage.setPhoneNumber(phone);
                AuthStorage.setUserName(name);

                AuthProvider.getInstance().signalComplete();
            } else if (result == 100 && isFastAuthFlow) {
                //Сбрасываем сохраненный токен.
                AuthStorage.setAuthToken("");
            }

            return result;
        } catch (JsonParseException | IllegalStateException e) {
            AppLogger.getInstance().logException(e);
        }

        return 100;
    }

    public Integer checkAuth(String phone) {
        String authToken = AuthProvider.getInstance().getAccessToken();
        String appId = SessionDataLoader.getInstance().getAppId();

        // The current access token and app id are sent with the phone; the reply code comes back
        // as is, or -1.
        return parseResultCode(ApiClient.getInstance().checkAuth(authToken, appId, phone));
    }

    public boolean deleteAccount() {
        String authToken = AuthProvider.getInstance().getAccessToken();

        // Only result code 0 counts as a deleted account.
        return parseResultCode(ApiClient.getInstance().deleteAccount(authToken)) == 0;
    }

    public Integer fastAuth(String phone, String login, String email, String birthday, boolean useEmailInforming) {
        String appId = SessionDataLoader.getInstance().getAppId();

        // Sent as the string true or false: true when AuthRules disables fast-auth verification or
        // AuthHelper.isWorkDone accepts the login.
        String isDeferredFastAuth = String.valueOf(AuthRules.isFastAuthVerifyDisabled() || AuthHelper.isWorkDone(login));
        Response<JsonObject> response = ApiClient.getInstance().fastAuth(
                appId,
                phone,
                login,
                isDeferredFastAuth,
                email,
                birthday,
                useEmailInforming
        );

        return handleSignInResponse(response, phone, login, true);
    }

    public Integer finishAuth(String phone, String name, String code, String email, boolean useEmailInforming) {
        String appId = SessionDataLoader.getInstance().getAppId();

        Response<JsonObject> response = ApiClient.getInstance().finishAuth(appId, phone, code, email, useEmailInforming);

        return handleSignInResponse(response, phone, name, false);
    }

    public Integer startAuth(String phone, String name) {
        return parseResultCode(ApiClient.getInstance().startAuth(name, phone));
    }

    /**
     * Any code not listed returns normally, leaving the caller to interpret it.
     */
    public void throwIfErrorCode(int code) {
        switch (code) {
            case 117:
                throw new AuthCooldownTimer.ApiError117Exception();
            case 121:
                throw new AuthCooldownTimer.ApiError121Exception();
            case 109:
                throw new AuthCooldownTimer.ApiError109Exception();
            case 159:
                throw new AuthCooldownTimer.ApiError159Exception();
            case 160:
                throw new AuthCooldownTimer.ApiError160Exception();
        }
    }
}
