/*
 * Stand-in for the Zendesk SDK's help centre screen (the Zendesk SDK is not served). Its builder
 * puts the options it is given into the screen's intent.
 */
package com.zendesk.sdk.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.zendesk.sdk.feedback.BaseZendeskFeedbackConfiguration;

public class SupportActivity extends Activity {
    public static final String EXTRA_CATEGORIES_COLLAPSED = "categoriesCollapsed";
    public static final String EXTRA_CONTACT_CONFIGURATION = "contactConfiguration";

    public static class Builder {
        private final Intent intent = new Intent();

        public Builder withCategoriesCollapsed(boolean collapsed) {
            intent.putExtra(EXTRA_CATEGORIES_COLLAPSED, collapsed);
            return this;
        }

        public Builder withContactConfiguration(BaseZendeskFeedbackConfiguration configuration) {
            intent.putExtra(EXTRA_CONTACT_CONFIGURATION, configuration);
            return this;
        }

        public void show(Context context) {
            context.startActivity(new Intent(intent).setClass(context, SupportActivity.class));
        }
    }
}
