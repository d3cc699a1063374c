/*
 * Runs the Singular bridge against the SDK's Controller, whose resumes, events, isPaused and
 * savedOnThread fields the tests read. init registers the service with ServicesManager and resumes
 * the controller. trackEvent and trackRevenue become JSON events, and the activity's pause and
 * resume reach the controller.
 */
package com.gallador.singular;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import com.gallador.ogk.ServicesManager;

import net.singular.sdk.Controller;
import net.singular.sdk.Singular;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import testsupport.Game;

@RunWith(RobolectricTestRunner.class)
public class SingularServiceTest {
    private ActivityController<?> game;

    @Before
    public void setUp() {
        Singular.controller = null; // a new process has no SDK controller yet
        game = Game.launch();
        SingularService.init(true);
    }

    @Test
    public void tracksAnEventFromTheLaunchedGame() throws Exception {
        assertNotNull(ServicesManager.instance.getService(SingularService.class));
        // The single resume comes from init running while the game is launched.
        assertEquals(1, Singular.controller.resumes);

        SingularService.trackEvent("level_up", "{\"level\":4}");
        JSONObject event = Singular.controller.events.get(0);
        assertEquals("level_up", event.getString("name"));
        assertEquals(4, event.getJSONObject("event_properties").getInt("level"));
    }

    @Test
    public void malformedAttributesOrAMissingNameSendNothing() {
        // Malformed JSON, null attributes and a null name each send nothing; only two of the three
        // leave a log line under LOG_TAG.
        SingularService.trackEvent("level_up", "{level");
        SingularService.trackEvent("level_up", null);
        SingularService.trackEvent(null, "{}");

        assertTrue(Singular.controller.events.isEmpty());
        assertEquals(2, ShadowLog.getLogsForTag(SingularService.LOG_TAG).size());
    }

    @Test
    public void revenueIsOneItemAtTheWidenedPrice() throws Exception {
        SingularService.trackRevenue("gems_100", 0.99f, "USD");

        JSONObject revenue = Singular.controller.events.get(0);
        assertEquals("gems_100", revenue.getString("product_id"));
        assertEquals(1, revenue.getInt("quantity"));
        // 0.99f widened to double is not exactly 0.99, so the expected value is the widened float,
        // compared with no tolerance.
        assertEquals((double) 0.99f, revenue.getDouble("price"), 0);
        assertEquals("USD", revenue.getString("currency"));
    }

    @Test
    public void pauseSavesOnTheSaverThreadAndResumeResumes() {
        Controller controller = Singular.controller;
        game.pause();
        assertTrue(controller.isPaused);
        // Idling the looper behind the saver handler runs the queued save, which records the name
        // of its thread.
        shadowOf(controller.saverPostable.my_handler.getLooper()).idle();
        assertEquals("singular_saver", controller.savedOnThread);

        game.resume();
        assertFalse(controller.isPaused);
        // Two resumes: one from init at launch and one from this resume.
        assertEquals(2, controller.resumes);
    }
}
