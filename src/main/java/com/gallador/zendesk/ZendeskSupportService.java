/*
 * Connects the Zendesk support SDK to the app. The constructor configures ZendeskConfig and
 * installs an anonymous identity, and start registers a service instance with ServicesManager. The
 * static launchers open the contact, help-centre and request-list screens from
 * ActivityLocator.activity. The shared feedbackConfig carries the tags set by showHelpCentre into
 * the help centre's contact configuration. checkNewComments snapshots the stored comment count of
 * each request and fetches all requests asynchronously. calculateBadgeCounts then posts a native
 * counter increment to the GL thread for each request whose server count exceeds its snapshot.
 * Because the help-centre and comment-check paths read ZendeskConfig.INSTANCE, start must have run
 * before them.
 */
package com.gallador.zendesk;

import android.content.Intent;

import com.gallador.ogk.ActivityLocator;
import com.gallador.ogk.Service;
import com.gallador.ogk.ServicesManager;
import com.gallador.ogk.ThreadHelper;
import com.zendesk.logger.Logger;
import com.zendesk.sdk.feedback.BaseZendeskFeedbackConfiguration;
import com.zendesk.sdk.feedback.ui.ContactZendeskActivity;
import com.zendesk.sdk.model.access.AnonymousIdentity;
import com.zendesk.sdk.model.request.CustomField;
import com.zendesk.sdk.model.request.Request;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import com.zendesk.sdk.requests.RequestActivity;
import com.zendesk.sdk.storage.RequestStorage;
import com.zendesk.sdk.support.SupportActivity;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;
import com.zendesk.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ZendeskSupportService extends Service {
	
	/**
	 * init must come before the storage lookup, because the identity's sdkGuid is the UUID read
	 * from the SDK's identity storage. In COPPA mode only a warning is logged. Otherwise, name and
	 * email are set to null explicitly before the identity is installed.
	 */
	public ZendeskSupportService(String applicationId, String accountKey, String url) {
		
		ZendeskConfig.INSTANCE.init(ActivityLocator.activity, accountKey, applicationId, url);
		String uuid = ZendeskConfig.INSTANCE.storage ().identityStorage ().getUUID ();
		AnonymousIdentity identity = new AnonymousIdentity ();
		identity.sdkGuid = uuid;
		if(ZendeskConfig.INSTANCE.isCoppaEnabled ()){
			Logger.w
			("AnonymousIdentityBuilder",
					"Ignoring name and / or email because we are in COPPA mode");
		}
		else{
			identity.email = null;
			identity.name = null;
		}
		ZendeskConfig.INSTANCE.setIdentity (identity);
	}
	
	public static void start(String applicationId, String accountKey,
			String url) {
		// Constructing the service also configures the SDK, so registering and configuring happen
		// together here.
		ZendeskSupportService service = new ZendeskSupportService(applicationId, accountKey, url);
		ServicesManager.instance.addService(service);
	}
	
	/**
	 * This configuration is shared across calls, and each showHelpCentre call replaces its tags
	 * before handing it to the support screen builder.
	 */
	public static OGKZendeskFeedbackConfiguration feedbackConfig = new OGKZendeskFeedbackConfiguration();

    /**
     *  Launches the Contact Us response centre.
     */
    public static void showContactUs() {
        Intent i = new Intent(ActivityLocator.activity, ContactZendeskActivity.class);
        ActivityLocator.activity.startActivity(i);
    }

    /**
     *  Launches the Help Centre.
     * @param additionalInfo currently ignored
     * @param tags String Array 
     * @param customFieldIDs Numerical array
     * @param customFieldValues String array
     */
    public static void showHelpCentre(String additionalInfo, String[] tags,
                                      long[] customFieldIDs, String[] customFieldValues) {

            // Arrays.asList wraps the given array, so a null tags array throws
            // NullPointerException here, before any screen opens.
            feedbackConfig.tags = Arrays.asList(tags);

            List<CustomField> customFields = new ArrayList<CustomField>();
            // The loop is bounded by customFieldValues and pairs each value with the ID at the
            // same index, so customFieldIDs must be at least as long. For example, two values with
            // one ID throws ArrayIndexOutOfBoundsException at i = 1.
            for(int i = 0; i < customFieldValues.length; i++)
            {
                customFields.add(new CustomField(customFieldIDs[i], customFieldValues[i].toString()));
            }
            
            // The custom fields are stored on the SDK configuration before the builder shows the
            // screen.
            ZendeskConfig.INSTANCE.setCustomFields(customFields);
            new SupportActivity.Builder()
                    .withCategoriesCollapsed(true)
                    .withContactConfiguration(feedbackConfig)
                    .show(ActivityLocator.activity);

    }

    /**
     * Launches Zendesk Requests Activity for the registered User.
     */
    public static void showRequestList() {
        Intent i = new Intent(ActivityLocator.activity, RequestActivity.class);
        ActivityLocator.activity.startActivity(i);
    }
    
    /**
     * Helper class which extends the normal zendesk configuration class to supply the tags and request subject
     */
    static class OGKZendeskFeedbackConfiguration extends BaseZendeskFeedbackConfiguration {

        public String additionalInfo;
        public List<String> tags;

        public OGKZendeskFeedbackConfiguration() {}

        @Override
        public String getAdditionalInfo() {
            return additionalInfo;
        }
        
        @Override
        public List<String> getTags() {
            return tags;
        }
        
        @Override
        public String getRequestSubject() {
            return "Support";
        }
    }

    /**
     * Increments the notification counter in native code.
     */
    public static native void nativeIncrementNotificationCounter();

    /**
     * Check comments associated with every request against the stored copy
     * and update the notification counter accordingly.
     */
    public static void checkNewComments(){

        final RequestStorage requestStorage = ZendeskConfig.INSTANCE.storage().requestStorage();

        // When no requests are stored, the method returns without making a network call.
        if (CollectionUtils.isEmpty(requestStorage.getStoredRequestIds())) {
            return;
        }

        // The counts are snapshotted before the asynchronous fetch, so the callback compares
        // server counts with the values as they stood when the check began.
        final Map<String, Integer> storedRequestToCommentsMap = new HashMap<>();
        for (String id : requestStorage.getStoredRequestIds()) {
            storedRequestToCommentsMap.put(id, requestStorage.getCommentCount(id));
        }

        // On failure the error is only logged, and the notification counter is left unchanged.
        ZendeskConfig.INSTANCE.provider().requestProvider().getAllRequests(new ZendeskCallback<List<Request>>() {
            @Override
            public void onSuccess(List<Request> requests) {
                calculateBadgeCounts(requests, storedRequestToCommentsMap);
            }

            @Override
            public void onError(final ErrorResponse errorResponse) {
                Logger.e("TAG", errorResponse);
            }

        });
    }

    /**
     * Checks whether the number of comments on each request is greater than the stored count
     * Schedules a runnable on the GLThread to perform the counter incrementing
     */
    public static void calculateBadgeCounts(List<Request> serverRequests, Map<String, Integer> storedRequestToCommentsMap) {
        for(Request r: serverRequests){
            Integer requestCommentCount = r.getCommentCount();
            Integer commentCount = storedRequestToCommentsMap.get(r.getId());

            // Requests absent from the snapshot, or with no server count, are skipped.
            if(requestCommentCount!=null && commentCount!=null) {
                // For example, 5 server comments against 3 stored gives 2, yet only one increment
                // is posted for that request. The counter therefore counts requests with new
                // comments, not the number of new comments.
                int newCounterValue = requestCommentCount - commentCount;
                if (newCounterValue <= 0) {
                    continue;
                }
                else {
                    Runnable myRunnable = new Runnable(){
                        public void run(){
                            nativeIncrementNotificationCounter();
                        }
                    };
                    // The native increment runs on the GL thread, not on the thread that delivered
                    // the callback.
                    ThreadHelper.impl.callOnGLThread(myRunnable);
                }
            }
        }
    }

}
