/*
 * Stand-in for the Zendesk SDK's contact form configuration (the Zendesk SDK is not served):
 * what a new support request carries.
 */
package com.zendesk.sdk.feedback;

import java.io.Serializable;
import java.util.List;

public abstract class BaseZendeskFeedbackConfiguration implements Serializable {
    public abstract String getAdditionalInfo();

    public abstract List<String> getTags();

    public abstract String getRequestSubject();
}
