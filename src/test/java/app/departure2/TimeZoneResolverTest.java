package app.departure2;

import static org.junit.Assert.fail;

import com.google.gson.JsonParser;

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
import app.departure.DepartureTimeManager;
import retrofit2.Response;

/**
 * The server time request, with the server's answer given in the place of the request
 * (ApiClient.fetchServerTime, which stops at native-lib here).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "api", shadows = TimeZoneResolverTest.ServerTimeReply.class)
public class TimeZoneResolverTest {

    @Implements(ApiClient.class)
    public static class ServerTimeReply {
        static String reply;

        @Implementation
        protected Response fetchServerTime() {
            return Response.success(JsonParser.parseString(reply).getAsJsonObject());
        }
    }

    /** The ApiClient singleton keeps the shadow it was built with, so the test builds its own. */
    @Before
    @After
    public void forgetTheClient() {
        ReflectionHelpers.setStaticField(ApiClient.class, "instance", null);
    }

    /** A body without "code" or "data", or with a code that is no number, fails as DepartureTimeException. */
    @Test
    public void malformedBodiesFailAsDepartureTimeException() {
        String[] replies = {
                "{\"data\":{\"server_time\":\"20260308123000\"}}",
                "{\"code\":0}",
                "{\"code\":\"ok\",\"data\":{\"server_time\":\"20260308123000\"}}",
                "{\"code\":null,\"data\":{\"server_time\":\"20260308123000\"}}",
        };
        for (String reply : replies) {
            ServerTimeReply.reply = reply;
            try {
                TimeZoneResolver.fetchServerTime();
                fail(reply);
            } catch (DepartureTimeManager.DepartureTimeException expected) {
                // the promised failure
            }
        }
    }
}
