/*
 * Checks how AmplitudeService turns the game's JSON strings into calls on the Amplitude client,
 * reading back the events that client records. Malformed or missing JSON becomes empty properties
 * or no event, super property changes become identify events, and revenue is logged only when
 * product, price and currency are all given.
 */
package com.gallador.cocoskit.analytics;

import static org.junit.Assert.*;

import com.amplitude.api.Amplitude;
import com.amplitude.api.AmplitudeClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import testsupport.Game;

@RunWith(RobolectricTestRunner.class)
public class AmplitudeServiceTest {
    @Before
    public void setUp() {
        // Clearing the shared instance makes each test start with no recorded events and with only
        // the client set up by the init below.
        Amplitude.instance = null; // a new process has no client yet
        Game.launch();
        AmplitudeService.init("api-key");
    }

    private static List<AmplitudeClient.Event> events() {
        // The recorded events, in the order they were logged.
        return Amplitude.getInstance().events;
    }

    @Test
    public void tracksAnEventWithTheDistinctIdFromTheLaunchedGame() throws Exception {
        AmplitudeService.track("level_start", "{\"level\":3}");

        AmplitudeClient.Event event = events().get(0);
        assertEquals("level_start", event.eventType);
        assertEquals(3, event.eventProperties.getInt("level"));
        assertNotNull(event.deviceId);
        // The device id given to the client is the service's distinct id.
        assertEquals(AmplitudeService.getDistinctId(), event.deviceId);
        // The timestamp is wall-clock milliseconds close to now.
        assertTrue(System.currentTimeMillis() - event.timestamp < 60_000);
    }

    @Test
    public void superPropertiesSetTheUserIdOnlyFromANewEmail() {
        AmplitudeService.addSuperProperties("{\"fb_email\":\"a@example.com\",\"vip\":true}");
        AmplitudeService.addSuperProperties("{\"vip\":false}");
        AmplitudeService.addSuperProperties("{\"fb_email\":\"b@example.com\"}");
        // Truncated JSON logs nothing, which is why four calls leave three events.
        AmplitudeService.addSuperProperties("{\"fb_email\":");

        assertEquals(3, events().size());
        // Every super property goes out under $set on the user.
        assertEquals("{\"$set\":{\"fb_email\":\"a@example.com\",\"vip\":true}}", events().get(0).userProperties.toString());
        assertEquals("a@example.com", events().get(0).userId);
        // A call without fb_email keeps the earlier user id; a new email replaces it, on the
        // client as well.
        assertEquals("a@example.com", events().get(1).userId);
        assertEquals("b@example.com", events().get(2).userId);
        assertEquals("b@example.com", Amplitude.getInstance().userId);
    }

    @Test
    public void removingAndClearingSendOneIdentifyEach() {
        AmplitudeService.removeSuperProperties(new String[] {"vip", "level"});
        AmplitudeService.clearSuperProperties();

        assertEquals(2, events().size());
        assertEquals("$identify", events().get(0).eventType);
        // Removed keys are unset with a placeholder value, all in one identify event.
        assertEquals("{\"$unset\":{\"vip\":\"-\",\"level\":\"-\"}}", events().get(0).userProperties.toString());
        assertEquals("$identify", events().get(1).eventType);
        assertEquals("{\"$clearAll\":\"-\"}", events().get(1).userProperties.toString());
    }

    @Test
    public void malformedOrMissingParamsAreSentEmpty() {
        AmplitudeService.track("shop_open", "{oops");
        AmplitudeService.track("shop_close", null);

        // Unparsable JSON and null both become an empty property object, and the event is still
        // logged.
        assertEquals("{}", events().get(0).eventProperties.toString());
        assertEquals("shop_close", events().get(1).eventType);
        assertEquals("{}", events().get(1).eventProperties.toString());
    }

    @Test
    public void revenueIsLoggedOnlyWithProductPriceAndCurrency() throws Exception {
        AmplitudeService.trackRevenue("purchase", "{\"shop\":\"main\"}",
                "{\"product_id\":\"gems_100\",\"currency_value\":4.99,\"currency_code\":\"EUR\"}");
        // A missing currency_code skips the revenue event, and so does null revenue JSON, leaving
        // one event in all.
        AmplitudeService.trackRevenue("purchase", null, "{\"product_id\":\"gems_100\",\"currency_value\":4.99}");
        AmplitudeService.trackRevenue("purchase", "{}", null);

        assertEquals(1, events().size());
        AmplitudeClient.Event revenue = events().get(0);
        // Revenue goes out as an event whose properties merge the given params with $productId,
        // $price, $revenueType set to the currency code, and a quantity of one.
        assertEquals("revenue_amount", revenue.eventType);
        assertEquals("main", revenue.eventProperties.getString("shop"));
        assertEquals("gems_100", revenue.eventProperties.getString("$productId"));
        assertEquals(4.99, revenue.eventProperties.getDouble("$price"), 0);
        assertEquals("EUR", revenue.eventProperties.getString("$revenueType"));
        assertEquals(1, revenue.eventProperties.getInt("$quantity"));
    }

    @Test
    public void sampleGroupIsKeptAcrossLaunches() {
        // The group lies in 0 to 99 and is kept, so a relaunch and repeated reads give the same
        // value.
        int group = AmplitudeService.getSampleGroup();
        assertTrue(group >= 0 && group < 100);

        Game.launch();
        for (int i = 0; i < 5; i++)
            assertEquals(group, AmplitudeService.getSampleGroup());
    }
}
