package com.zenrenix.taxophone.api.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import okhttp3.Request;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import payment2.PaymentGateProvider;

/** Requests of the payment gate service as the app builds it. */
@RunWith(RobolectricTestRunner.class)
public class PaymentGateServiceTest {

    /** The card confirmation goes out as a POST to the authorization's own URL. */
    @Test
    public void finishAuthorizeCardPostsToTheAuthorizationUrl() {
        PaymentGateService service = new PaymentGateProvider().createService();
        Request request = service.finishAuthorizeCard("cards/authorizations/auth-7/finish", new JsonObject()).request();
        assertEquals("POST", request.method());
        assertTrue(request.url().toString(), request.url().encodedPath().endsWith("/cards/authorizations/auth-7/finish"));
    }
}
