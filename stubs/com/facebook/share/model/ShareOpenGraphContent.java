/*
 * Stand-in for the Facebook SDK's ShareOpenGraphContent: an Open Graph action to share and the
 * property of it to preview, kept as the parameters the share dialog hands over.
 */
package com.facebook.share.model;

import android.os.Bundle;

public final class ShareOpenGraphContent {
    private final Bundle parameters;

    private ShareOpenGraphContent(Bundle parameters) {
        this.parameters = parameters;
    }

    public Bundle getParameters() { return new Bundle(parameters); }

    public static final class Builder {
        private final Bundle parameters = new Bundle();

        public Builder setPreviewPropertyName(String name) {
            parameters.putString("preview_property_name", name);
            return this;
        }

        public Builder setAction(ShareOpenGraphAction action) {
            parameters.putBundle("action", action.getProperties());
            return this;
        }

        public ShareOpenGraphContent build() { return new ShareOpenGraphContent(new Bundle(parameters)); }
    }
}
