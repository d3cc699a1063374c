package com.gallador.ogk;

import android.widget.RelativeLayout;

/**
 * What the platform layer asks of the game's activity, beside the plain Activity.
 */
public interface ActivityExt {
    String getAppDisplayName();
    int getAndroidVariant();
    String getMetadata(String aKey);
    RelativeLayout getBannerAdLayout();
    void onFirstFrameDrawn();
}
