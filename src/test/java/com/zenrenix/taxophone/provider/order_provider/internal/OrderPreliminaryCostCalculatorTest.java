package com.zenrenix.taxophone.provider.order_provider.internal;

import static org.junit.Assert.assertThrows;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryCostRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import api.ApiClient;
import app.tls.WrongAuthTokenException;
import retrofit2.Response;

/**
 * The cost request, with the server's answer given in the place of the request
 * (ApiClient.calculateOrderCost, which stops at native-lib here).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "api", shadows = OrderPreliminaryCostCalculatorTest.CostReply.class)
public class OrderPreliminaryCostCalculatorTest {

    @Implements(ApiClient.class)
    public static class CostReply {
        static String reply;

        @Implementation
        protected Response calculateOrderCost(String authToken, JsonObject body) {
            return Response.success(JsonParser.parseString(reply).getAsJsonObject());
        }
    }

    /** The ApiClient singleton keeps the shadow it was built with; none is left behind. */
    @Before
    @After
    public void forgetTheClient() {
        ReflectionHelpers.setStaticField(ApiClient.class, "instance", null);
    }

    /** A wrong-token answer reaches the caller as such, so it can ask to sign in again; other errors stay cost errors. */
    @Test
    public void aWrongTokenAnswerIsNotTurnedIntoACostError() {
        CostReply.reply = "{\"code\":100}";
        assertThrows(WrongAuthTokenException.class,
                () -> OrderPreliminaryCostCalculator.calculatePreliminaryCost(new OrderPreliminaryCostRequest(), null));

        CostReply.reply = "{\"code\":1}";
        assertThrows(OrderPreliminaryCostCalculator.PreliminaryCostException.class,
                () -> OrderPreliminaryCostCalculator.calculatePreliminaryCost(new OrderPreliminaryCostRequest(), null));
    }
}
