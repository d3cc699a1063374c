/*
 * Stand-in for the Facebook SDK's FacebookDialogBase: a dialog shown by starting an activity for
 * result under its request code; the result reaches the callback registered on a manager.
 */
package com.facebook.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

public abstract class FacebookDialogBase<RESULT> {
    private final Activity activity;
    private final String action;
    private final int requestCode;

    protected FacebookDialogBase(Activity activity, String action, int requestCode) {
        this.activity = activity;
        this.action = action;
        this.requestCode = requestCode;
    }

    public void registerCallback(CallbackManager manager, final FacebookCallback<RESULT> callback) {
        ((CallbackManagerImpl) manager).registerCallback(requestCode,
                (resultCode, data) -> PlatformIntents.deliver(callback, resultCode, data, this::result));
    }

    protected void start(Bundle request) {
        PlatformIntents.start(activity, action, request, requestCode);
    }

    protected abstract RESULT result(Intent data);
}
