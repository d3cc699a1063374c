package testsupport;

import android.provider.ContactsContract;

import com.gallador.cocoskit.OutplayActivity;
import com.gallador.netgameskit.external.adjust.AdjustApplication;
import com.gallador.ogk.ActivityLocator;
import com.gallador.ogk.ServicesManager;

import devicecontacts.AddressBookProvider;

import nativegame.NativeGame;

import org.robolectric.Robolectric;

/**
 * The app's own application, started as in a new process on a device: Robolectric keeps static
 * fields from one test to the next, so the process-wide ones are put back to how a new process has
 * them before the app's onCreate runs, and the device's contacts provider is there (empty; a test
 * may register one with people). robolectric.properties names this class.
 */
public class FreshProcessApplication extends AdjustApplication {
    @Override
    public void onCreate() {
        ServicesManager.instance = new ServicesManager();
        OutplayActivity.hasStartedServices = false;
        ActivityLocator.activity = null;
        NativeGame.calls.clear();
        Robolectric.setupContentProvider(AddressBookProvider.class, ContactsContract.AUTHORITY);
        super.onCreate();
    }
}
