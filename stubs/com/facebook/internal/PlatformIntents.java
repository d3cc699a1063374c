/*
 * Part of the Facebook SDK stand-in (no class of the SDK): logins and dialogs start an activity
 * for result with an intent carrying the app id from the manifest and their request; Facebook
 * answers with an activity result whose extras are named here (a test plays Facebook's part).
 * RESULT_CANCELED is a cancel, an ERROR extra or no data an error, anything else a success.
 */
package com.facebook.internal;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.function.Function;

public final class PlatformIntents {
    public static final String APP_ID = "app_id";
    public static final String PERMISSIONS = "permissions";
    public static final String ACCESS_TOKEN = "access_token";
    public static final String RECIPIENTS = "to";
    public static final String MODE = "mode";
    public static final String ERROR = "error";

    private PlatformIntents() {}

    public static void start(Activity activity, String action, Bundle request, int requestCode) {
        final Intent intent = new Intent(action).putExtras(request).putExtra(APP_ID, appId(activity));
        activity.startActivityForResult(intent, requestCode);
    }

    private static String appId(Activity activity) {
        try {
            return activity.getPackageManager().getApplicationInfo(activity.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString("com.facebook.sdk.ApplicationId");
        } catch (Exception e) {
            return null;
        }
    }

    public static <R> boolean deliver(FacebookCallback<R> callback, int resultCode, Intent data,
                                      Function<Intent, R> success) {
        if (resultCode == Activity.RESULT_CANCELED)
            callback.onCancel();
        else if (data == null || data.hasExtra(ERROR))
            callback.onError(new FacebookException(data == null ? "no result" : data.getStringExtra(ERROR)));
        else
            callback.onSuccess(success.apply(data));
        return true;
    }
}
