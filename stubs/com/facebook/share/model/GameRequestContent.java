/*
 * Stand-in for the Facebook SDK's GameRequestContent: what a game request dialog asks Facebook to
 * send, kept as the parameters the dialog hands over (title, message, data, filters, action_type,
 * to).
 */
package com.facebook.share.model;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public final class GameRequestContent {
    public enum Filters { APP_USERS, APP_NON_USERS }

    public enum ActionType { SEND, ASKFOR }

    private final Bundle parameters;

    private GameRequestContent(Bundle parameters) {
        this.parameters = parameters;
    }

    public Bundle getParameters() { return new Bundle(parameters); }

    public static final class Builder {
        private final Bundle parameters = new Bundle();

        public Builder setTitle(String title) { parameters.putString("title", title); return this; }

        public Builder setMessage(String message) { parameters.putString("message", message); return this; }

        public Builder setData(String data) { parameters.putString("data", data); return this; }

        public Builder setFilters(Filters filters) { parameters.putString("filters", filters.name()); return this; }

        public Builder setActionType(ActionType type) { parameters.putString("action_type", type.name()); return this; }

        public Builder setRecipients(List<String> to) {
            parameters.putStringArrayList("to", new ArrayList<>(to));
            return this;
        }

        public GameRequestContent build() { return new GameRequestContent(new Bundle(parameters)); }
    }
}
