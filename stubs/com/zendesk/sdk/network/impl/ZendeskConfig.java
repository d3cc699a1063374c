/*
 * Stand-in for the Zendesk SDK's configuration and entry point (the Zendesk SDK is not served).
 * The support server can't be had, so a Desk stands in for it: support requests and their comment
 * counts, kept locally per desk url. The request provider answers on the UI thread from the desk
 * at the configured url, or with an error when no desk is there.
 */
package com.zendesk.sdk.network.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.zendesk.sdk.model.access.AnonymousIdentity;
import com.zendesk.sdk.model.request.CustomField;
import com.zendesk.sdk.model.request.Request;
import com.zendesk.sdk.storage.RequestStorage;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public enum ZendeskConfig {
    INSTANCE;

    public Context context;
    public String accountKey;
    public String applicationId;
    public String url;
    public boolean coppaEnabled;
    public AnonymousIdentity identity;
    public List<CustomField> customFields;

    public void init(Context context, String accountKey, String applicationId, String url) {
        this.context = context.getApplicationContext();
        this.accountKey = accountKey;
        this.applicationId = applicationId;
        this.url = url;
    }

    public boolean isCoppaEnabled() {
        return coppaEnabled;
    }

    public void setCoppaEnabled(boolean coppaEnabled) {
        this.coppaEnabled = coppaEnabled;
    }

    public void setIdentity(AnonymousIdentity identity) {
        this.identity = identity;
    }

    public void setCustomFields(List<CustomField> customFields) {
        this.customFields = customFields;
    }

    public Storage storage() {
        return new Storage();
    }

    public Provider provider() {
        return new Provider();
    }

    public class Storage {
        public IdentityStorage identityStorage() {
            return new IdentityStorage();
        }

        public RequestStorage requestStorage() {
            return new RequestStorage(context);
        }
    }

    /** The install's support user id, made on first use and kept. */
    public class IdentityStorage {
        public String getUUID() {
            SharedPreferences prefs = context.getSharedPreferences("zendesk_identity", Context.MODE_PRIVATE);
            if (!prefs.contains("uuid"))
                prefs.edit().putString("uuid", UUID.randomUUID().toString()).apply();
            return prefs.getString("uuid", null);
        }
    }

    public class Provider {
        public RequestProvider requestProvider() {
            return new RequestProvider();
        }
    }

    public class RequestProvider {
        /** The identity's requests on the desk, answered on the UI thread. */
        public void getAllRequests(ZendeskCallback<List<Request>> callback) {
            final String at = url;
            final String user = identity == null ? null : identity.sdkGuid;
            new Handler(Looper.getMainLooper()).post(() -> {
                Desk desk = Desk.at(at);
                if (desk == null)
                    callback.onError(new ErrorResponse(404, "No support desk at " + at, at));
                else
                    callback.onSuccess(desk.requestsOf(user));
            });
        }
    }

    /** A local support desk: its requests, each with its requester and comment count. */
    public static final class Desk {
        private static final Map<String, Desk> desks = new HashMap<>();
        private final Map<String, String> requesters = new LinkedHashMap<>();
        private final Map<String, Integer> comments = new HashMap<>();

        /** Opens an empty desk at the url, in place of any there. */
        public static synchronized Desk open(String url) {
            Desk desk = new Desk();
            desks.put(url, desk);
            return desk;
        }

        /** Takes the desk at the url away, as a server gone out of reach. */
        public static synchronized void close(String url) {
            desks.remove(url);
        }

        public static synchronized Desk at(String url) {
            return desks.get(url);
        }

        /** A new request with its first comment; answers its id. */
        public synchronized String addRequest(String requester) {
            String id = String.valueOf(requesters.size() + 1);
            requesters.put(id, requester);
            comments.put(id, 1);
            return id;
        }

        public synchronized void addComment(String requestId) {
            comments.put(requestId, comments.get(requestId) + 1);
        }

        synchronized List<Request> requestsOf(String requester) {
            List<Request> found = new ArrayList<>();
            for (Map.Entry<String, String> e : requesters.entrySet())
                if (e.getValue().equals(requester))
                    found.add(new Request(e.getKey(), comments.get(e.getKey())));
            return found;
        }
    }
}
