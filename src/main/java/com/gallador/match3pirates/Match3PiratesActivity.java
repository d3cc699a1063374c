/*
 * Sets up the game's Android activity on top of the shared pirate activity: it asks for an FCM
 * push token each time the activity starts, registers billing, games, contacts and analytics
 * services through the ServicesManager singleton, and reports build variant 1.
 */
package com.gallador.match3pirates;

import com.gallador.cocoskit.services.GoogleAnalyticsService;
import com.gallador.cocoskit.services.billing.GooglePlayBillingService;
import com.gallador.cocoskit.services.contacts.ContactsService;
import com.gallador.cocoskit.services.fcm.PushNotificationReceiverFCM;
import com.gallador.cocoskit.services.googleplaygames.GooglePlayGamesService;
import com.gallador.match3pirates.common.Match3PiratesActivityCommon;
import com.gallador.ogk.ServicesManager;

public class Match3PiratesActivity extends Match3PiratesActivityCommon {

    @Override
    public void onStart(){
        // Android requires an overriding onStart to call super.onStart, so the base activity's
        // start work runs before the token request.
        super.onStart();
        PushNotificationReceiverFCM.tryGetFCMToken();
    }

    @Override
    public void startServices(){
        // The parent's services are registered first, then billing, games, contacts and analytics
        // are added, so this activity ends up with all six.
        super.startServices();

        // ServicesManager.instance is one shared registry, so these services join the ones the
        // parent added.
        ServicesManager servicesManager = ServicesManager.instance;
        servicesManager.addService(new GooglePlayBillingService());
        servicesManager.addService(new GooglePlayGamesService());
        servicesManager.addService(new ContactsService());
        servicesManager.addService(new GoogleAnalyticsService());
    }

    @Override
    public int getAndroidVariant() {
        // Fixed value 1 identifies this build variant to callers of getAndroidVariant.
        return 1;
    }
}
