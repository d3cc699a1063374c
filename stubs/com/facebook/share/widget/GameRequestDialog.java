/*
 * Stand-in for the Facebook SDK's GameRequestDialog: shows a game request through Facebook; a
 * sent request's result names its recipients (PlatformIntents.RECIPIENTS).
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;
import com.facebook.internal.FacebookDialogBase;
import com.facebook.internal.PlatformIntents;
import com.facebook.share.model.GameRequestContent;

import java.util.List;

public final class GameRequestDialog extends FacebookDialogBase<GameRequestDialog.Result> {
    public static final String ACTION = "com.facebook.share.GAME_REQUEST";

    public GameRequestDialog(Activity activity) {
        super(activity, ACTION, CallbackManagerImpl.GAME_REQUEST_REQUEST_CODE);
    }

    public void show(GameRequestContent content) {
        start(content.getParameters());
    }

    @Override
    protected Result result(Intent data) {
        return new Result(data.getStringArrayListExtra(PlatformIntents.RECIPIENTS));
    }

    /**
     * Carries only the recipients; the SDK's GameRequestDialog.Result also gives the request id.
     */
    public static final class Result {
        private final List<String> recipients;

        Result(List<String> recipients) {
            this.recipients = recipients;
        }

        public List<String> getRequestRecipients() { return recipients; }
    }
}
