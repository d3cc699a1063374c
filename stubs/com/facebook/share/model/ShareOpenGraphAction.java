/*
 * Stand-in for the Facebook SDK's ShareOpenGraphAction: an Open Graph action's properties, an
 * object property holding that object's properties.
 */
package com.facebook.share.model;

import android.os.Bundle;

public final class ShareOpenGraphAction {
    private final Bundle properties;

    private ShareOpenGraphAction(Bundle properties) {
        this.properties = properties;
    }

    public Bundle getProperties() { return new Bundle(properties); }

    public static final class Builder {
        private final Bundle properties = new Bundle();

        public Builder putString(String key, String value) { properties.putString(key, value); return this; }

        public Builder putObject(String key, ShareOpenGraphObject object) {
            properties.putBundle(key, object.getProperties());
            return this;
        }

        public ShareOpenGraphAction build() { return new ShareOpenGraphAction(new Bundle(properties)); }
    }
}
