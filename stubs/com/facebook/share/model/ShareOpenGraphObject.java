/*
 * Stand-in for the Facebook SDK's ShareOpenGraphObject: an Open Graph object's properties.
 */
package com.facebook.share.model;

import android.os.Bundle;

public final class ShareOpenGraphObject {
    private final Bundle properties;

    private ShareOpenGraphObject(Bundle properties) {
        this.properties = properties;
    }

    public Bundle getProperties() { return new Bundle(properties); }

    public static final class Builder {
        private final Bundle properties = new Bundle();

        public Builder putString(String key, String value) { properties.putString(key, value); return this; }

        public ShareOpenGraphObject build() { return new ShareOpenGraphObject(new Bundle(properties)); }
    }
}
