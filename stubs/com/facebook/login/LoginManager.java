/*
 * Stand-in for the Facebook SDK's LoginManager: a login starts Facebook's login activity for
 * result, asking for read permissions; a granted result (PlatformIntents.ACCESS_TOKEN and the
 * granted PlatformIntents.PERMISSIONS) becomes the current token. Log out drops it.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.internal.PlatformIntents;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class LoginManager {
    public static final String ACTION = "com.facebook.login.LOGIN";

    private static LoginManager instance;

    private LoginManager() {
        // A result with no registered callback still signs in, as the SDK does.
        CallbackManagerImpl.registerStaticCallback(CallbackManagerImpl.LOGIN_REQUEST_CODE,
                (resultCode, data) -> {
                    if (resultCode != Activity.RESULT_CANCELED && data != null && !data.hasExtra(PlatformIntents.ERROR))
                        result(data);
                    return true;
                });
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null)
            instance = new LoginManager();
        return instance;
    }

    public void registerCallback(CallbackManager manager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) manager).registerCallback(CallbackManagerImpl.LOGIN_REQUEST_CODE,
                (resultCode, data) -> PlatformIntents.deliver(callback, resultCode, data, LoginManager::result));
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final Bundle request = new Bundle();
        request.putStringArrayList(PlatformIntents.PERMISSIONS, new ArrayList<>(permissions));
        PlatformIntents.start(activity, ACTION, request, CallbackManagerImpl.LOGIN_REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    /** A granted login's token becomes the current one; a result without a token carries none. */
    private static LoginResult result(Intent data) {
        final String token = data.getStringExtra(PlatformIntents.ACCESS_TOKEN);
        if (token == null || token.isEmpty())
            return new LoginResult(null);
        final List<String> granted = data.getStringArrayListExtra(PlatformIntents.PERMISSIONS);
        final AccessToken accessToken = new AccessToken(token, granted != null ? granted : new ArrayList<>());
        AccessToken.setCurrentAccessToken(accessToken);
        return new LoginResult(accessToken);
    }
}
