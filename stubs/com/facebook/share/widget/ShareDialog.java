/*
 * Stand-in for the Facebook SDK's ShareDialog: shares Open Graph content through Facebook in the
 * mode asked for (PlatformIntents.MODE).
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.internal.CallbackManagerImpl;
import com.facebook.internal.FacebookDialogBase;
import com.facebook.internal.PlatformIntents;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareOpenGraphContent;

public final class ShareDialog extends FacebookDialogBase<Sharer.Result> {
    public static final String ACTION = "com.facebook.share.SHARE";

    /**
     * Only WEB here; the SDK's ShareDialog.Mode also has AUTOMATIC, NATIVE and FEED.
     */
    public enum Mode { WEB }

    public ShareDialog(Activity activity) {
        super(activity, ACTION, CallbackManagerImpl.SHARE_REQUEST_CODE);
    }

    public void show(ShareOpenGraphContent content, Mode mode) {
        final Bundle request = content.getParameters();
        request.putString(PlatformIntents.MODE, mode.name());
        start(request);
    }

    /**
     * Ignores the returned extras, so no post id reaches the caller, unlike the SDK's share
     * result.
     */
    @Override
    protected Sharer.Result result(Intent data) {
        return new Sharer.Result();
    }
}
