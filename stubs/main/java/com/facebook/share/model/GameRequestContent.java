// Stand-in for the Facebook SDK's GameRequestContent (stubs/, not the real SDK): the message, data
// and recipients of an app request.
package com.facebook.share.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GameRequestContent {
    private final String message;
    private final String data;
    private final List<String> recipients;

    private GameRequestContent(Builder builder) {
        message = builder.message;
        data = builder.data;
        recipients = Collections.unmodifiableList(new ArrayList<>(builder.recipients));
    }

    public String getMessage() {
        return message;
    }

    public String getData() {
        return data;
    }

    /** Empty when none were set. */
    public List<String> getRecipients() {
        return recipients;
    }

    public static class Builder {
        private String message = null;
        private String data = null;
        private List<String> recipients = Collections.emptyList();

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        /** User ids; with none, the dialog's friend picker chooses. */
        public Builder setRecipients(List<String> recipients) {
            this.recipients = recipients == null ? Collections.<String>emptyList() : recipients;
            return this;
        }

        public Builder setData(String data) {
            this.data = data;
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(this);
        }
    }
}
