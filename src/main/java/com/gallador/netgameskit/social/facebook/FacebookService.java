/*
 * Tracks the Facebook login state for native code and owns the CallbackManager shared with
 * FacebookDialog. Login outcomes arrive through a LoginManager callback registered in onCreate.
 * They become STATE_ codes written to a static field and relayed to native code on the GL thread
 * by setActiveSessionState. onActivityResult routes activity results to the matching SDK callback
 * by request code. The app id is kept statically, checked against the manifest metadata when set
 * from native code, and read from that metadata in onResume if still unset.
 */
package com.gallador.netgameskit.social.facebook;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.internal.ServerProtocol;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.gallador.ogk.ActivityExt;
import com.gallador.ogk.ActivityLocator;
import com.gallador.ogk.Service;
import com.gallador.ogk.ThreadHelper;

import java.util.LinkedList;
import java.util.List;

public class FacebookService extends Service {

    public native static void nativeOnStateChanged(final int state);

    enum LastAction {
        NONE,
        LOGIN,
        REQUEST_READ,
    }

    public static final String LOG_TAG = "FacebookManager_java";

    /**
     * These codes are the values held in state and passed to nativeOnStateChanged.
     */
    public static final int STATE_NOT_LOGGED_IN = 0;
    public static final int STATE_NOT_LOGGED_IN_HAS_CACHED_TOKEN = 1;
    public static final int STATE_LOGGING_IN = 2;
    public static final int STATE_LOGGED_IN = 3;
    public static final int STATE_LOG_IN_FAILED = 4;
    public static final int STATE_LOGGED_OUT = 5;

    public static final String FacebookPrefs = "FacebookPrefs";

    public static String facebookAppId;
    /**
     * Starts at 0, STATE_NOT_LOGGED_IN, until onCreate or a login outcome changes it.
     */
    public static int state;


    public static LastAction action = LastAction.NONE;

    /**
     * Created in onCreate as a CallbackManagerImpl; onActivityResult relies on that concrete type.
     */
    public static CallbackManager callbackManager;


    /**
     * Returns the empty string, not null, when there is no current token.
     */
    public static String getAccessToken()
    {
        final AccessToken token = AccessToken.getCurrentAccessToken();
        if (token != null)
            return token.getToken();

        return "";
    }

    public static int getActiveSessionState()
    {
        return FacebookService.state;
    }

    public static String getFacebookAppID() { return facebookAppId; }

    public static String getGraphAPIVersion() { return ServerProtocol.getDefaultAPIVersion(); }

    /**
     * Without a current token every permission check is false, so startLoginWithPermissions then
     * asks for all requested permissions.
     */
    public static boolean hasPermission(String permission)
    {
        final AccessToken token = AccessToken.getCurrentAccessToken();
        if (token != null)
            return token.getPermissions().contains(permission);

        return false;
    }

    /**
     * Clears the SDK login and then reports STATE_LOGGED_OUT to native code.
     */
    public static void logout(final boolean invalidateToken)
    {
        // TODO consider invalidating token
        LoginManager.getInstance().logOut();

        FacebookService.setActiveSessionState(STATE_LOGGED_OUT);
    }

    /**
     * The field is written on the caller's thread, and native code is told later on the GL thread,
     * each change with its own state.
     */
    public static void setActiveSessionState(final int state)
    {
        // Written before the runnable is posted, so getActiveSessionState returns the new value
        // even before native code hears of it.
        FacebookService.state = state;
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                FacebookService.nativeOnStateChanged(state);
            }
        };
        ThreadHelper.callOnGLThread(r);
    }

    public static void setFacebookAppId(final String facebookAppId)
    {
        FacebookService.facebookAppId = facebookAppId;

        // Make sure info matches the app info
        final ActivityExt activity = (ActivityExt) ActivityLocator.getActivity();
        // The id from the manifest metadata must equal the one passed in. A missing entry also
        // counts as a mismatch, and the static field keeps the new value even when the check
        // fails.
        final String bundleId = activity.getMetadata("com.facebook.sdk.ApplicationId");
        if (bundleId == null || !facebookAppId.equals(bundleId))
        {
            final String msg = String.format("Mismatch between bundle Facebook ID=%s and C++ Facebook ID=%s", bundleId, facebookAppId);
            Log.e("FacebookService", msg);
            // The mismatch text only goes to the log; the thrown exception carries no message.
            throw new IllegalStateException();
        }
    }

    /**
     * Only permissions the current token lacks are requested.
     */
    public static void startLoginWithPermissions(final String [] permissions, int loginType)
    {
        final List<String> needingPermissions = new LinkedList<String>();
        for (final String permission : permissions)
            if (!hasPermission(permission))
                needingPermissions.add(permission);

        // With every permission already granted, including an empty permissions array, the state
        // goes straight to STATE_LOGGED_IN without any login flow.
        if (needingPermissions.isEmpty())
        {
            // Have everything.
            FacebookService.setActiveSessionState(STATE_LOGGED_IN);
        }
        else
        {
            // The outcome arrives later through onActivityResult and the LoginManager callback
            // registered in onCreate.
            LoginManager.getInstance().logInWithReadPermissions(ActivityLocator.getActivity(), needingPermissions);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        // Callbacks registered on the shared manager are looked up by request code. Codes not
        // found there fall back to the SDK's static callbacks, and unknown codes are ignored.
        CallbackManagerImpl cmImpl = (CallbackManagerImpl) FacebookService.callbackManager;
        CallbackManagerImpl.Callback callback = cmImpl.callbacks.get(requestCode);

        if (callback != null)
            callback.onActivityResult(resultCode, data);
        else
        {
            // Check static callbacks (social plugin, etc)
            callback = CallbackManagerImpl.getStaticCallback(requestCode);
            if (callback != null)
                callback.onActivityResult(resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Must run before any dialog or login, since FacebookDialog and onActivityResult both read
        // this field.
        FacebookService.callbackManager = new CallbackManagerImpl();

        final AccessToken token = AccessToken.getCurrentAccessToken();
        // A cached token only sets the field directly, so native code isn't notified of this
        // state.
        if (token != null)
            FacebookService.state = STATE_NOT_LOGGED_IN_HAS_CACHED_TOKEN;

        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // A success without an access token is reported as a failed login, the
                        // same as cancel and error.
                        if (loginResult.getAccessToken() != null)
                            FacebookService.setActiveSessionState(STATE_LOGGED_IN);
                        else
                            FacebookService.setActiveSessionState(STATE_LOG_IN_FAILED);
                    }

                    @Override
                    public void onCancel() {
                        FacebookService.setActiveSessionState(STATE_LOG_IN_FAILED);
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        FacebookService.setActiveSessionState(STATE_LOG_IN_FAILED);
                    }
                });
    }

    @Override
    public void onResume() {

        final ActivityExt activity = (ActivityExt) ActivityLocator.getActivity();
        // Only fills the id when nothing has been set yet, so a value from setFacebookAppId is
        // never overwritten.
        if (FacebookService.facebookAppId == null)
        {
            // Fall back to the app id from the manifest metadata.
            FacebookService.facebookAppId = activity.getMetadata("com.facebook.sdk.ApplicationId");
        }
    }
}
