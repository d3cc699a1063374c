/*
 * Drives the Zendesk support bridge in a launched game. start configures the SDK's process-wide
 * ZendeskConfig with an anonymous identity and registers the service, and the show methods start
 * the SDK's screens. checkNewComments compares stored comment counts with the desk at the
 * configured URL and tells the game through nativeIncrementNotificationCounter on the GL thread.
 * ZendeskConfig.Desk opens or closes a desk at a URL, so each test chooses whether one answers
 * there.
 */
package com.gallador.zendesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.gallador.ogk.ServicesManager;
import com.zendesk.sdk.feedback.BaseZendeskFeedbackConfiguration;
import com.zendesk.sdk.feedback.ui.ContactZendeskActivity;
import com.zendesk.sdk.model.request.CustomField;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import com.zendesk.sdk.requests.RequestActivity;
import com.zendesk.sdk.support.SupportActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import nativegame.NativeGame;
import testsupport.Game;

@RunWith(RobolectricTestRunner.class)
public class ZendeskSupportServiceTest {
    private static final String URL = "https://crew.zendesk.example";
    private static final ZendeskConfig config = ZendeskConfig.INSTANCE;
    private Activity game;

    @Before
    public void setUp() {
        // Zendesk's configuration lives as long as the process.
        config.setCoppaEnabled(false);
        // Identity, custom fields and any desk left open at URL are cleared so that no earlier
        // test's state carries over.
        config.setIdentity(null);
        config.setCustomFields(null);
        ZendeskConfig.Desk.close(URL);
        game = Game.launch().get();
    }

    private Intent nextScreen(Class<? extends Activity> expected) {
        Intent intent = shadowOf(game).getNextStartedActivity();
        // The next started activity must belong to the expected class; its intent is returned for
        // further checks.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Runs the UI thread's answer, then the GL thread's work it queued. */
    private static void settleTwice() {
        Game.settle();
        Game.settle();
    }

    @Test
    public void startConfiguresAnAnonymousIdentityAndRegisters() {
        ZendeskSupportService.start("app-id", "account-key", URL);

        assertEquals("account-key", config.accountKey);
        assertEquals("app-id", config.applicationId);
        assertEquals(URL, config.url);
        // The anonymous identity takes its sdkGuid from the UUID the SDK stores, and leaves email
        // and name unset.
        assertEquals(config.storage().identityStorage().getUUID(), config.identity.sdkGuid);
        assertNull(config.identity.email);
        assertNull(config.identity.name);
        assertNotNull(ServicesManager.getInstance().getService(ZendeskSupportService.class));
    }

    @Test
    public void underCoppaTheIdentityIsStillSetAndAWarningLogged() {
        config.setCoppaEnabled(true);
        ZendeskSupportService.start("app-id", "account-key", URL);

        assertEquals(config.storage().identityStorage().getUUID(), config.identity.sdkGuid);
        // Exactly one warning line is logged under the AnonymousIdentityBuilder tag.
        assertEquals(1, ShadowLog.getLogsForTag("AnonymousIdentityBuilder").size());
    }

    @Test
    public void screensStartAndTheHelpCentreCarriesTagsAndPairedFields() {
        ZendeskSupportService.start("app-id", "account-key", URL);

        ZendeskSupportService.showContactUs();
        nextScreen(ContactZendeskActivity.class);
        ZendeskSupportService.showRequestList();
        nextScreen(RequestActivity.class);
        // Tags go to the contact configuration. Field ids and values pair by index: 360001 with
        // "1.37.1", 360002 with "en", and 360003 has no value.
        ZendeskSupportService.showHelpCentre("ignored", new String[] {"android", "vip"},
                new long[] {360001L, 360002L, 360003L}, new String[] {"1.37.1", "en"});

        Intent help = nextScreen(SupportActivity.class);
        // The help centre opens with categories collapsed, and the contact form's subject is
        // "Support".
        assertTrue(help.getBooleanExtra(SupportActivity.EXTRA_CATEGORIES_COLLAPSED, false));
        BaseZendeskFeedbackConfiguration contact = (BaseZendeskFeedbackConfiguration)
                help.getSerializableExtra(SupportActivity.EXTRA_CONTACT_CONFIGURATION);
        assertEquals("Support", contact.getRequestSubject());
        assertEquals(List.of("android", "vip"), contact.getTags());
        List<CustomField> fields = config.customFields;
        assertEquals(2, fields.size()); // the id without a value is left out
        assertEquals(Long.valueOf(360002L), fields.get(1).id);
        assertEquals("en", fields.get(1).value);
    }

    @Test
    public void eachRequestWithNewCommentsCountsOnceOnTheGLThread() {
        ZendeskSupportService.start("app-id", "account-key", URL);
        ZendeskSupportService.checkNewComments(); // nothing stored: no desk is asked, none fails
        settleTwice();
        // Nothing logged under "TAG" shows that no request to a desk failed.
        assertTrue(ShadowLog.getLogsForTag("TAG").isEmpty());
        // A desk now answers at URL, so later checks get replies.
        ZendeskConfig.Desk desk = ZendeskConfig.Desk.open(URL);

        // The player writes in twice through the contact screen; support answers the first twice.
        ZendeskSupportService.showContactUs();
        Intent contact = nextScreen(ContactZendeskActivity.class);
        // send returns the new request's id. Two requests are made, only the first gets the two
        // answers, and the other player's request is not stored on this device.
        String first = Robolectric.buildActivity(ContactZendeskActivity.class, contact).setup().get().send();
        Robolectric.buildActivity(ContactZendeskActivity.class, contact).setup().get().send();
        desk.addComment(first);
        desk.addComment(first);
        desk.addRequest("another player");

        ZendeskSupportService.checkNewComments();
        settleTwice();
        List<NativeGame.Call> increments = NativeGame.callsTo("nativeIncrementNotificationCounter");
        // One increment, even though the first request got two comments: the count is per request
        // with new comments, and the second request has none.
        assertEquals(1, increments.size());
        assertEquals("GLThread", increments.get(0).thread);

        // Seeing the request list stores the counts, so nothing is new any more.
        ZendeskSupportService.showRequestList();
        // Setting up the request list screen stores the current counts; settle lets that work
        // finish.
        Robolectric.buildActivity(RequestActivity.class, nextScreen(RequestActivity.class)).setup();
        Game.settle();
        ZendeskSupportService.checkNewComments();
        settleTwice();
        assertEquals(1, NativeGame.callsTo("nativeIncrementNotificationCounter").size());
    }

    @Test
    public void aServerErrorIsLogged() {
        ZendeskSupportService.start("app-id", "account-key", URL); // no desk answers there
        // A stored count makes checkNewComments ask the desk about request "5". With no desk open
        // at URL that call fails, logs once under TAG and increments nothing.
        config.storage().requestStorage().setCommentCount("5", 1); // seen in an earlier session

        ZendeskSupportService.checkNewComments();
        settleTwice();

        assertEquals(1, ShadowLog.getLogsForTag("TAG").size());
        assertTrue(NativeGame.callsTo("nativeIncrementNotificationCounter").isEmpty());
    }
}
