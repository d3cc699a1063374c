package testsupport;

import com.gallador.cocoskit.OutplayActivity;
import com.gallador.netgameskit.external.adjust.AdjustApplication;
import com.gallador.ogk.ActivityLocator;
import com.gallador.ogk.ServicesManager;

import nativegame.NativeGame;

/**
 * The app's own application, started as in a new process: Robolectric keeps static fields from one
 * test to the next, so the process-wide ones are put back to how a new process has them before the
 * app's onCreate runs (robolectric.properties names this class).
 */
public class FreshProcessApplication extends AdjustApplication {
    @Override
    public void onCreate() {
        ServicesManager.instance = new ServicesManager();
        OutplayActivity.hasStartedServices = false;
        ActivityLocator.activity = null;
        NativeGame.calls.clear();
        super.onCreate();
    }
}
